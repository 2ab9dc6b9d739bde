/*
 * Draws the dashboard purely from the values passed in. The top bar holds a greeting and a
 * notification bell, followed by cards for points, recorded minutes and level, and a button that
 * starts a task. The screen keeps no state besides the scroll position. Taps go out through
 * onNotifications and onOpenTasks, so the caller handles navigation. HomeCard gives each card its
 * frame and title, Figure stacks a large value over its label, and the testTag values are the
 * handles UI tests use to find each part.
 */
package com.example.presentation.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.unit.sp
import com.example.core.utils.tr
import com.example.domain.model.RewardWallet
import com.example.domain.model.TaskLevelProgress
import com.example.domain.model.User
import com.example.presentation.tasks.topBarAction
import com.example.ui.theme.Lime
import com.example.ui.theme.LimeInk
import com.example.ui.theme.MonoNumber
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperSurface
import com.example.ui.theme.PaperSurfaceAlt
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import java.util.Locale

/**
 * The contributor's dashboard. [qualityScore] is the profile's rounded quality score (null until
 * scored); [wallet] holds the points.
 */
@Composable
fun HomeScreen(
    user: User?,
    wallet: RewardWallet?,
    todayMinutes: Double,
    acceptedMinutes: Double,
    minutesInReview: Double,
    qualityScore: Int?,
    taskProgress: TaskLevelProgress?,
    onOpenTasks: () -> Unit,
    unreadCount: Int,
    onNotifications: () -> Unit,
) {
    // The Scaffold's inner padding is applied before verticalScroll, so the content scrolls below
    // the top bar, while the 20/12dp padding after it scrolls along with the cards.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // A blank name (profile not loaded yet) leaves the plain greeting.
                    val name = user?.fullName?.takeIf { it.isNotBlank() }
                    Text(
                        text = if (name == null) tr("مرحبًا", "Bonjour") else tr("مرحبًا، $name", "Bonjour, $name"),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("home_greeting"),
                    )
                },
                actions = {
                    IconButton(onClick = onNotifications, modifier = Modifier.testTag("home_notifications")) {
                        BadgedBox(badge = {
                            // No badge at zero.
                            if (unreadCount > 0) {
                                // The count is printed as is, so 150 unread shows "150".
                                Badge(modifier = Modifier.testTag("home_unread_badge")) { Text("$unreadCount") }
                            }
                        }) {
                            // The content description names the button for screen readers, since
                            // the bell has no visible text.
                            Icon(Icons.Default.Notifications, tr("الإشعارات", "Notifications"), tint = TextPrimary)
                        }
                    }
                    topBarAction()
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HomeCard(tr("رصيد النقاط", "Solde de points"), "home_wallet") {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // A missing wallet shows 0 for both figures, the same as an empty one.
                    Figure(tr("متاحة", "Disponibles"), "${wallet?.points ?: 0}")
                    Figure(tr("محجوزة", "Réservés"), "${wallet?.heldPoints ?: 0}")
                }
            }
            HomeCard(tr("دقائق التسجيل", "Minutes enregistrées"), "home_minutes") {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // The daily limit is two hours.
                    Figure(tr("اليوم", "Aujourd’hui"), "${minutes(todayMinutes)} / 120")
                    // Through minutes(), 45 minutes today reads "45.0 / 120" and 7.25 accepted
                    // minutes reads "7.3".
                    Figure(tr("مقبولة", "Acceptées"), minutes(acceptedMinutes))
                    Figure(tr("قيد المراجعة", "En révision"), minutes(minutesInReview))
                }
            }
            // When both taskProgress and qualityScore are null, the card shows only its title.
            HomeCard(tr("المستوى", "Niveau"), "home_level") {
                val progress = taskProgress
                if (progress != null) {
                    Text(
                        tr("المستوى ${progress.level}", "Niveau ${progress.level}"),
                        style = MonoNumber.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
                        color = TextPrimary,
                    )
                    // progress.progress is passed unchanged, with no scaling here, so it must
                    // already be on the indicator's 0-to-1 scale.
                    LinearProgressIndicator(
                        progress = { progress.progress },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        color = Lime,
                        trackColor = PaperSurfaceAlt,
                    )
                    // A null minutesForNextLevel marks the top level. Otherwise, with 30.0
                    // advanced minutes and 60 needed, the French line reads "30.0 sur 60 minutes
                    // avancées (qualité ≥ 90)".
                    val next = progress.minutesForNextLevel
                    Text(
                        if (next == null) tr("أعلى مستوى متاح.", "Niveau maximal atteint.")
                        else tr(
                            "${minutes(progress.advancedMinutes)} من $next دقيقة متقدمة (جودة 90 فأكثر)",
                            "${minutes(progress.advancedMinutes)} sur $next minutes avancées (qualité ≥ 90)",
                        ),
                        color = TextMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Shown independently of taskProgress, so a scored user with no level data still
                // sees the score.
                if (qualityScore != null) {
                    Text(
                        tr("درجة الجودة: $qualityScore", "Score de qualité : $qualityScore"),
                        color = TextMuted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("home_quality_score"),
                    )
                }
            }
            // onOpenTasks is passed straight through, and enabled is left at its default, so the
            // button can always be tapped.
            Button(
                onClick = onOpenTasks,
                modifier = Modifier.fillMaxWidth().testTag("home_open_tasks"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Lime, contentColor = LimeInk),
            ) {
                Icon(Icons.Default.Mic, null)
                // The 8dp start padding spaces the text from the mic icon, and "start" switches
                // sides in a right-to-left layout.
                Text(tr("ابدأ مهمة تسجيل", "Commencer une tâche"), fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/**
 * Shared frame for the three cards: full width, 16dp corners and a 1dp border, with the muted
 * title 6dp above the content.
 */
@Composable
private fun HomeCard(title: String, tag: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = PaperSurface),
        border = BorderStroke(1.dp, PaperBorder),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = TextMuted, style = MaterialTheme.typography.labelLarge)
            content()
        }
    }
}

/**
 * The value arrives as a finished string, so callers do the formatting, as minutes() and the
 * wallet figures do.
 */
@Composable
private fun Figure(label: String, value: String) {
    // The value sits above its label, and both are aligned to the start edge.
    Column(horizontalAlignment = Alignment.Start) {
        Text(value, style = MonoNumber.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold), color = TextPrimary)
        Text(label, color = TextMuted, style = MaterialTheme.typography.bodySmall)
    }
}

// One decimal, with a dot whatever the device locale.
private fun minutes(value: Double): String = String.format(Locale.US, "%.1f", value)
