/*
 * Shows the notification inbox under a top bar with back, mark-all-read and preferences actions.
 * The inbox is a lazy list of cards, or a centred message when the list is empty. The screen keeps
 * the list order it is given and never changes read status itself; every tap goes to a callback. A
 * card's look depends on isUnread, which adds a dot, a bold title and a different card colour. The
 * title, body and date helpers at the end are shared with the detail screen and pick text by the
 * current app language.
 */
package com.example.presentation.notifications

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.AppLanguageManager
import com.example.core.utils.tr
import com.example.domain.model.InboxNotification
import com.example.ui.components.tadwinVerticalScrollbar
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperSurface
import com.example.ui.theme.PaperSurfaceAlt
import com.example.ui.theme.StatusInfo
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The inbox: newest first, unread rows marked, with "mark all read" and the preferences. */
@Composable
fun NotificationsScreen(
    notifications: List<InboxNotification>,
    onBack: () -> Unit,
    onNotificationOpen: (InboxNotification) -> Unit,
    onMarkAllRead: () -> Unit,
    onOpenPreferences: () -> Unit,
) {
    // The same list state drives both the LazyColumn and the scrollbar modifier, so the scrollbar
    // follows the list's position.
    val listState = rememberLazyListState()
    // Built once per composition from the list and the open callback; each lazy item then invokes
    // it with its own item scope and index.
    val rows = NotificationItemContent(notifications, onNotificationOpen)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("الإشعارات", "Notifications"), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("رجوع", "Retour")) }
                },
                actions = {
                    IconButton(onClick = onMarkAllRead, modifier = Modifier.testTag("notifications_mark_all_read")) {
                        Icon(Icons.Default.DoneAll, tr("تعليم الكل كمقروء", "Tout marquer comme lu"))
                    }
                    IconButton(onClick = onOpenPreferences, modifier = Modifier.testTag("notifications_preferences")) {
                        Icon(Icons.Default.Settings, tr("إعدادات الإشعارات", "Préférences de notification"))
                    }
                },
            )
        },
    ) { padding ->
        if (notifications.isEmpty()) {
            // With no notifications only this message is shown, and the top bar actions still
            // work.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(tr("لا توجد إشعارات بعد.", "Aucune notification pour le moment."), color = TextMuted)
            }
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(padding).tadwinVerticalScrollbar(listState),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are addressed by index with no key, so an item's identity follows its
                // position.
                items(notifications.size) { index -> rows(this, index) }
            }
        }
    }
}

/**
 * Draws one card, and tapping anywhere on it passes the notification to the callback. The test tag
 * includes the notification id.
 */
@Composable
fun NotificationRow(notification: InboxNotification, onOpenNotification: (InboxNotification) -> Unit) {
    Card(
        onClick = { onOpenNotification(notification) },
        modifier = Modifier.fillMaxWidth().testTag("notification_row_${notification.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (notification.isUnread) PaperSurface else PaperSurfaceAlt),
        border = BorderStroke(1.dp, PaperBorder),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            if (notification.isUnread) {
                Box(Modifier.padding(top = 6.dp, end = 10.dp).size(8.dp).background(StatusInfo, CircleShape))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    notificationTitle(notification),
                    color = TextPrimary,
                    fontWeight = if (notification.isUnread) FontWeight.Bold else FontWeight.Normal,
                )
                // The body is cut to two lines here; the detail screen shows it in full.
                Text(notificationBody(notification), color = TextMuted, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                Text(notificationDate(notification), color = TextMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// The current language's text, or the other language's when that one is blank.
internal fun notificationTitle(n: InboxNotification) =
    if (AppLanguageManager.isFrench()) n.titleFr.ifBlank { n.titleAr } else n.titleAr.ifBlank { n.titleFr }

/**
 * For example, in Arabic mode with bodyAr holding only spaces, bodyFr is shown, because ifBlank
 * treats whitespace as blank. If both are blank, the result is blank.
 */
internal fun notificationBody(n: InboxNotification) =
    if (AppLanguageManager.isFrench()) n.bodyFr.ifBlank { n.bodyAr } else n.bodyAr.ifBlank { n.bodyFr }

/**
 * createdAt is read as epoch milliseconds and shown as day/month/year with 24-hour time in the
 * device's default zone, so the same notification can show different times on devices in different
 * zones. A new formatter is built on every call.
 */
internal fun notificationDate(n: InboxNotification): String =
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(n.createdAt))
