/*
 * Builds the app's whole navigation shell. AppNavigation collects the repository flows of the
 * AppContainer into Compose state and derives per-user values: blocked task ids, today's and total
 * recorded minutes, level progress and the bottom-bar items. It hands them to appContent, which
 * wraps the changing values in State, runs the sign-in and tapped-notification redirects, and
 * places the NavHost inside AppNavigationContent, which owns the notification prompt, the
 * recording-advice dialog, the update dialog and the bottom bar. Several pieces of mutable state
 * cross these layers: the task waiting for the advice dialog, the prompt flag, the map of recently
 * finished recordings and the profile reload counter. Top-level helpers pick the post-login route,
 * map inbox notifications to routes, check the OS notification permission and compare version
 * strings.
 */
package com.example.presentation.navigation

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.Composable
import com.example.BuildConfig
import com.example.core.di.AppContainer
import com.example.core.utils.AppLanguageManager
import com.example.core.utils.tr
import com.example.domain.model.CollectionTrack
import com.example.domain.model.EnvironmentPolicy
import com.example.domain.model.RecordingTask
import com.example.presentation.profile.isContributorProfileComplete
import java.time.Year
import java.util.concurrent.CancellationException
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
import com.example.core.notifications.LocalPushConsent
import com.example.core.notifications.SystemNotificationPublisher
import com.example.core.utils.AppLanguageLayout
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.domain.model.User
import com.example.presentation.notifications.NotificationPermissionPrompt
import com.example.ui.theme.Lime
import com.example.ui.theme.LimeInk
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperSurface
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import kotlinx.coroutines.CoroutineScope
import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.navigation.NavBackStackEntry
import com.example.domain.model.GiftCatalogueItem
import com.example.domain.model.GiftRequest
import com.example.domain.model.TaskLevelProgress
import com.example.presentation.legal.LegalPage
import com.example.presentation.profile.ProfileScreen
import com.example.presentation.recording.RecordingStudioScreen
import com.example.presentation.rewards.RewardsScreen
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.MutableIntState
import com.example.domain.model.NotificationPreference
import com.example.domain.model.SupportTicket
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableLongState
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.domain.model.Review
import com.example.domain.model.TrustedNotificationDestination
import com.example.domain.model.NotificationLifecycleState
import com.example.domain.model.toTrustedDestination
import com.example.presentation.notifications.NotificationDetailUiState
import com.example.presentation.reviewer.ReviewerDashboardScreen
import com.example.presentation.support.SupportScreen
import kotlin.math.max
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.example.presentation.auth.AuthDemoScreen
import com.example.presentation.legal.LegalScreen
import com.example.presentation.notifications.NotificationDetailScreen
import com.example.presentation.onboarding.OnboardingConsentScreen
import com.example.presentation.recordings.RecordingsScreen
import com.example.presentation.splash.SplashScreen

/**
 * hasCurrentConsent compares the stored privacy policy version to this string exactly. Any other
 * stored value, whether older or newer-looking, counts as no consent and sends the user to the
 * consent screen.
 */
internal const val CURRENT_CONSENT_VERSION = "1.5"

/**
 * These are the routes of the flow before the main app: splash, auth, consent and profile setup.
 * Membership is checked by exact route string.
 */
internal val notificationDeferredRoutes = setOf(
    Screen.Splash.route,
    Screen.AuthDemo.route,
    Screen.OnboardingConsent.route,
    Screen.ProfileSetup.route,
)

@Composable
private fun recordingAdvice(task: RecordingTask): String = buildString {
    appendLine(
        when (task.environmentPolicy) {
            EnvironmentPolicy.QUIET_REQUIRED ->
                tr("• سجّل في مكان هادئ تمامًا وأوقف الموسيقى والتلفاز.", "• Enregistrez dans un lieu très calme, sans musique ni télévision.")
            EnvironmentPolicy.QUIET_PREFERRED ->
                tr("• اختر مكانًا هادئًا قدر الإمكان.", "• Choisissez un endroit aussi calme que possible.")
            EnvironmentPolicy.REALISTIC_REQUESTED ->
                tr("• سجّل في محيطك العادي؛ الضجيج الواقعي مطلوب، لكن تجنّب أصوات أشخاص آخرين الواضحة.", "• Enregistrez dans votre environnement habituel : le bruit réel est recherché, mais évitez les voix distinctes d’autres personnes.")
            EnvironmentPolicy.REALISTIC_ALLOWED ->
                tr("• يمكنك التسجيل في محيط عادي؛ قليل من الضجيج مقبول.", "• Vous pouvez enregistrer dans un environnement normal; un peu de bruit est accepté.")
        }
    )
    appendLine(
        when (task.collectionTrack) {
            CollectionTrack.ASR_READ ->
                tr("• اقرأ النص كما هو، دون تغيير الكلمات أو تصحيحها.", "• Lisez exactement le texte affiché, sans reformuler ni corriger les mots.")
            CollectionTrack.ASR_NATURAL ->
                tr("• أجب بكلامك الطبيعي بالدارجة، ولا تقرأ السؤال حرفيًا.", "• Répondez avec vos propres mots en Darija naturelle; ne lisez pas la question mot à mot.")
            CollectionTrack.AGENT_COMMAND ->
                tr("• خاطب مساعدًا افتراضيًا بطلب أو سؤال واحد واضح وطبيعي.", "• Adressez à un assistant imaginaire une demande ou une question unique, claire et naturelle.")
        }
    )
    appendLine(tr("• أمسك الهاتف على بعد 15 إلى 20 سم وتكلم بصوت طبيعي.", "• Tenez le téléphone à 15–20 cm et parlez avec une voix naturelle."))
    appendLine(tr("• لا تذكر اسمك أو رقم هاتفك أو أي معلومة حساسة.", "• Ne prononcez ni votre nom, ni votre téléphone, ni aucune information sensible."))
    // append rather than appendLine, so the text ends without a trailing empty line inside the
    // dialog.
    append(tr("• احترم المدة المطلوبة ويمكنك التوقف في أي وقت.", "• Respectez la durée demandée; vous pouvez arrêter à tout moment."))
}

/**
 * A user with no stored consent gets null here, and null never equals the version string, so the
 * result is false.
 */
internal suspend fun hasCurrentConsent(container: AppContainer, userId: String): Boolean =
    container.consentRepository.getConsent(userId)?.privacyPolicyVersion == CURRENT_CONSENT_VERSION

/**
 * The branches are checked in order and the first match wins. Missing or outdated consent beats
 * everything else, so a frozen account with an old consent still lands on the consent screen. A
 * frozen account with current consent goes to Profile without its profile being loaded. Only an
 * unfrozen user with current consent reaches the profile check.
 */
internal suspend fun authenticatedDestination(container: AppContainer,
    userId: String,
    activityFrozen: Boolean): String = when {
    !hasCurrentConsent(container, userId)
    -> Screen.OnboardingConsent.route
        activityFrozen -> Screen.Profile.route
        // The profile is fetched only on this branch. Its completeness is judged against the
        // current calendar year, and an incomplete profile leads to profile setup.
        isContributorProfileComplete(container.userRepository.getProfile(userId), Year.now().value) -> Screen.Home.route
            else -> Screen.ProfileSetup.route
            }

              // Wraps a remote call in a Result while letting coroutine cancellation propagate.
              internal suspend fun <T>
                guardedRemoteCall(block: suspend () -> T): Result<T> = try {
                Result.success(block())
                } catch (error: CancellationException) {
                    throw error
                    } catch (error: Exception) {
                        Result.failure(error)
                        }

                        /**
                         * Logs at warn level with only the exception's simple class name, never
                         * its message, under a fixed tag.
                         */
                        internal fun logRemoteFailure(action: String, error: Throwable) {
                            Log.w("TadwinRemote", "$action failed (${error.javaClass.simpleName}).")
                        }

                        /**
                         * Uses the non-composable AppLanguageManager.tr because it is called from
                         * click handlers, outside composition.
                         */
                        internal fun showTaskPendingMessage(context: Context) {
                            Toast.makeText(
                                context,
                                AppLanguageManager.tr("هذه المهمة مرسلة بالفعل وتنتظر المراجعة. يمكنك إعادتها بعد صدور القرار.", "Cette tâche a déjà été envoyée et attend sa révision. Vous pourrez la refaire après la décision."),
                                Toast.LENGTH_LONG,
                            ).show()
                        }

/**
 * Root composable of the app. It subscribes to every repository flow, derives the per-user figures
 * and hands them all to appContent. Per-user flows are built inside remember(userId), so they are
 * swapped when the signed-in user changes. Without a user, each falls back to a constant flow
 * holding an empty value.
 */
@Composable
fun AppNavigation(container: AppContainer) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Starts as null until the auth flow emits. Until then every per-user value below uses its
    // fallback.
    val currentUser by container.authRepository.currentUser.collectAsState(initial = null)
    val tasks by container.taskRepository.tasks.collectAsState(initial = emptyList())
    val userId = currentUser?.id
    // Without a user, a constant wallet with a blank userId stands in. The initial value is used
    // only until the chosen flow emits.
    val wallet by remember(userId) {
        userId?.let { container.rewardRepository.getWallet(it) }
            ?: flowOf(
                RewardWallet(
                    userId = "",
                ),
            )
    }.collectAsState(initial = RewardWallet(userId = userId.orEmpty()))
    // remember(userId) keeps the same Flow instance across recompositions. collectAsState
    // resubscribes whenever it receives a different Flow instance, so building the flow inline
    // would restart collection on every recomposition.
    val submissions by remember(userId) {
        userId?.let { container.recordingRepository.getSubmissions(it) } ?: flowOf(emptyList<RecordingSubmission>())
    }.collectAsState(initial = emptyList<RecordingSubmission>())
    val pendingUploadTaskIds by remember(userId) {
        userId?.let { container.recordingRepository.getPendingUploadTaskIds(it) } ?: flowOf(emptySet<String>())
    }.collectAsState(initial = emptySet<String>())
    // Maps a task id to the submission id committed by the recording studio's finish step. It is
    // keyed on userId, so a new user starts with an empty map. Its keys feed blockingTaskIds.
    val recentlySubmittedByTask = remember(userId) { mutableStateOf(emptyMap<String, String>()) }
    // Oublier les envois optimistes dès que la soumission correspondante apparaît dans la liste
    LaunchedEffect(submissions) {
        // Skips the work when nothing is tracked. Otherwise every entry whose submission id now
        // appears in the list is removed. Example: with map {t1: s9}, once s9 is in submissions
        // the map becomes empty and t1 no longer counts as recently submitted.
        if (recentlySubmittedByTask.value.isNotEmpty()) {
            val existingIds = submissions.mapTo(mutableSetOf()) { it.id }
            recentlySubmittedByTask.value = recentlySubmittedByTask.value.filterValues { submissionId ->
                submissionId !in existingIds
            }
        }
    }
    // Holds the clock value used by the task lock and by today's totals. It is reset to the
    // current time when the user changes.
    val taskLockNowMillis = remember(userId) { mutableLongStateOf(System.currentTimeMillis()) }
    // Rafraîchir l'horloge des verrous de tâches toutes les 30 secondes
    LaunchedEffect(userId) {
        // Restarts with userId, so the old loop is cancelled on a user change. The first refresh
        // comes 30 s after start. Each write invalidates the remember blocks keyed on this value.
        while (true) {
            delay(30_000)
            taskLockNowMillis.longValue = System.currentTimeMillis()
        }
    }
    // Recomputed whenever any input changes, including the 30-second clock tick. The set therefore
    // refreshes at least every 30 s even when no data changes.
    val blockedTaskIds = remember(submissions, pendingUploadTaskIds, recentlySubmittedByTask.value, taskLockNowMillis.longValue) {
        blockingTaskIds(
            submissions = submissions,
            pendingUploadTaskIds = pendingUploadTaskIds,
            recentlySubmittedTaskIds = recentlySubmittedByTask.value.keys,
            nowMillis = taskLockNowMillis.longValue,
        )
    }
    val giftCatalogue by container.rewardRepository.giftCatalogue.collectAsState(initial = emptyList())
    val giftRequests by container.rewardRepository.giftRequests.collectAsState(initial = emptyList())
    // The same set of pending reviews feeds the reviewer dashboard route.
    val pendingReviews by container.reviewRepository.getPendingReviews().collectAsState(initial = emptyList())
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
    // Recounted only when the inbox list changes.
    val unreadNotificationCount = remember(inboxNotifications) { inboxNotifications.count { it.isUnread } }
    val pushConsent by container.notificationRegistrationStore.pushConsent
        .collectAsState(initial = LocalPushConsent.UNKNOWN)
    // Collected without an initial value, which collectAsState allows only on a StateFlow, so the
    // flow's current value is used directly.
    val pendingNotificationId by container.notificationOpenCoordinator.pendingNotificationId
        .collectAsState()

    // Bumping this counter reruns the profile load below. It is handed to the profile setup
    // destination.
    val profileReloadKey = remember { mutableIntStateOf(0) }

    // Charger le profil complet au démarrage, à chaque changement d'utilisateur et à chaque rechargement demandé
    val contributorProfile by produceState<ContributorProfile?>(initialValue = null, key1 = currentUser?.id, key2 = profileReloadKey.intValue) {
        val uid = currentUser?.id
        // produceState keeps its previous value while a new load runs, so after a reload the old
        // profile stays on screen until this assignment. With no user, the value becomes null.
        value = if (uid != null) container.userRepository.getProfile(uid) else null
    }

    // Fusionner les données du profil complet (nom, téléphone) avec la session
    val displayUser = remember(currentUser, contributorProfile) {
        // The profile overrides the session's name only when that name is not blank. Its phone
        // overrides whenever it is non-null, even when empty. Example: a profile with fullName "
        // " and phone "0555" shows the session name with phone "0555".
        currentUser?.let { user ->
            user.copy(
                fullName = contributorProfile?.fullName?.takeIf { it.isNotBlank() } ?: user.fullName,
                phone = contributorProfile?.phone ?: user.phone
            )
        }
    }
    val todayFinalizedSeconds = remember(submissions, taskLockNowMillis.longValue) {
        // The day starts at local midnight in the Africa/Algiers zone, taken from the ticking
        // clock. The remember is keyed on that clock, so the total resets within 30 s after
        // midnight.
        val zone = ZoneId.of("Africa/Algiers")
        val startOfDay = Instant.ofEpochMilli(taskLockNowMillis.longValue)
            .atZone(zone)
            .toLocalDate()
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        // Every non-cancelled submission counts, including ones still under review. Example: one
        // 120 s accepted take and one 60 s cancelled take, both made this morning, give 120.
        submissions
            .filter { it.createdAt >= startOfDay && it.status != SubmissionStatus.CANCELLED }
            .sumOf { it.durationSec }
    }
    // Divides by 60.0 to keep fractions, so 90 s becomes 1.5 minutes.
    val todayFinalizedMinutes = todayFinalizedSeconds / 60.0
    // kotlin.math.round rounds halves to the even integer, so a score of 84.5 shows 84 and 85.5
    // shows 86. The value is null while no profile is loaded.
    val contributorScore = contributorProfile?.qualityScore?.let { round(it).toInt() }
    // Only ACCEPTED submissions count here, unlike today's total.
    val totalFinalizedMinutes = remember(submissions) { submissions.filter { it.status == SubmissionStatus.ACCEPTED }.sumOf { it.durationSec } / 60.0 }
    // Minutes still waiting for a decision, taken from UNDER_REVIEW submissions only.
    val finalizedMinutesInUploadPipeline = remember(submissions) {
        submissions
            .filter { it.status == SubmissionStatus.UNDER_REVIEW }
            .sumOf { it.durationSec } / 60.0
    }
    // Counts accepted takes scored 90 or more. A missing score counts as 0.0, so unscored takes
    // never count.
    val advancedMinutes = remember(submissions) { submissions.filter { it.status == SubmissionStatus.ACCEPTED && (it.qualityScore ?: 0.0) >= 90.0 }.sumOf { it.durationSec } / 60.0 }
    // A quality score of 50.0 is used while no profile, or no score, is loaded.
    val levelProgress = remember(advancedMinutes, contributorProfile?.qualityScore) { TaskLevelRules.calculate(advancedMinutes, contributorProfile?.qualityScore ?: 50.0) }
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    val currentLanguage = AppLanguageManager.currentLanguageState
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once from the OS at first composition. It is refreshed on resume and after a permission
    // request.
    val hasNotificationPermission = remember { mutableStateOf(hasSystemNotificationPermission(context)) }

    // Revérifier la permission système à chaque retour au premier plan
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasNotificationPermission.value = hasSystemNotificationPermission(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps a replaced lifecycle owner from calling into this
        // composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The launcher's result updates the local flag first. For a signed-in user, it then stores the
    // OS answer and syncs registration in a coroutine that is cancelled if this composition
    // leaves.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasNotificationPermission.value = granted
        userId?.let { actionUserId ->
            coroutineScope.launch {
                container.notificationRegistrationStore.markOsResult(granted)
                notificationPermissionLauncherSync(container, granted, actionUserId, currentLanguage)
            }
        }
    }

    // Only Android 13 and later, when the check fails, raise the system permission dialog. In
    // every other case the current OS state is re-read and synced directly, with no dialog.
    val onRequestNotificationPermission: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasSystemNotificationPermission(context)) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            hasNotificationPermission.value = hasSystemNotificationPermission(context)
            userId?.let { actionUserId ->
                coroutineScope.launch {
                    requestNotificationPermissionSync(container,
                        actionUserId,
                        currentLanguage,
                        hasNotificationPermission.value,
                    )
                }
            }
        }
    }

    // Set by the prompt effect in AppNavigationContent and by the preferences screen. Cleared by
    // either prompt button.
    val showNotificationPermissionPrompt = remember { mutableStateOf(false) }

    val items = remember(currentUser?.role, currentUser?.activityFrozen, currentLanguage) {
        // A frozen account gets only the Profile tab. The labels hold both languages and are
        // translated when drawn, and the language is a key so the list is rebuilt when it changes.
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
            // Reviewers get a sixth tab leading to the review dashboard.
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

    // The bar shows only on a route that is one of the tabs. A frozen user on Home therefore sees
    // no bar, since Home is not among that user's items.
    val isBottomBarVisible = currentRoute in items.map { it.route }

    AppLanguageLayout {
        // The plain values are handed over here. appContent wraps the ones that change in State.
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
            blockedTaskIds = blockedTaskIds,
            appSettings = appSettings,
            isBottomBarVisible = isBottomBarVisible,
            items = items,
            contributorProfile = contributorProfile,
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
            profileReloadKey = profileReloadKey,
        )
    }
}

// Composable content of the navigation screen: the launched effects, the notification
// permission, recording and version dialogs, and the bottom navigation bar.
@Composable
private fun AppNavigationContent(
    currentRoute: String?,
    currentUser: State<User?>,
    userId: String?,
    container: AppContainer,
    appSettings: State<AppSettings>,
    localPushConsent: State<LocalPushConsent>,
    currentLanguage: State<String>,
    navController: NavHostController,
    showNotificationPermissionPrompt: MutableState<Boolean>,
    pendingRecordingTask: MutableState<RecordingTask?>,
    permissionRequest: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    notificationPermissionGranted: MutableState<Boolean>,
    blockedTaskIds: Set<String>,
    showBottomBar: Boolean,
    navigationItems: List<NavigationItem>,
    content: @Composable (PaddingValues) -> Unit
) {
    // Restarts whenever the user, language, consent or OS permission changes, so registration is
    // re-synced after sign-in, after a consent answer and when the permission is switched.
    LaunchedEffect(userId, currentLanguage.value, localPushConsent.value, notificationPermissionGranted.value) {
        // The State objects themselves are passed, so the sync reads the consent and permission
        // current when it runs, not the values that keyed this launch.
        notificationRegistrationSync(userId, container, currentLanguage.value, localPushConsent, notificationPermissionGranted)
    }

    val consent = localPushConsent.value
    // Consent is read outside the effect so that it acts as a key. The prompt shows only on Home
    // while consent is UNKNOWN; once an answer is stored it stays hidden, but while still UNKNOWN
    // it reopens on each user or route change.
    LaunchedEffect(userId, currentRoute, consent) {
        updateNotificationPermissionPrompt(userId, currentRoute, container, localPushConsent, showNotificationPermissionPrompt)
    }

    val user = currentUser.value

    // Request hides the prompt before asking for the permission. Dismiss starts the remote decline
    // and hides the prompt at once, without waiting for the call to finish.
    if (showNotificationPermissionPrompt.value) {
        NotificationPermissionPrompt(
            onRequest = {
                showNotificationPermissionPrompt.value = false
                permissionRequest()
            },
            onDismiss = {
                scope.launch {
                    declineInitialPromptRemotely(container)
                }
                showNotificationPermissionPrompt.value = false
            }
        )
    }

    // The dialog stays up while a task is pending. Every exit path clears it first. The blocked
    // check uses the set from the latest composition, so a task that became blocked while the
    // dialog was open is not opened.
    pendingRecordingTask.value?.let { task ->
        AlertDialog(
            onDismissRequest = { pendingRecordingTask.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingRecordingTask.value = null
                        if (task.id !in blockedTaskIds) {
                            // Blocked tasks are not recorded again; the dialog still
                            // closes.
                            navController.navigate(Screen.RecordingStudio.createRoute(task.id))
                        }
                    },
                    modifier = Modifier.testTag("confirm_recording_advice")
                ) { AppNavigationSingletons.startRecordingLabel(this) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRecordingTask.value = null }, content = AppNavigationSingletons.cancelLabel)
            },
            icon = AppNavigationSingletons.recordingAdviceIcon,
            title = AppNavigationSingletons.recordingAdviceTitle,
            text = { Text(recordingAdvice(task)) }
        )
    }

    // Runs once per signed-in user: pending uploads are retried and the session is logged.
    LaunchedEffect(userId) {
        launch {
            // Launched as a child of the effect, so it is cancelled together with the effect when
            // the user changes.
            recordSessionStart(userId, container)
        }
    }

    // Keyed on user and context, so a user change unregisters the old callback and registers one
    // for the new user.
    DisposableEffect(userId, context) { networkCallbackEffect(userId, context, scope, container) }

    LaunchedEffect(user?.activityFrozen, currentRoute) {
        // Reruns whenever the frozen flag or the route changes. The State of the user is passed
        // in, so the redirect reads the latest user.
        frozenActivityRedirect(currentRoute, navController, currentUser)
    }

    // Shown only to a signed-in user. The dismiss request does nothing, so the dialog cannot be
    // closed while the version stays below the minimum. Example: with VERSION_NAME 1.4 and a
    // minimum of 1.4.1, it stays on screen.
    if (user != null && isVersionBelow(BuildConfig.VERSION_NAME, appSettings.value.minimumAppVersion)) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = AppNavigationSingletons.emptyConfirmButton,
            title = AppNavigationSingletons.updateRequiredTitle,
            text = {
                Text("Une version plus récente de Tadwin est nécessaire." + if (appSettings.value.supportContact.isBlank()) "" else " Contact : ${appSettings.value.supportContact}")
            }
        )
    }

    Scaffold(bottomBar = {
        if (showBottomBar) {
            NavigationBar(
                containerColor = PaperSurface,
                modifier = Modifier.drawBehind {
                    // Draws a 1 dp top border across the full width of the bar, behind its
                    // content.
                    drawLine(
                        color = PaperBorder,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = 1.dp.toPx()
                    )
                }
            ) {
                navigationItems.forEach { item ->
                    val label = tr(item.label, item.labelFr)
                    // The item is selected only when the current route string is exactly the
                    // item's route.
                    val selected = currentRoute == item.route
                    // alwaysShowLabel is false, so only the selected item shows its label. Clicks
                    // go through navigateToItem, which keeps one copy of each tab.
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            navigateToItem(navController, item)
                        },
                        modifier = Modifier.testTag(item.testTag),
                        icon = { Icon(item.icon, label) },
                        label = { NavItemLabel(label, selected) },
                        alwaysShowLabel = false,
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = LimeInk,
                            selectedTextColor = TextPrimary,
                            indicatorColor = Lime,
                            unselectedIconColor = TextMuted,
                            unselectedTextColor = TextMuted
                        )
                    )
                }
            }
        }
    }) { innerPadding ->
        content(innerPadding)
    }
}

/**
 * Hides the dialog flag before running logout.
 */
private fun onDismissAndRun(logout: () -> Unit, showLogout: MutableState<Boolean>) {
    setFlag(showLogout, false)
    logout()
}

private fun onConfirmLaunch(
    scope: CoroutineScope,
    showConfirmLaunch: MutableState<Boolean>,
    container: AppContainer
) {
    setFlag(showConfirmLaunch, false)
}

/**
 * Clears the selection first. A task with a pending submission gets the pending toast; any other
 * task goes straight to the studio, without the advice dialog.
 */
private fun onTaskSelected(
    pendingSubmissionTaskIds: Set<String>,
    task: RecordingTask,
    context: Context,
    navController: NavHostController,
    selectedTask: MutableState<RecordingTask?>
) {
    setSelectedTask(selectedTask, null)
    if (pendingSubmissionTaskIds.contains(task.id)) {
        showTaskPendingMessage(context)
    } else {
        navController.navigate(Screen.RecordingStudio.createRoute(task.id))
    }
}

/**
 * Registers a default-network callback for the signed-in user and returns the disposal that undoes
 * it. If registration throws, the failure is logged and disposal skips the unregister.
 * Unregistering a callback that was never registered throws IllegalArgumentException.
 */
private fun DisposableEffectScope.networkCallbackEffect(
    userId: String?,
    context: Context,
    scope: CoroutineScope,
    container: AppContainer
): DisposableEffectResult {
    // The safe cast yields null rather than throwing when the service is absent.
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    return if (userId != null && connectivityManager != null) {
        val networkCallback = NetworkAvailabilityCallback(scope, container, userId)
        val registrationResult = runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }
        registrationResult.exceptionOrNull()?.let {
            logRemoteFailure("network callback registration", it)
        }
        val registered = registrationResult.isSuccess
        onDispose {
            // Only unregister a callback that was actually registered
            if (registered) {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }
        }
    } else {
        // With no user id or no ConnectivityManager, nothing is registered, so disposal has nothing
        // to undo.
        onDispose { }
    }
}

private fun navigateToItem(navController: NavHostController, item: NavigationItem) {
    // This is the usual bottom-tab pattern. Popping to the graph's start destination with
    // saveState keeps the back stack from growing with each tab switch. launchSingleTop avoids a
    // duplicate of the current tab, and restoreState brings back the saved stack of the tab being
    // entered.
    navController.navigate(item.route) {
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
private fun NavItemLabel(text: String, selected: Boolean) {
    // The selected tab's label is drawn semi-bold, the others normal.
    Text(
        text = text,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    )
}

/**
 * Shows the recording studio for the route's taskId argument. Saving goes through submitRecording,
 * which stores the submission id in a per-task pending state. Finishing commits that id to the
 * shared results map and moves to Recordings.
 */
@Composable
private fun RecordingRoute(
    backStackEntry: NavBackStackEntry,
    controller: NavHostController,
    userId: String?,
    appSettings: State<AppSettings>,
    recordedTodaySeconds: Int,
    container: AppContainer,
    recordingResults: MutableState<Map<String, String>>,
    tasks: State<List<RecordingTask>>,
) {
    // A missing argument becomes an empty id, which matches no task, so the first task is used.
    val taskId = backStackEntry.arguments?.getString("taskId").orEmpty()
    // Falls back to the first task when the requested id is not in the list.
    val task = tasksOf(tasks).firstOrNull { it.id == taskId } ?: tasks.value.firstOrNull()
    if (task != null) {
        val taskScopeKey = task.id
        // Keyed on the task id, so opening a different task starts with no pending result rather
        // than carrying over the previous task's submission id.
        val currentResult = remember(taskScopeKey) { mutableStateOf<String?>(null) }
        // The save and finish callbacks are remembered on their inputs. A change of task or of
        // today's seconds rebuilds them, so a save never uses stale values.
        RecordingStudioScreen(
            task = task,
            onBack = { controller.popBackStack() },
            onSave = remember(userId, appSettings, recordedTodaySeconds, currentResult, task, container) {
                { file, filteredFile, report, filteredReport, onProgress ->
                    submitRecording(userId, recordedTodaySeconds, task, container, appSettings, currentResult, file, filteredFile, report, filteredReport, onProgress)
                }
            },
            onFinish = remember(currentResult, recordingResults, task, controller) {
                {
                    // Only this step commits the pending submission id to the shared results, so a
                    // save without finish never reaches them.
                    saveRecordingResult(
                        controller = controller,
                        currentResult = currentResult,
                        task = task,
                        recordingResults = recordingResults,
                    )
                }
            },
        )
    } else {
        // Shown only when the task list is empty.
        Box(Modifier.fillMaxSize()) {
            Text("التكليف غير موجود", Modifier.align(Alignment.Center))
        }
    }
}

private fun tasksOf(scripts: State<List<RecordingTask>>): List<RecordingTask> = scripts.value

/**
 * Called by the finish step. It reads the pending submission id, adds it to the shared map under
 * the task id when present, clears it, and moves to Recordings.
 */
private fun saveRecordingResult(
    controller: NavHostController,
    currentResult: MutableState<String?>,
    task: RecordingTask,
    recordingResults: MutableState<Map<String, String>>,
) {
    val result = currentResults(currentResult)
    if (result != null) {
        // Builds a new map in which a later finish for the same task id replaces the earlier id;
        // when nothing was saved, the results stay unchanged but navigation still happens.
        recordingResults.value = recordingResults.value + (task.id to result)
    }
    // Cleared so that a second finish without a new save adds nothing.
    resetRecordingResult(currentResult)
    navigateToRecordings(controller)
}

/**
 * Shows the rewards screen from the current wallet, catalogue and request lists. Redemption runs
 * in the given scope through requestGift.
 */
@Composable
private fun RewardsRoute(
    userId: String?,
    wallet: State<RewardWallet>,
    gifts: State<List<GiftCatalogueItem>>,
    requests: State<List<GiftRequest>>,
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
) {
    val safeWallet = rewardWalletOf(wallet)
    val catalogue = giftCatalogueOf(gifts)
    val redeemed = giftRequestsOf(requests)
    RewardsScreen(
        wallet = safeWallet,
        catalogue = catalogue,
        requests = redeemed,
        onRedeemGift = remember(scope, userId, container, context) {
            { itemId, phoneOrGameId ->
                scope.launch { requestGift(userId, container, itemId, phoneOrGameId, context) }
                // The trailing Unit makes the callback's result Unit instead of the launched Job.
                Unit
            }
        },
    )
}

/**
 * Shows the profile screen. Its edit, support and legal actions navigate. Sign-out and account
 * deletion run in the given scope.
 */
@Composable
private fun ProfileRoute(
    controller: NavHostController,
    user: User,
    profile: State<ContributorProfile>,
    progress: TaskLevelProgress,
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
) {
    val safeProfile = profileOf(profile)
    ProfileScreen(
        user = user,
        profile = safeProfile,
        progress = progress,
        onEditProfile = remember(controller) {
            {
                controller.navigate(Screen.ProfileSetup.route)
            }
        },
        onSupport = remember(controller) {
            {
                controller.navigate(Screen.Support.route)
            }
        },
        onOpenLegalPage = remember(controller) {
            // navigateToLegalPage returns the lambda itself, so remember stores that lambda for
            // this controller.
            navigateToLegalPage(controller)
        },
        onSignOut = remember(scope, container, controller, context) {
            { scope.launch { signUserOut(container, controller, context) }; Unit }
        },
        onDeleteAccount = remember(scope, container, context) {
            { scope.launch { deleteAccount(container, context) }; Unit }
        },
    )
}

private fun rewardWalletOf(walletState: State<RewardWallet>): RewardWallet = walletState.value

private fun giftCatalogueOf(giftCatalogueState: State<List<GiftCatalogueItem>>): List<GiftCatalogueItem> = giftCatalogueState.value

private fun giftRequestsOf(giftRequestsState: State<List<GiftRequest>>): List<GiftRequest> = giftRequestsState.value

private fun profileOf(profileState: State<ContributorProfile>): ContributorProfile = profileState.value

private fun currentResults(currentResult: MutableState<String?>): String? = currentResult.value

private fun resetRecordingResult(currentResult: MutableState<String?>) {
    currentResult.value = null
}

/**
 * Popping Tasks inclusively removes the task list and the studio above it, so back from Recordings
 * skips both. When no Tasks entry is on the stack, nothing is popped and only the navigation
 * happens.
 */
private fun navigateToRecordings(controller: NavHostController) {
    controller.navigate(Screen.Recordings.route) {
        popUpTo(Screen.Tasks.route) { inclusive = true }
    }
}

private suspend fun requestGift(
    userId: String?,
    container: AppContainer,
    itemId: String,
    phoneOrGameId: String,
    context: Context,
) {
    handleGiftRequest(userId, container, itemId, phoneOrGameId, context)
}

/**
 * Exhaustive over LegalPage, so a new page fails to compile until it gets a route.
 */
private fun legalRoute(page: LegalPage): String = when (page) {
    LegalPage.PRIVACY -> Screen.Privacy.route
    LegalPage.TERMS -> Screen.Terms.route
    LegalPage.ABOUT -> Screen.About.route
}

private fun navigateToLegalPage(controller: NavHostController): (LegalPage) -> Unit = { page ->
    controller.navigate(legalRoute(page))
}

private suspend fun signUserOut(
    container: AppContainer,
    controller: NavHostController,
    context: Context,
) {
    logoutFlow(container, controller, context)
}

private suspend fun deleteAccount(container: AppContainer, context: Context) {
    requestAccountDeletion(container, context)
}

/**
 * Shows the support screen with the user's tickets. The submit callback is typed explicitly as a
 * suspend function, because the screen calls it as one. It is rebuilt when the user changes, so
 * tickets are never sent under a previous user id.
 */
@Composable
private fun AnimatedContentScope.supportDestination(
    userId: String?,
    container: AppContainer,
    tickets: State<List<SupportTicket>>
) {
    val allTickets = tickets.value
    val sendTicket = remember<suspend (String, String) -> Unit>(userId, container) {
        { subject, message ->
            submitSupportTicket(userId, container, subject, message)
        }
    }
    SupportScreen(tickets = allTickets, onSubmitTicket = sendTicket)
}

/**
 * Shows the inbox. Opening an item marks it and navigates, mark-all-read runs in the scope, and
 * the settings action opens the preferences route.
 */
@Composable
private fun AnimatedContentScope.notificationsDestination(
    navController: NavHostController,
    scope: CoroutineScope,
    container: AppContainer,
    notifications: State<List<InboxNotification>>
) {
    val allNotifications = notifications.value
    val onBack = remember(navController) {
        { navController.popBackStack(); Unit }
    }
    val onNotification = remember(scope, navController, container) {
        { notification: InboxNotification -> openNotification(scope, navController, container, notification) }
    }
    val onMarkAllRead = remember(scope, container) {
        { markAllRead(scope, container) }
    }
    val onOpenPreferences = remember(navController) {
        { navController.navigate(Screen.NotificationPreferences.route) }
    }
    com.example.presentation.notifications.NotificationsScreen(
        notifications = allNotifications,
        onBack = onBack,
        onNotificationOpen = onNotification,
        onMarkAllRead = onMarkAllRead,
        onOpenPreferences = onOpenPreferences
    )
}

/**
 * Marks the notification OPENED and only then navigates, in the same coroutine. It routes with
 * activityFrozen set to false, so each notification keeps its own destination here.
 */
private fun openNotification(
    scope: CoroutineScope,
    navController: NavHostController,
    container: AppContainer,
    notification: InboxNotification
) {
    scope.launch {
        container.notificationRepository.markState(notification.id, NotificationLifecycleState.OPENED)
        navController.navigate(notificationDestinationRoute(notification, false))
    }
}

private fun markAllRead(scope: CoroutineScope, container: AppContainer) {
    scope.launch { markAllNotificationsRead(container) }
}

/**
 * Shows the notification preferences. Push counts as allowed only when the stored consent is
 * GRANTED; null and any other value count as not allowed. The Firebase readiness is asked afresh
 * on each composition.
 */
@Composable
private fun AnimatedContentScope.notificationPreferencesDestination(
    container: AppContainer,
    navController: NavHostController,
    onOpenDialog: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    preferences: State<List<NotificationPreference>>,
    isPreferenceBusy: MutableState<Boolean>,
    pushConsent: State<LocalPushConsent?>
) {
    val allPreferences = preferences.value
    val isBusy = isPreferenceBusy.value
    val pushAllowed = pushConsent.value == LocalPushConsent.GRANTED
    val firebaseReady = container.notificationRegistrationManager.isFirebaseReady()
    val onBack = remember(navController) {
        { navController.popBackStack(); Unit }
    }
    val onOpenSystemSettings = remember(context) {
        { context.openSystemNotificationSettings() }
    }
    val onToggle = remember(scope, container) {
        { preference: NotificationPreference -> togglePreference(scope, container, preference) }
    }
    com.example.presentation.notifications.NotificationPreferencesScreen(
        preferences = allPreferences,
        isBusy = isBusy,
        pushAllowed = pushAllowed,
        firebaseReady = firebaseReady,
        onBack = onBack,
        onOpenDialog = onOpenDialog,
        onOpenSystemSettings = onOpenSystemSettings,
        onToggle = onToggle
    )
}

/**
 * Changes to mandatory categories are ignored, and nothing is saved for them.
 */
private fun togglePreference(
    scope: CoroutineScope,
    container: AppContainer,
    preference: NotificationPreference
) {
    if (!preference.category.isMandatory) {
        scope.launch { savePreference(container, preference) }
    }
}

/**
 * Shows the task list, or a maintenance message while maintenance mode is on. The optional taskId
 * argument, present on the notification route, becomes the focused task. The pending set doubles
 * as the blocked-task set passed to the list.
 */
@Composable
private fun AnimatedContentScope.tasksDestination(
    pendingTasks: Set<String>,
    context: Context,
    recordedTodaySeconds: Int,
    appSettings: State<AppSettings>,
    tasks: State<List<RecordingTask>>,
    selectedTask: MutableState<RecordingTask?>,
    backStackEntry: NavBackStackEntry
) {
    val launchTaskId = backStackEntry.arguments?.getString("taskId")
    val settings = appSettings.value
    if (settings.maintenanceMode) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = tr("التسجيلات متوقفة مؤقتًا للصيانة. حاول لاحقًا.", "Les enregistrements sont temporairement suspendus.")
            )
        }
    } else {
        val allTasks = tasks.value
        // The keys make the callback rebuild when the pending set or today's total changes, so a click
        // never checks stale values.
        val startTask = remember(pendingTasks, context, recordedTodaySeconds) {
            { task: RecordingTask ->
                when {
                    // The pending check comes first, so a pending task shows the pending message
                    // even when the daily limit is also reached.
                    pendingTasks.contains(task.id) -> showTaskPendingMessage(context)
                    // The limit is 2 * 60 * 60 = 7200 seconds. Today's seconds include takes under
                    // review, so 7200 seconds already submitted today block new recordings even
                    // before any decision.
                    recordedTodaySeconds >= 2 * 60 * 60 -> Toast.makeText(
                        /* context = */ context,
                        /* text = */ AppLanguageManager.tr(
                            "وصلت إلى الحد اليومي للتسجيل (ساعتان). يمكنك المتابعة غدًا.",
                            "Vous avez atteint la limite quotidienne de 2 heures. Revenez demain."
                        ),
                        /* duration = */ Toast.LENGTH_LONG
                    ).show()
                    else -> selectedTask.value = task
                }
                Unit
            }
        }
        com.example.presentation.tasks.TasksScreen(
            tasks = allTasks,
            onSelectTask = startTask,
            focusedTaskId = launchTaskId,
            blockedTaskIds = pendingTasks
        )
    }
}

private fun currentIntValue(state: MutableIntState): Int = state.intValue

/**
 * Routes through notificationDestinationRoute with the current user's frozen flag. launchSingleTop
 * avoids stacking a second copy when that destination is already on top.
 */
private fun openInboxNotification(
    navController: NavHostController,
    currentUser: State<User?>,
    notification: InboxNotification
) {
    val user = currentUser.value
    navController.navigate(notificationDestinationRoute(notification, user?.activityFrozen == true)) {
        launchSingleTop = true
    }
}

/**
 * Shows the rewards screen for a gift notification, passing the route's entityId so the screen can
 * single it out. Redemption goes through announceGiftRequest, unlike the plain rewards tab.
 */
@Composable
private fun AnimatedContentScope.giftNotificationRoute(
    scope:          CoroutineScope,
    userId:         String?,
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

    val onRedeem: (String, String) -> Unit = { giftId, phoneOrGameId ->
        scope.launch {
            announceGiftRequest(userId, container, giftId, phoneOrGameId, context)
        }
    }

    RewardsScreen(
        wallet        = wallet,
        catalogue     = catalogue,
        requests      = requests,
        onRedeemGift  = onRedeem,
        entityId      = entityId
    )
}

/**
 * Shows the support screen with the ticket from the route's ticketId argument. The submit callback
 * is the same as on the plain support route.
 */
@Composable
private fun AnimatedContentScope.supportTicketRoute(
    userId:          String?,
    container:       AppContainer,
    ticketsState:    State<List<SupportTicket>>,
    backStackEntry:  NavBackStackEntry,
) {
    val tickets  = readSupportTickets(ticketsState)
    val ticketId = backStackEntry.arguments?.getString("ticketId")
    val onSubmit = remember<suspend (String, String) -> Unit>(userId, container) { { subject, body -> submitSupportTicket(userId, container, subject, body) } }
    SupportScreen(tickets = tickets, onSubmitTicket = onSubmit, ticketId = ticketId)
}

/**
 * Shows the reviewer dashboard. Each review action is recorded in its own coroutine in the given
 * scope.
 */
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
            recordReview(container, review, context)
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
    // The frozen check comes first. Example: a frozen user's Gift notification goes to Profile,
    // while a Support one keeps its ticket route. A Support destination without a ticket id opens
    // the ticket list.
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

/**
 * Returns true only when all three checks pass. On Android 13 and later, the runtime
 * POST_NOTIFICATIONS permission must be granted. Notifications must be enabled for the app. The
 * app's channel must not be set to IMPORTANCE_NONE. When the manager or the channel is missing,
 * the chained call yields null, null is not IMPORTANCE_NONE, and that last check passes.
 */
internal fun hasSystemNotificationPermission(context: Context): Boolean = with(context) {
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
        ?.getNotificationChannel(SystemNotificationPublisher.CHANNEL_ID)
        ?.importance != NotificationManager.IMPORTANCE_NONE
}

private fun Context.openSystemNotificationSettings() {
    val detailed = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    }
    val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", packageName, null)
    }
    // If the per-app notification settings screen cannot be started, the app details screen opens
    // instead.
    runCatching { startActivity(detailed) }.onFailure { startActivity(fallback) }
}

// Compares part by part; missing or non-numeric parts count as 0.
internal fun isVersionBelow(current: String, minimum: String): Boolean {
    // Splits on dots and parses each part as an integer, so the comparison is numeric rather than
    // textual. Example: current 1.10 against minimum 1.9 gives 10 against 9, so not below. A part
    // such as 0-beta counts as 0.
    val currentParts = current.split('.').map { it.toIntOrNull() ?: 0 }
    val minimumParts = minimum.split('.').map { it.toIntOrNull() ?: 0 }
    // The shorter list is padded with zeros. Example: 1.4 against 1.4.1 compares 0 with 1 at the
    // third part and returns true.
    repeat(max(currentParts.size, minimumParts.size)) { index ->
        val currentPart = currentParts.getOrElse(index) { 0 }
        val minimumPart = minimumParts.getOrElse(index) { 0 }
        // The first differing part decides the result.
        if (currentPart != minimumPart) return currentPart < minimumPart
    }
    // All parts are equal, and an equal version is not below the minimum.
    return false
}

// ---------------------------------------------------------------------------
// State accessors
// ---------------------------------------------------------------------------

internal fun setSelectedTask(state: MutableState<RecordingTask?>, task: RecordingTask?) {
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

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun State<String?>.readPendingNotificationId(): String? = value

internal fun State<User?>.readCurrentUser(): User? = value

internal fun MutableState<Boolean>.writeShowNotificationPermissionPrompt(show: Boolean) {
    value = show
}

/**
 * The shell under AppNavigation's state: the auth and pending-notification effects, then
 * AppNavigationContent (the other effects, the dialogs and the bottom bar) around the NavHost. The
 * plain values are wrapped in State here because the route helpers read them through State.
 */
@Composable
private fun appContent(
    userId: String?,
    currentLanguage: String,
    pushConsent: LocalPushConsent,
    container: AppContainer,
    currentRoute: String?,
    pendingNotificationId: String?,
    navController: NavHostController,
    currentUser: User?,
    onRequestNotificationPermission: () -> Unit,
    coroutineScope: CoroutineScope,
    context: Context,
    hasNotificationPermission: MutableState<Boolean>,
    showNotificationPermissionPrompt: MutableState<Boolean>,
    blockedTaskIds: Set<String>,
    appSettings: AppSettings,
    isBottomBarVisible: Boolean,
    items: List<NavigationItem>,
    contributorProfile: ContributorProfile?,
    displayUser: User?,
    wallet: RewardWallet,
    todayFinalizedMinutes: Double,
    totalFinalizedMinutes: Double,
    finalizedMinutesInUploadPipeline: Double,
    contributorScore: Int?,
    levelProgress: TaskLevelProgress,
    unreadNotificationCount: Int,
    tasks: List<RecordingTask>,
    todayFinalizedSeconds: Int,
    recentlySubmittedByTask: MutableState<Map<String, String>>,
    submissions: List<RecordingSubmission>,
    giftCatalogue: List<GiftCatalogueItem>,
    giftRequests: List<GiftRequest>,
    supportTickets: List<SupportTicket>,
    inboxNotifications: List<InboxNotification>,
    notificationPreferences: List<NotificationPreference>,
    pendingReviews: List<RecordingSubmission>,
    profileReloadKey: MutableIntState,
) {
    // Each rememberUpdatedState returns the same State object on every recomposition and updates
    // its value. Effects and remembered callbacks that hold these objects read the newest value
    // without restarting.
    val currentUserState = rememberUpdatedState(currentUser)
    val currentLanguageState = rememberUpdatedState(currentLanguage)
    val pushConsentState = rememberUpdatedState(pushConsent)
    val pendingNotificationIdState = rememberUpdatedState(pendingNotificationId)
    val appSettingsState = rememberUpdatedState(appSettings)
    val tasksState = rememberUpdatedState(tasks)
    val walletState = rememberUpdatedState(wallet)
    val giftCatalogueState = rememberUpdatedState(giftCatalogue)
    val giftRequestsState = rememberUpdatedState(giftRequests)
    val supportTicketsState = rememberUpdatedState(supportTickets)
    val inboxState = rememberUpdatedState(inboxNotifications)
    val preferencesState = rememberUpdatedState(notificationPreferences)
    val pendingReviewsState = rememberUpdatedState(pendingReviews)
    val contributorProfileState = rememberUpdatedState(contributorProfile)
    // The task picked on the task list, waiting for the recording-advice dialog.
    val pendingRecordingTask = remember { mutableStateOf<RecordingTask?>(null) }
    // Read by the notification preferences destination as its busy flag.
    val isPreferenceBusy = remember { mutableStateOf(false) }

    // A user who signs in while the auth screen shows moves on to the screen the account needs.
    LaunchedEffect(userId, currentRoute) {
        // Receives the State of the user, not a snapshot, so the redirect reads the latest user
        // when it runs.
        authDemoRedirect(userId, currentRoute, container, navController, currentUserState)
    }
    // A notification tapped in the system tray opens once a user is in and the screen may be left.
    LaunchedEffect(pendingNotificationId, userId, currentRoute) {
        // The pending id is also read through its State, so the newest tapped notification is
        // used.
        openPendingNotification(userId, currentRoute, navController, container, pendingNotificationIdState, currentUserState)
    }

    AppNavigationContent(
        currentRoute = currentRoute,
        currentUser = currentUserState,
        userId = userId,
        container = container,
        appSettings = appSettingsState,
        localPushConsent = pushConsentState,
        currentLanguage = currentLanguageState,
        navController = navController,
        showNotificationPermissionPrompt = showNotificationPermissionPrompt,
        pendingRecordingTask = pendingRecordingTask,
        permissionRequest = onRequestNotificationPermission,
        context = context,
        scope = coroutineScope,
        notificationPermissionGranted = hasNotificationPermission,
        blockedTaskIds = blockedTaskIds,
        showBottomBar = isBottomBarVisible,
        navigationItems = items,
    ) { innerPadding ->
        NavHost(navController, startDestination = Screen.Splash.route, modifier = Modifier.padding(innerPadding)) {
            composable(Screen.Splash.route) {
                // The splash hands off to the helper that picks the route for a signed-in user.
                SplashScreen(onStart = { authenticatedStartNavigation(container, navController, currentUserState) })
            }
            composable(Screen.AuthDemo.route) {
                // Each auth action delegates to a container call. After authentication, the same
                // destination logic as the splash is used.
                AuthDemoScreen(
                    onSignIn = { email, password -> signInCall(container, email, password) },
                    onSignUp = { fullName, email, password -> signUp(container, fullName, email, password) },
                    onGoogleSignIn = { signInWithGoogleCall(container) },
                    onForgotPassword = { email -> sendPasswordRecovery(container, email) },
                    onResendSignupCode = { email -> resendSignupCode(container, email) },
                    onVerifySignupCode = { email, code -> verifySignupCode(container, email, code) },
                    onVerifyRecoveryCode = { email, code -> verifyRecoveryCode(container, email, code) },
                    onUpdatePassword = { password -> updatePassword(container, password) },
                    onAuthenticated = { navigateToAuthenticatedDestination(container, navController) },
                )
            }
            composable(Screen.OnboardingConsent.route) {
                // Saving consent runs in the shared scope, so it keeps going if this destination
                // leaves composition.
                OnboardingConsentScreen(onAccept = {
                    coroutineScope.launch { saveConsentAndNavigate(userId, container, currentLanguage, navController, context) }
                })
            }
            // Receives the reload counter so that a saved profile can trigger the profile reload
            // in AppNavigation.
            composable(Screen.ProfileSetup.route) { entry ->
                ProfileSetupDestination(currentUserState, coroutineScope, navController, container, context, contributorProfileState, profileReloadKey, entry)
            }
            // Home takes the plain figures computed in AppNavigation, plus settings and wallet
            // through State.
            composable(Screen.Home.route) { entry ->
                HomeDestination(
                    displayUser, todayFinalizedMinutes, totalFinalizedMinutes, finalizedMinutesInUploadPipeline, contributorScore,
                    levelProgress, appSettingsState, context, navController, unreadNotificationCount, walletState, entry,
                )
            }
            // The notification route differs only by the task it focuses.
            composable(Screen.Tasks.route) { entry ->
                tasksDestination(blockedTaskIds, context, todayFinalizedSeconds, appSettingsState, tasksState, pendingRecordingTask, entry)
            }
            // Same content as the Tasks route, but with the taskId argument that focuses one task.
            composable(Screen.TaskNotification.route) { entry ->
                tasksDestination(blockedTaskIds, context, todayFinalizedSeconds, appSettingsState, tasksState, pendingRecordingTask, entry)
            }
            // Also receives the shared results map that the finish step writes to.
            composable(Screen.RecordingStudio.route) { entry ->
                RecordingRoute(entry, navController, userId, appSettingsState, todayFinalizedSeconds, container, recentlySubmittedByTask, tasksState)
            }
            composable(Screen.Recordings.route) { RecordingsScreen(submissions = submissions) }
            composable(Screen.Rewards.route) {
                RewardsRoute(userId, walletState, giftCatalogueState, giftRequestsState, coroutineScope, container, context)
            }
            composable(Screen.GiftNotification.route) { entry ->
                giftNotificationRoute(coroutineScope, userId, container, context, walletState, giftCatalogueState, giftRequestsState, entry)
            }
            composable(Screen.Profile.route) {
                val user = displayUser
                // A spinner shows until a user is present.
                if (user == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                } else {
                    // Until the profile row loads (or when there is none), an empty profile is shown.
                    val profile = rememberUpdatedState(contributorProfile ?: ContributorProfile(userId = user.id))
                    ProfileRoute(navController, user, profile, levelProgress, coroutineScope, container, context)
                }
            }
            composable(Screen.Support.route) { supportDestination(userId, container, supportTicketsState) }
            composable(Screen.SupportNotification.route) { entry ->
                supportTicketRoute(userId, container, supportTicketsState, entry)
            }
            composable(Screen.Notifications.route) {
                notificationsDestination(navController, coroutineScope, container, inboxState)
            }
            composable(Screen.NotificationDetail.route) { entry ->
                val notificationId = entry.arguments?.getString("notificationId").orEmpty()
                // Bumped by the retry button, which reruns the load.
                val reloadKey = remember { mutableIntStateOf(0) }
                // Keyed on the id and the reload counter, so bumping the counter reruns the load.
                // The state starts as Loading on first composition.
                val detailState = produceState<NotificationDetailUiState>(NotificationDetailUiState.Loading, notificationId, reloadKey.intValue) {
                    loadNotificationDetail(container, notificationId)
                }
                NotificationDetailScreen(
                    state = detailState.value,
                    onBack = { navController.popBackStack() },
                    onRetry = { reloadKey.intValue++ },
                    onOpenSource = { notification -> openInboxNotification(navController, currentUserState, notification) },
                )
            }
            composable(Screen.NotificationPreferences.route) {
                // Opening the dialog from preferences sets the prompt flag, which makes
                // AppNavigationContent show the notification permission prompt.
                notificationPreferencesDestination(
                    container, navController, { showNotificationPermissionPrompt.value = true }, context, coroutineScope,
                    preferencesState, isPreferenceBusy, pushConsentState,
                )
            }
            // Each legal page returns by popping the back stack.
            composable(Screen.Privacy.route) { LegalScreen(LegalPage.PRIVACY, onBack = { navController.popBackStack() }) }
            composable(Screen.Terms.route) { LegalScreen(LegalPage.TERMS, onBack = { navController.popBackStack() }) }
            composable(Screen.About.route) { LegalScreen(LegalPage.ABOUT, onBack = { navController.popBackStack() }) }
            // Fed from the shared list of pending reviews.
            composable(Screen.ReviewerDashboard.route) { entry ->
                reviewerDashboardRoute(coroutineScope, container, context, pendingReviewsState, entry)
            }
        }
    }
}
