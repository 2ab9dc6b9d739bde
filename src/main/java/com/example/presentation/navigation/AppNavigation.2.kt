package com.example.presentation.navigation

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.core.di.AppContainer
import com.example.core.notifications.LocalPushConsent
import com.example.core.utils.AppLanguageLayout
import com.example.core.utils.AppLanguageManager
import com.example.core.utils.blockingTaskIds
import com.example.domain.model.AppSettings
import com.example.domain.model.ContributorProfile
import com.example.domain.model.InboxNotification
import com.example.domain.model.NotificationPreferenceDefaults
import com.example.domain.model.RecordingSubmission
import com.example.domain.model.RewardWallet
import com.example.domain.model.Role
import com.example.domain.model.SubmissionStatus
import com.example.domain.model.TaskLevelRules
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import kotlin.math.round

@Composable
fun AppNavigation(container: AppContainer) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Null until the auth flow emits. Everything keyed on userId treats that as signed out.
    val currentUser by container.authRepository.currentUser.collectAsState(initial = null)
    val tasks by container.taskRepository.tasks.collectAsState(initial = emptyList())
    val userId = currentUser?.id
    // While signed out, the wallet is a placeholder with an empty userId.
    val wallet by remember(userId) {
        userId?.let { container.rewardRepository.getWallet(it) }
            ?: flowOf(
                RewardWallet(
                    userId = "",
                ),
            )
    }.collectAsState(initial = RewardWallet(userId = userId.orEmpty()))
    val submissions by remember(userId) {
        userId?.let { container.recordingRepository.getSubmissions(it) } ?: flowOf(emptyList<RecordingSubmission>())
    }.collectAsState(initial = emptyList<RecordingSubmission>())
    val pendingUploadTaskIds by remember(userId) {
        userId?.let { container.recordingRepository.getPendingUploadTaskIds(it) } ?: flowOf(emptySet<String>())
    }.collectAsState(initial = emptySet<String>())
    // Maps task id to submission id for sends not yet seen in the submissions flow. It is keyed on
    // userId, so switching user drops any pending entries.
    val recentlySubmittedByTask = remember(userId) { mutableStateOf(emptyMap<String, String>()) }
    // Oublier les envois optimistes dès que la soumission correspondante apparaît dans la liste
    LaunchedEffect(submissions) {
        // When nothing is pending, this skips building the id set and writing the state.
        if (recentlySubmittedByTask.value.isNotEmpty()) {
            val existingIds = submissions.mapTo(mutableSetOf()) { it.id }
            recentlySubmittedByTask.value = recentlySubmittedByTask.value.filterValues { submissionId ->
                submissionId !in existingIds
            }
        }
    }
    // The clock starts at composition time, and the loop below only updates it 30 s later.
    // Restarting on userId change also resets that delay.
    val taskLockNowMillis = remember(userId) { mutableLongStateOf(System.currentTimeMillis()) }
    // Rafraîchir l'horloge des verrous de tâches toutes les 30 secondes
    LaunchedEffect(userId) {
        while (true) {
            delay(30_000)
            taskLockNowMillis.longValue = System.currentTimeMillis()
        }
    }
    // The clock tick is a key so that time-based task locks can expire on a tick even when no
    // submission or upload data has changed. Optimistic entries block their task until the
    // matching submission shows up in the list.
    val blockedTaskIds = remember(submissions, pendingUploadTaskIds, recentlySubmittedByTask.value, taskLockNowMillis.longValue) {
        blockingTaskIds(
            submissions = submissions,
            pendingUploadTaskIds = pendingUploadTaskIds,
            optimisticSubmittedTaskIds = recentlySubmittedByTask.value.keys,
            nowMillis = taskLockNowMillis.longValue,
        )
    }
    val giftCatalogue by container.rewardRepository.giftCatalogue.collectAsState(initial = emptyList())
    val giftRequests by container.rewardRepository.giftRequests.collectAsState(initial = emptyList())
    val pendingReviews by container.reviewRepository.pendingReviews.collectAsState(initial = emptyList())
    val appSettings by container.appSettingsRepository.settings.collectAsState(initial = AppSettings())
    val supportTickets by remember(userId) {
        userId?.let { container.supportRepository.getTickets(it) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val inboxNotifications by remember(userId) {
        userId?.let { container.notificationRepository.getInbox(it) }
            ?: flowOf(emptyList<InboxNotification>())
    }.collectAsState(initial = emptyList<InboxNotification>())
    val notificationPreferences by remember(userId) {
        userId?.let { container.notificationRepository.getPreferences(it) }
            ?: flowOf(NotificationPreferenceDefaults.all())
    }.collectAsState(initial = NotificationPreferenceDefaults.all())
    // Recounted only when the inbox list itself changes.
    val unreadNotificationCount = remember(inboxNotifications) { inboxNotifications.count { it.isUnread } }
    val pushConsent by container.notificationRegistrationStore.pushConsent
        .collectAsState(initial = LocalPushConsent.UNKNOWN)
    val pendingNotificationId by container.notificationOpenCoordinator.pendingNotificationId
        .collectAsState()

    var profileReloadKey by remember { mutableIntStateOf(0) }

    // Charger le profil complet au démarrage, à chaque changement d'utilisateur et à chaque rechargement demandé
    val contributorProfile by produceState<ContributorProfile?>(initialValue = null, key1 = currentUser?.id, key2 = profileReloadKey) {
        val uid = currentUser?.id
        value = if (uid != null) container.userRepository.getProfile(uid) else null
    }

    // Fusionner les données du profil complet (nom, téléphone) avec la session
    val displayUser = remember(currentUser, contributorProfile) {
        // A blank profile name falls back to the session name. The phone falls back only when the
        // profile phone is null, so an empty profile phone is kept.
        currentUser?.let { user ->
            user.copy(
                fullName = contributorProfile?.fullName?.takeIf { it.isNotBlank() } ?: (currentUser?.fullName ?: ""),
                phone = contributorProfile?.phone ?: (currentUser?.phone ?: "")
            )
        }
    }
    // The day boundary uses the Africa/Algiers zone, not the device zone. A submission made at
    // 23:50 there the day before is excluded. This count takes every status except CANCELLED, so
    // work still under review counts. Because the 30 s clock is a key, the total resets within
    // about 30 s after midnight.
    val todayFinalizedSeconds = remember(submissions, taskLockNowMillis.longValue) {
        val zone = ZoneId.of("Africa/Algiers")
        val startOfDay = Instant.ofEpochMilli(taskLockNowMillis.longValue)
            .atZone(zone)
            .toLocalDate()
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        submissions
            .filter { it.createdAt >= startOfDay && it.status != SubmissionStatus.CANCELLED }
            .sumOf { it.durationSec }
    }
    // For example, 90 s gives 1.5 minutes.
    val todayFinalizedMinutes = todayFinalizedSeconds / 60.0
    // kotlin.math.round sends halves to the even neighbour, so 86.5 gives 86 and 87.5 gives 88.
    val contributorScore = contributorProfile?.qualityScore?.let { round(it).toInt() }
    // Only ACCEPTED submissions count. For example, 150 s + 210 s gives 6.0 minutes.
    val totalFinalizedMinutes = remember(submissions) { submissions.filter { it.status == SubmissionStatus.ACCEPTED }.sumOf { it.durationSec } / 60.0 }
    // This counts only UNDER_REVIEW submissions, kept apart from the accepted total.
    val finalizedMinutesInUploadPipeline = remember(submissions) {
        submissions
            .filter { it.status == SubmissionStatus.UNDER_REVIEW }
            .sumOf { it.durationSec } / 60.0
    }
    // Only accepted submissions scoring at least 90 count. A missing score is read as 0 and left
    // out.
    val advancedMinutes = remember(submissions) { submissions.filter { it.status == SubmissionStatus.ACCEPTED && (it.qualityScore ?: 0.0) >= 90.0 }.sumOf { it.durationSec } / 60.0 }
    // Until the profile loads, or if it has no score, the level is computed with a quality score
    // of 50.0.
    val levelProgress = remember(advancedMinutes, contributorProfile?.qualityScore) { TaskLevelRules.calculate(advancedMinutes, contributorProfile?.qualityScore ?: 50.0) }
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    val currentLanguage = AppLanguageManager.currentLanguageState
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once here. The observer below re-reads it on resume, because the user can change it in
    // system settings while the app is in the background.
    val hasNotificationPermission = remember { mutableStateOf(hasSystemNotificationPermission(context)) }

    // Revérifier la permission système à chaque retour au premier plan
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasNotificationPermission.value = hasSystemNotificationPermission(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer keeps a replaced lifecycle owner from calling back into this
        // composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The permission state is updated even when signed out. The OS result is recorded and synced
    // only when a user is present.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasNotificationPermission.value = granted
        userId?.let { actionUserId ->
            coroutineScope.launch {
                container.notificationRegistrationStore.markOsResult(granted)
                container.notificationJourneyManager.syncRegistrationForCurrentUser(actionUserId, currentLanguage, granted)
            }
        }
    }

    // Below API 33 there is no runtime prompt. This branch also covers an already-granted
    // permission. It re-reads the permission and syncs it without calling markOsResult.
    val onRequestNotificationPermission: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasSystemNotificationPermission(context)) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            hasNotificationPermission.value = hasSystemNotificationPermission(context)
            userId?.let { actionUserId ->
                coroutineScope.launch {
                    container.notificationJourneyManager.syncRegistrationForCurrentUser(
                        actionUserId,
                        currentLanguage,
                        hasNotificationPermission.value,
                    )
                }
            }
        }
    }

    val showNotificationPermissionPrompt = remember { mutableStateOf(false) }
    val pendingInboxResult = remember { mutableStateOf<InboxActionResult?>(null) }

    // A frozen account gets only the Profile tab. The reviewer tab is appended last, only for
    // REVIEWER. The language is a key so that labels rebuild when it changes.
    val items = remember(currentUser?.role, currentUser?.activityFrozen, currentLanguage) {
        if (currentUser?.activityFrozen == true) listOf(
            NavigationItem(
                route = Screen.Profile.route,
                label = "الملف",
                labelFr = "Profil",
                icon = Icons.Default.Person,
                testTag = "nav_profile",
            ),
        ) else buildList {
            add(
                NavigationItem(
                    route = Screen.Home.route,
                    label = "الرئيسية",
                    labelFr = "Accueil",
                    icon = Icons.Default.Home,
                    testTag = "nav_home",
                ),
            )
            add(
                NavigationItem(
                    route = Screen.Tasks.route,
                    label = "المهام",
                    labelFr = "Tâches",
                    icon = Icons.Default.Mic,
                    testTag = "nav_tasks",
                ),
            )
            add(
                NavigationItem(
                    route = Screen.Recordings.route,
                    label = "تسجيلاتي",
                    labelFr = "Audios",
                    icon = Icons.Default.History,
                    testTag = "nav_recordings",
                ),
            )
            add(
                NavigationItem(
                    route = Screen.Rewards.route,
                    label = "المكافآت",
                    labelFr = "Cadeaux",
                    icon = Icons.Default.CardGiftcard,
                    testTag = "nav_rewards",
                ),
            )
            add(
                NavigationItem(
                    route = Screen.Profile.route,
                    label = "الملف",
                    labelFr = "Profil",
                    icon = Icons.Default.Person,
                    testTag = "nav_profile",
                ),
            )
            if (currentUser?.role == Role.REVIEWER) {
                add(
                    NavigationItem(
                        route = Screen.ReviewerDashboard.route,
                        label = "المراجعة",
                        labelFr = "Révision",
                        icon = Icons.Default.RateReview,
                        testTag = "nav_reviewer",
                    ),
                )
            }
        }
    }

    // The bar shows only on routes that are tabs. For a frozen account, that means only on
    // Profile.
    val isBottomBarVisible = currentRoute in items.map { it.route }

    AppLanguageLayout {
        appContent(
            userId = userId,
            currentLanguage = currentLanguage,
            pushConsent = pushConsent,
            container = container,
            currentRoute = currentRoute,
            pendingNotificationId = pendingNotificationId,
            navController = navController,
            currentUser = currentUser,
            onRequestNotificationPermission = onRequestNotificationPermission,
            coroutineScope = coroutineScope,
            context = context,
            hasNotificationPermission = hasNotificationPermission,
            showNotificationPermissionPrompt = showNotificationPermissionPrompt,
            pendingInboxResult = pendingInboxResult,
            blockedTaskIds = blockedTaskIds,
            appSettings = appSettings,
            isBottomBarVisible = isBottomBarVisible,
            items = items,
            profileState = contributorProfile,
            displayUser = displayUser,
            wallet = wallet,
            todayFinalizedMinutes = todayFinalizedMinutes,
            totalFinalizedMinutes = totalFinalizedMinutes,
            finalizedMinutesInUploadPipeline = finalizedMinutesInUploadPipeline,
            contributorScore = contributorScore,
            levelProgress = levelProgress,
            unreadNotificationCount = unreadNotificationCount,
            tasks = tasks,
            todayFinalizedSeconds = todayFinalizedSeconds,
            recentlySubmittedByTask = recentlySubmittedByTask,
            submissions = submissions,
            giftCatalogue = giftCatalogue,
            giftRequests = giftRequests,
            supportTickets = supportTickets,
            inboxNotifications = inboxNotifications,
            notificationPreferences = notificationPreferences,
            pendingReviews = pendingReviews,
            refreshContributorProfile = { profileReloadKey += 1 },
        )
    }
}
