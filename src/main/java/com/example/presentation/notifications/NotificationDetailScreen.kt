/*
 * Renders one notification from a state value the caller supplies. It shows a spinner while
 * loading, a message with a retry button on error, and the title, date, body and an optional open
 * button once loaded. The screen keeps no state of its own beyond scroll position: back, retry and
 * open only call back, and the caller must move the state on. Title, body and date come from the
 * helpers defined with the inbox screen, so both screens show the same text.
 */
package com.example.presentation.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr
import com.example.domain.model.InboxNotification
import com.example.domain.model.TrustedNotificationDestination
import com.example.domain.model.toTrustedDestination
import com.example.ui.theme.Lime
import com.example.ui.theme.LimeInk
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

/**
 * Loading and Error carry no data; only Loaded holds the notification to display.
 */
sealed class NotificationDetailUiState {
    data object Loading : NotificationDetailUiState()
    data object Error : NotificationDetailUiState()
    data class Loaded(val notification: InboxNotification) : NotificationDetailUiState()
}

/**
 * One notification in full. The "open" button appears only when the notification leads somewhere
 * other than this screen.
 */
@Composable
fun NotificationDetailScreen(
    state: NotificationDetailUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenSource: (InboxNotification) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("تفاصيل الإشعار", "Détail de la notification"), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("رجوع", "Retour")) }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Because the subject is a sealed class, any new state subclass must get its own
            // branch here before the code compiles. The loaded column scrolls, so a long body
            // stays reachable.
            when (state) {
                NotificationDetailUiState.Loading -> CircularProgressIndicator()
                NotificationDetailUiState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(tr("تعذر تحميل الإشعار.", "Impossible de charger la notification."), color = TextMuted)
                    // Retry only calls onRetry; the error view stays until the caller passes a new
                    // state.
                    OutlinedButton(onClick = onRetry, modifier = Modifier.padding(top = 12.dp)) { Text(tr("إعادة المحاولة", "Réessayer")) }
                }
                is NotificationDetailUiState.Loaded -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("notification_detail"),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    val notification = state.notification
                    Text(notificationTitle(notification), color = TextPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // The date is shown in the device's time zone, as formatted by
                    // notificationDate.
                    Text(notificationDate(notification), color = TextMuted, style = MaterialTheme.typography.labelSmall)
                    Text(notificationBody(notification), color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
                    // onOpenSource receives the whole notification rather than the computed
                    // destination, so the caller works out where to go on its own.
                    if (notification.toTrustedDestination() !is TrustedNotificationDestination.General) {
                        Button(
                            onClick = { onOpenSource(notification) },
                            colors = ButtonDefaults.buttonColors(containerColor = Lime, contentColor = LimeInk),
                        ) { Text(tr("فتح", "Ouvrir"), fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}
