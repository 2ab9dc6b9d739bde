package com.example.presentation.navigation

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.navigation.NavBackStackEntry
import com.example.core.di.AppContainer
import com.example.core.notifications.LocalPushConsent
import com.example.domain.model.AppSettings
import com.example.domain.model.ContributorProfile
import com.example.domain.model.GiftCatalogueItem
import com.example.domain.model.GiftRequest
import com.example.domain.model.InboxNotification
import com.example.domain.model.NotificationPreference
import com.example.domain.model.RecordingSubmission
import com.example.domain.model.RecordingTask
import com.example.domain.model.Review
import com.example.domain.model.RewardWallet
import com.example.domain.model.SupportTicket
import com.example.domain.model.TrustedNotificationDestination
import com.example.domain.model.User
import com.example.domain.model.toTrustedDestination
import com.example.presentation.notifications.NotificationDetailUiState
import com.example.presentation.reviewer.ReviewerDashboardScreen
import com.example.presentation.rewards.RewardsScreen
import com.example.presentation.support.SupportScreen
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun AnimatedContentScope.rewardsRoute(
    scope:          CoroutineScope,
    userId:         String,
    container:      AppContainer,
    context:        Context,
    walletState:    State<RewardWallet>,
    catalogueState: State<List<GiftCatalogueItem>>,
    requestsState:  State<List<GiftRequest>>,
    backStackEntry: NavBackStackEntry,
) {
    val wallet    = readRewardWallet(walletState)
    val catalogue = readGiftCatalogue(catalogueState)
    val requests  = readGiftRequests(requestsState)

    val entityId = backStackEntry.arguments?.getString("entityId")

    val onRedeem: (String, String) -> Unit = { giftId, reward ->
        scope.launch {
            redeemGift(userId, container, giftId, reward, context)
        }
    }

    RewardsScreen(
        wallet        = wallet,
        catalogue     = catalogue,
        redeemHistory = requests,
        onRedeem      = onRedeem,
        entityId      = entityId
    )
}

@Composable
private fun AnimatedContentScope.supportTicketRoute(
    userId:          String,
    container:       AppContainer,
    ticketsState:    State<List<SupportTicket>>,
    backStackEntry:  NavBackStackEntry,
) {
    val tickets  = readSupportTickets(ticketsState)
    val ticketId = backStackEntry.arguments?.getString("ticketId")
    val onSubmit = remember(userId, container) { supportTicketHandler(userId, container) }
    SupportScreen(tickets = tickets, onSubmitTicket = onSubmit, ticketId = ticketId)
}

@Composable
private fun AnimatedContentScope.reviewerDashboardRoute(
    scope:            CoroutineScope,
    container:        AppContainer,
    context:          Context,
    submissionsState: State<List<RecordingSubmission>>,
    backStackEntry:   NavBackStackEntry,
) {
    val submissions = readReviewSubmissions(submissionsState)
    val onReviewAction: (Review) -> Unit = { review ->
        scope.launch {
            submitReviewAction(container, review, context)
        }
    }
    ReviewerDashboardScreen(submissions = submissions, onReviewAction = onReviewAction)
}

// While the activity is frozen, only support, profile and general notifications keep their own destination.
internal fun notificationDestinationRoute(
    notification: InboxNotification,
    activityFrozen: Boolean,
): String {
    val destination = notification.toTrustedDestination()
    return when {
        activityFrozen && destination !is TrustedNotificationDestination.Support &&
            destination !is TrustedNotificationDestination.Profile &&
            destination !is TrustedNotificationDestination.General -> Screen.Profile.route
        destination is TrustedNotificationDestination.Task ->
            Screen.TaskNotification.createRoute(destination.taskId)
        destination is TrustedNotificationDestination.Gift ->
            Screen.GiftNotification.createRoute(destination.entityId)
        destination is TrustedNotificationDestination.Support ->
            destination.ticketId?.let(Screen.SupportNotification::createRoute) ?: Screen.Support.route
        destination == TrustedNotificationDestination.Profile -> Screen.Profile.route
        destination == TrustedNotificationDestination.Rewards -> Screen.Rewards.route
        destination == TrustedNotificationDestination.Recordings -> Screen.Recordings.route
        destination is TrustedNotificationDestination.General ->
            Screen.NotificationDetail.createRoute(destination.notificationId)
        else -> throw NoWhenBranchMatchedException()
    }
}

private fun Context.hasSystemNotificationPermission(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        return false
    }
    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return false
    return getSystemService(NotificationManager::class.java)
        .getNotificationChannel("tadwin_updates")
        ?.importance != NotificationManager.IMPORTANCE_NONE
}

private fun Context.openSystemNotificationSettings() {
    val detailed = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    }
    val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", packageName, null)
    }
    runCatching { startActivity(detailed) }.onFailure { startActivity(fallback) }
}

// Compares part by part; missing or non-numeric parts count as 0.
private fun isVersionBelow(current: String, minimum: String): Boolean {
    val currentParts = current.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
    val minimumParts = minimum.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
    repeat(max(currentParts.size, minimumParts.size)) { index ->
        val currentPart = currentParts.getOrElse(index) { 0 }
        val minimumPart = minimumParts.getOrElse(index) { 0 }
        if (currentPart != minimumPart) return currentPart < minimumPart
    }
    return false
}

// ---------------------------------------------------------------------------
// State accessors
// ---------------------------------------------------------------------------

private fun setRecordingTask(state: MutableState<RecordingTask?>, task: RecordingTask?) {
    state.value = task
}

private fun MutableState<String>.set(value: String) { this.value = value }

private fun MutableState<Map<String, String>>.set(value: Map<String, String>) { this.value = value }

private fun MutableIntState.set(value: Int) { this.intValue = value }

private fun MutableLongState.set(value: Long) { this.longValue = value }

private fun readRecordingTasks(state: State<List<RecordingTask>>): List<RecordingTask> = state.value

private fun readAppSettings(state: State<AppSettings>): AppSettings = state.value

private fun readContributorProfile(state: State<ContributorProfile?>): ContributorProfile? = state.value

private fun readUser(state: State<User>): User = state.value

private fun readNotificationDetailState(
    state: State<NotificationDetailUiState>,
): NotificationDetailUiState = state.value

private fun readRecordingSubmissions(state: State<List<RecordingSubmission>>): List<RecordingSubmission> = state.value

private fun readPushConsent(state: State<LocalPushConsent>): LocalPushConsent = state.value

private fun readString(state: State<String>): String = state.value

private fun readStringSet(state: State<Set<String>>): Set<String> = state.value

private fun readRewardWallet(state: State<RewardWallet>): RewardWallet = state.value

private fun readGiftCatalogue(state: State<List<GiftCatalogueItem>>): List<GiftCatalogueItem> = state.value

private fun readGiftRequests(state: State<List<GiftRequest>>): List<GiftRequest> = state.value

private fun readReviewSubmissions(state: State<List<RecordingSubmission>>): List<RecordingSubmission> = state.value

private fun readInboxNotifications(state: State<List<InboxNotification>>): List<InboxNotification> = state.value

private fun readNotificationPreferences(state: State<List<NotificationPreference>>): List<NotificationPreference> = state.value

private fun readSupportTickets(state: State<List<SupportTicket>>): List<SupportTicket> = state.value

private fun readBackStackEntry(state: State<NavBackStackEntry?>): NavBackStackEntry? = state.value
