/*
 * Builds the app's navigation graph: each route renders one screen from state objects the caller
 * hoists and turns that screen's callbacks into calls on the AppContainer's repositories and view
 * models. The route lambdas only read the passed State values and write back just three of them:
 * selectedTab, selectedTaskId and preferencesDraft. Suspend work is launched in the caller's
 * CoroutineScope, so it outlives the route that started it. The entry path runs from Splash to
 * either a session resume or Onboarding, then through consent and ProfileSetup, and ends at Home
 * with the whole back stack cleared. Several route pairs render the same screen with copied wiring
 * (Tasks and TaskNotification, Rewards and GiftNotification, Support and SupportNotification), so
 * those copies must be edited together.
 */
package com.example.presentation.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.example.core.di.AppContainer
import com.example.domain.model.TaskLevelProgress
import com.example.domain.model.User
import com.example.presentation.auth.AuthDemoScreen
import com.example.presentation.notifications.NotificationDetailScreen
import com.example.presentation.notifications.NotificationDetailUiState
import com.example.presentation.onboarding.OnboardingConsentScreen
import com.example.presentation.recordings.RecordingsScreen
import com.example.presentation.splash.SplashScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The whole graph starts at Splash; all state is hoisted by the caller and this function only
 * reads it and wires callbacks to the container.
 */
@Composable
private fun AppNavigationContent(
    container: AppContainer,
    navController: NavHostController,
    scope: CoroutineScope,
    sessionState: State<SessionUiState>,
    sessionToken: String?,
    userId: String,
    profileState: State<ProfileSetupUiState?>,
    recordingDraft: MutableState<RecordingDraftUiState?>,
    recordingsState: State<RecordingsUiState?>,
    userFallback: User,
    balanceState: State<BalanceUiState>,
    balance: Double,
    pendingBalance: Double,
    rate: Double,
    unreadCount: Int?,
    adjustedLevelProgress: TaskLevelProgress,
    taskState: State<TaskUiState?>,
    level: Int,
    completedTaskIds: Set<String>,
    taskSettlementState: State<TaskSettlementUiState?>,
    taskCount: Int,
    rewardState: State<RewardUiState?>,
    rewardHistoryState: State<RewardHistoryUiState?>,
    supportState: State<SupportUiState?>,
    notificationsState: State<NotificationInboxUiState?>,
    preferencesDraft: MutableState<NotificationPreferences?>,
    preferencesState: State<NotificationPreferencesUiState?>,
    context: Context,
    onClose: () -> Unit,
    preferencesSaveState: State<NotificationPreferencesSaveUiState?>,
    reviewerState: State<ReviewerDashboardUiState?>,
    selectedTab: MutableIntState,
    selectedTaskId: MutableState<String?>,
    padding: PaddingValues
) {NavHost(
        navController = navController,
        startDestination = Screen.Splash.route,
        modifier = Modifier.padding(padding)
    ) {
        // Start destination: decides between resuming a session and onboarding.
        composable(Screen.Splash.route) {
            // sessionState is read through .value inside the coroutine, so the state at tap time
            // is used even though the lambda is remembered.
            val handleSplashStart: () -> Unit = remember(scope, container, navController, sessionState) {
                {
                    // The lookup runs in the caller's scope, not in one tied to this route, so it
                    // continues after Splash leaves composition. Each tap launches its own
                    // coroutine, so two quick taps can each reach a navigate call.
                    scope.launch {
                        // Only LoggedOut triggers the session lookup; every other session state
                        // goes straight to Onboarding.
                        val shouldSeekSession = sessionState.value is SessionUiState.LoggedOut
                        if (shouldSeekSession) {
                            // The helper is told that the target is ProfileSetup and the current
                            // route is Splash. Its onBalanceAlreadyLoaded callback is a no-op, so
                            // nothing extra runs here when the helper invokes it.
                            val handled = trySeekSessionAndNavigate(
                                authRepository = container.authRepository,
                                walletRepository = container.walletRepository,
                                onBalanceAlreadyLoaded = {},
                                navController = navController,
                                targetRoute = Screen.ProfileSetup.route,
                                currentRoute = Screen.Splash.route
                            )
                            // A true result ends the coroutine here, so the Onboarding navigation
                            // below does not also run.
                            if (handled) return@launch
                        }
                        // Reached when the session was not LoggedOut at tap time, or when the
                        // lookup returned false.
                        navController.navigate(Screen.Onboarding.route) {
                            // Removing Splash from the back stack keeps Back from returning to it.
                            popUpTo(Screen.Splash.route) { inclusive = true }
                        }
                    }
                }
            }
            // The lambda is remembered so SplashScreen receives the same instance across
            // recompositions.
            SplashScreen(onStart = handleSplashStart)
        }

        // Consent is recorded against this device's installation id along with the user and
        // session token.
        composable(Screen.OnboardingConsent.route) {
            // sessionToken is a key so the remembered lambda captures the current token rather
            // than the one from first composition.
            val handleAccept: () -> Unit = remember(scope, sessionToken, container, userId, navController, context) {
                {
                    // Launched in the caller's scope, so the consent call and the navigation after
                    // it still complete if this route leaves composition first.
                    scope.launch {
                        val token = sessionToken
                        // With a null or blank token nothing happens: no consent is recorded and
                        // the user stays on this screen.
                        if (!token.isNullOrBlank()) {
                            // Consent is recorded before navigating; if this call throws, the
                            // coroutine ends and ProfileSetup is not opened.
                            container.privacyGateway.recordConsent(
                                userId = userId,
                                documentId = "onboarding-consent-v2",
                                accepted = true,
                                sessionToken = token,
                                deviceId = DeviceInstallation.deviceId(context)
                            )
                            // Consent is popped inclusive, so Back from ProfileSetup goes to
                            // whatever was below consent rather than to consent again.
                            navController.navigate(Screen.ProfileSetup.route) {
                                popUpTo(Screen.OnboardingConsent.route) { inclusive = true }
                            }
                        }
                    }
                }
            }
            // Accept has no effect without a usable session token.
            OnboardingConsentScreen(onAccept = handleAccept)
        }

        // Auth routes
        composable(Screen.ProfileSetup.route) {
            // Null unless logged in; every field update and save receives this value as read at
            // the last recomposition.
            val accessToken = (sessionState.value as? SessionUiState.LoggedIn)?.accessToken
            // A null setup state renders as a default ProfileSetupUiState, so the form shows
            // before the view model has produced one.
            ProfileSetupScreen(
                state = profileState.value ?: ProfileSetupUiState(),
                onNameChanged = {
                    container.profileBundle.profileSetupViewModel.updateName(accessToken, it)
                },
                onEmailChanged = {
                    container.profileBundle.profileSetupViewModel.updateEmail(accessToken, it)
                },
                onGenderChanged = {
                    container.profileBundle.profileSetupViewModel.updateGender(accessToken, it)
                },
                onAgeChanged = {
                    container.profileBundle.profileSetupViewModel.updateAge(accessToken, it)
                },
                onAddressChanged = {
                    container.profileBundle.profileSetupViewModel.updateAddress(accessToken, it)
                },
                onNationalityChanged = {
                    container.profileBundle.profileSetupViewModel.updateNationality(accessToken, it)
                },
                onLanguageChanged = {
                    container.profileBundle.profileSetupViewModel.updateLanguage(accessToken, it)
                },
                onSave = {
                    scope.launch {
                        // Navigation happens only for a non-null notice; a null result keeps the
                        // user on the setup form.
                        val savedNotice = container.profileBundle.profileSetupViewModel.save(accessToken)
                        if (savedNotice != null) {
                            // The tab is reset before navigating so Home always opens on the first
                            // tab, on both save and skip.
                            selectedTab.intValue = 0
                            navController.navigate(Screen.Home.route) {
                                // The whole back stack is popped before Home is added, so Back
                                // from Home does not reopen setup.
                                popUpTo(navController.graph.id) { inclusive = true }
                            }
                        }
                    }
                },
                onSkip = {
                    selectedTab.intValue = 0
                    navController.navigate(Screen.Home.route) {
                        // Skip clears the back stack the same way as a successful save but never
                        // calls save, so reaching Home this way saves nothing.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                },
                onLog = { Logger.i("ProfileSetupScreen", "Profile setup screen action") },
                onTelemetry = {
                    Telemetry.record("ProfileSetup", "screen_action", mapOf("action" to it))
                }
            )
        }

        // Every auth action goes straight to the repository; this route holds no auth state of its
        // own.
        composable(Screen.AuthDemo.route) {
            // Read once per composition for the screen flag; navigation below checks it again at
            // click time.
            val authConfigured = container.authRepository.isConfigured()
            // Only onNavigateToHome navigates; sign-in, sign-up, verification and the other
            // actions leave the user on this route whatever they return.
            AuthDemoScreen(
                isConfigured = authConfigured,
                onSignIn = { email, password ->
                    container.authRepository.signIn(email, password)
                },
                onSignOut = {
                    container.authRepository.signOut()
                },
                onSignUp = { email, password, displayName ->
                    container.authRepository.signUp(email, password, displayName)
                },
                onVerifyEmail = { email, code ->
                    container.authRepository.verifyEmail(email, code)
                },
                onResendCode = { email ->
                    container.authRepository.resendVerification(email)
                },
                onResetPassword = { email ->
                    container.authRepository.resetPassword(email)
                },
                onDeleteAccount = { email, password ->
                    container.authRepository.deleteAccount(email, password)
                },
                onRefreshSession = { refreshToken ->
                    container.authRepository.refreshSession(refreshToken)
                },
                onNavigateToHome = {
                    if (container.authRepository.isConfigured()) {
                        // Home is reached only when auth is configured; otherwise the tap does
                        // nothing.
                        navController.navigate(Screen.Home.route) {
                            // Only AuthDemo and the entries above it are popped, unlike the setup
                            // and preferences exits, which clear the whole graph; anything below
                            // AuthDemo stays under Home.
                            popUpTo(Screen.AuthDemo.route) { inclusive = true }
                        }
                    }
                }
            )
        }

        // ── Top-level tabs ─────────────────────────────────────────
        composable(Screen.Home.route) {
            // The badge is dropped for a null, zero or negative count: 3 shows 3, 0 shows nothing.
            HomeScreen(
                user = userFallback,
                usableBalance = balance,
                pendingBalance = pendingBalance,
                estimatedMonthlyUsd = rate,
                unreadBadgeCount = when {
                    (unreadCount ?: 0) > 0 -> unreadCount
                    else -> null
                },
                levelProgress = adjustedLevelProgress,
                isLoading = taskState.value?.projectionState is DataProjectionState.Loading,
                onTasksClick = { navController.navigate(Screen.Tasks.route) },
                onRecordingClick = { navController.navigate(Screen.RecordingStudio.route) },
                onRecordingsClick = { navController.navigate(Screen.Recordings.route) },
                onRewardsClick = { navController.navigate(Screen.Rewards.route) },
                onProfileClick = {
                    navController.navigate(Screen.Profile.route) { launchSingleTop = true }
                },
                onSupportClick = {
                    navController.navigate(Screen.Support.route) { launchSingleTop = true }
                },
                onLogClick = { Logger.i("Home", "Home screen action") },
                onTelemetryClick = {
                    Telemetry.record("Home", "tab_engage", mapOf("tab" to it))
                },
                onNotificationsClick = {
                    navController.navigate(Screen.Notifications.route) { launchSingleTop = true }
                },
                selectedLevel = level,
                onCurrentLevelSelected = {
                    navController.navigate(Screen.Profile.route) { launchSingleTop = true }
                },
                onDecorativeRankSelected = { selectedLevel ->
                    Logger.i("Home", "Decorative level selected: L$selectedLevel")
                    Telemetry.record(
                        route = "home/level",
                        action = "decorative_rank_selected",
                        metadata = mapOf("level" to selectedLevel.toString(), "authoritative" to "false")
                    )
                }
            )
        }

        // Task list with local and settlement completion merged in.
        composable(Screen.Tasks.route) {
            // Recomputed only when one of the three inputs changes; a null task state gives an
            // empty list.
            val tasks = remember(taskState.value, completedTaskIds, taskSettlementState.value) {
                // remember compares its keys with equals, so a new but equal completedTaskIds set,
                // or unchanged state values, reuse the cached list. The map keeps the task order
                // of allTasks.
                taskState.value?.allTasks?.map { task ->
                    val projectedSettlement = taskSettlementState.value?.settlementByTaskId?.get(task.id)
                    // A task counts as done if any source says so: its own flag, the completed id
                    // set, or a Confirmed settlement. For example, a task with completed = false
                    // whose id is in completedTaskIds shows as done; a settlement in any other
                    // state does not mark it.
                    val completed = task.completed ||
                        completedTaskIds.contains(task.id) ||
                        projectedSettlement?.state == DataSyncState.Confirmed
                    // copy leaves the task in taskState unchanged; only this displayed list is
                    // adjusted.
                    task.copy(completed = completed)
                }.orEmpty()
            }
            // Selecting a task only records its id; no navigation happens here.
            val handleStartRecording: (NormalizedTask) -> Unit = { task: NormalizedTask ->
                selectedTaskId.value = task.id
            }
            // isLoading is false for a null task state, so before the first projection the screen
            // shows an empty list with no loading flag. It is true only while the projection is
            // Loading.
            TasksScreen(
                tasks = tasks,
                isLoading = taskState.value?.projectionState is DataProjectionState.Loading,
                completedToday = taskCount,
                settlementByTaskId = taskSettlementState.value?.settlementByTaskId,
                onStartRecording = handleStartRecording,
                onSortByEarnings = { Logger.i("Tasks", "Tasks screen action") },
                onSortByEase = { Logger.i("Tasks", "Tasks screen action") },
                onSortByDeadline = {
                    Telemetry.record("Tasks", "screen_engage", mapOf("control" to it))
                }
            )
        }

        // A missing taskId argument becomes an empty string.
        composable(Screen.RecordingStudio.route) { backStackEntry ->
            val routeTaskId = backStackEntry.arguments?.getString("taskId").orEmpty()
            // Null while tasks are not loaded or when no task has this id.
            val canonicalTask = taskState.value?.allTasks?.firstOrNull { it.id == routeTaskId }
            // Null when no matching task is loaded, which switches the edit callbacks below to the
            // draft path.
            val canonicalSnapshot = canonicalTask?.toRecordingTaskSnapshot()
            // A null draft is replaced by a default state so the studio always has something to
            // render.
            val studioState = recordingDraft.value ?: RecordingDraftUiState()
            // Keyed on the task id, not the snapshot, so the effect re-runs when the route id
            // changes or the task first appears after tasks load. Edits to an already loaded task
            // with the same id do not prepare it again.
            LaunchedEffect(routeTaskId, canonicalTask?.id) {
                // With no taskId argument or no matching loaded task, any earlier prepared task is
                // cleared, so the studio never keeps a task from a previous visit.
                if (!routeTaskId.isNullOrBlank() && canonicalSnapshot != null) {
                    // Runs in the effect's coroutine, which is cancelled when this route leaves
                    // composition or when either key changes.
                    container.recordingRepository.prepareTaskRecording(routeTaskId, canonicalSnapshot)
                } else {
                    // Also reached for a blank routeTaskId even when a loaded task has a blank id
                    // and so yields a snapshot: for example, an empty taskId argument with a task
                    // whose id is "" still clears.
                    container.recordingRepository.clearPreparedTaskRecording()
                }
            }
            // preparedTaskId comes from the draft state, which can differ from the route taskId
            // until preparation finishes.
            RecordingStudioScreen(
                state = studioState,
                taskId = routeTaskId,
                sessionToken = sessionToken,
                preparedTaskId = studioState.preparedTaskId,
                onTaskIdChanged = { value, token, userId ->
                    if (canonicalSnapshot != null) {
                        // When a loaded task matches, edits re-prepare from its snapshot and the
                        // token and userId are not used; only a free-form draft goes through
                        // recUpdateTaskId.
                        container.recordingRepository.recPrepareTaskRecording(value, canonicalSnapshot)
                    } else {
                        // The token and userId here are the ones the screen passes with the edit,
                        // not this route's sessionToken parameter.
                        container.recordingRepository.recUpdateTaskId(value, token, userId)
                    }
                },
                onTitleChanged = { value, token, userId ->
                    if (canonicalSnapshot != null) {
                        // Same split as the task id: a matched task re-prepares from the snapshot,
                        // under its route id, instead of updating the draft title.
                        container.recordingRepository.recPrepareTaskRecording(routeTaskId, canonicalSnapshot)
                    } else {
                        container.recordingRepository.recUpdateTitle(value, token, userId)
                    }
                },
                onDurationChanged = { container.recordingRepository.recUpdateDuration(it) },
                onHasRightsChanged = { container.recordingRepository.recUpdateHasRights(it) },
                onConsentChanged = { container.recordingRepository.recUpdateConsentAccepted(it) },
                onNoFaceChanged = { container.recordingRepository.recUpdateNoFaceInFrame(it) },
                onPermissionResult = { perms, sess, uid ->
                    container.recordingRepository.recSetPermissionResults(perms, sess, uid)
                },
                onStartRecording = { sess, dev, uid ->
                    container.recordingRepository.recStartRecording(sess, dev, uid)
                },
                onPurposeAccepted = { container.recordingRepository.recAccept(it) },
                onSegmentStarted = { container.recordingRepository.recStartSegment(it) },
                onSegmentStopped = { sess, dev, uid ->
                    container.recordingRepository.recStopSegment(sess, dev, uid)
                },
                onRestoreDraft = { container.recordingRepository.recRestoreDraft() },
                onRetryUpload = { token, userId ->
                    container.recordingRepository.recRetryUpload(sessionToken = token, userId = userId)
                },
                onOpenFinalReview = { task -> navController.navigate(Screen.FinalReview.routeWithTask(task.taskId)) },
                onViewRecordings = { navController.navigate(Screen.Recordings.route) }
            )
        }

        // The state may be null; the screen receives it unchanged.
        composable(Screen.Recordings.route) {
            RecordingsScreen(uiState = recordingsState.value)
        }

        // Rewards and GiftNotification build the same RewardScreen with copied callbacks that
        // differ only in their log and telemetry tag, so a change to one block belongs in both.
        composable(Screen.Rewards.route) {
            // balance receives the whole BalanceUiState, while Home gets the separate balance,
            // pendingBalance and rate values. The category given to onLoadGiftCards is not passed
            // on: loadAndProjectGiftCards receives only the token and user id, and the category
            // reaches the view model only through onGiftCardCategoryTapped.
            RewardScreen(
                balance = balanceState.value,
                rewardState = rewardState.value,
                historyState = rewardHistoryState.value,
                onGiftCardCategoryClick = { category, token, uid ->
                    container.rewardsBundle.rewardViewModel.onGiftCardCategoryTapped(category, token, uid)
                },
                onLoadGiftCards = { category, token, uid ->
                    scope.launch {
                        // Runs in the outer scope, so the load continues if this route is left
                        // before it finishes.
                        container.rewardsBundle.rewardViewModel.loadAndProjectGiftCards(token, uid)
                    }
                },
                onPurchaseGiftCard = { code, token, uid, amount ->
                    container.rewardsBundle.rewardViewModel.purchaseAndProjectGiftCard(code, token, uid, amount)
                },
                onOpenHistory = {
                    container.rewardsBundle.rewardViewModel.openHistory()
                },
                onRefreshBalance = { token, uid ->
                    container.rewardsBundle.balanceViewModel.refreshBalance(token, uid)
                },
                onRefreshRewardData = { token, uid ->
                    container.rewardsBundle.rewardViewModel.refreshAfterRecovery(token, uid)
                },
                onBalanceFailure = { message, latestCachedBalance ->
                    Logger.d("RewardsScreen", "Balance projection unavailable: $message")
                    Telemetry.record(
                        "RewardsScreen",
                        "balance_error",
                        mapOf(
                            "authoritative_cached_usd" to latestCachedBalance.usableUsd.toString(),
                            "pending_usd" to latestCachedBalance.pendingUsd.toString(),
                            "locked_usd" to latestCachedBalance.lockedUsd.toString()
                        )
                    )
                }
            )
        }

        // The profile shows userFallback together with the live profile setup state.
        composable(Screen.Profile.route) {
            // Edit reopens ProfileSetup with launchSingleTop. A save there then pops the whole
            // graph and lands on Home with the first tab selected, so Back does not return to
            // Profile.
            ProfileScreen(
                user = userFallback,
                profileState = profileState.value,
                taskProgress = adjustedLevelProgress,
                onEditClick = { navController.navigate(Screen.ProfileSetup.route) { launchSingleTop = true } },
                onSignOutClick = {
                    scope.launch {
                        // The toast appears only after signOut returns; this route does not
                        // navigate away itself.
                        container.authRepository.signOut()
                        // If signOut throws, the coroutine ends before the toast, so no message
                        // appears.
                        Toast.makeText(context, "Signed out.", Toast.LENGTH_SHORT).show()
                    }
                },
                onDeleteAccountClick = {
                    scope.launch {
                        // The toast is shown only after deleteAccount returns and stays on this
                        // route.
                        container.authRepository.deleteAccount()
                        // deleteAccount is called here with no arguments, unlike the AuthDemo
                        // route, which passes an email and password. An exception from it ends the
                        // coroutine before the toast.
                        Toast.makeText(
                            context,
                            "Account deleted locally. Online deletion will ride between you and the bridge.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                onRefreshSessionClick = {
                    scope.launch {
                        // The toast is shown after refreshSession returns, whatever its result.
                        container.authRepository.refreshSession()
                        // An exception thrown by refreshSession ends the coroutine before this
                        // toast, so the message appears only when the call returns normally.
                        Toast.makeText(context, "Session refreshed.", Toast.LENGTH_SHORT).show()
                    }
                },
                onNavigateToAbout = {
                    navController.navigate(Screen.About.route) {
                        // launchSingleTop keeps repeated taps from stacking several About entries.
                        launchSingleTop = true
                    }
                }
            )
        }

        // Support and SupportNotification submit with the sessionToken passed to this function,
        // not with a token read from sessionState. The reviewer dashboard drives the same
        // supportViewModel through dispatch intents instead.
        composable(Screen.Support.route) {
            SupportScreen(
                supportState = supportState.value,
                onSubmitTicket = { category, description, device ->
                    container.supportBundle.supportViewModel.submitTicket(sessionToken, category, description, device)
                },
                onConfirmSubmission = {
                    container.supportBundle.supportViewModel.confirmSubmission()
                }
            )
        }

        // Opening a detail does not mark the notification read; only onMarkRead does, and it runs
        // in the caller's scope, so it finishes even if the inbox leaves composition.
        composable(Screen.Notifications.route) {
            NotificationInboxScreen(
                uiState = notificationsState.value,
                onOpenDetail = { notification ->
                    navController.navigate(Screen.NotificationDetail.routeWithId(notification.id))
                },
                onMarkRead = { notification ->
                    scope.launch {
                        // Only marks the item read; the list changes only through
                        // notificationsState.
                        container.inboxRepository.markRead(notificationId = notification.id)
                    }
                }
            )
        }
        // A missing notificationId argument becomes an empty string and is still sent to the
        // repository.
        composable(Screen.NotificationDetail.route) { backStackEntry ->
            val detailNotificationId =
                backStackEntry.arguments?.getString("notificationId").orEmpty()
            // The retry counter is remembered per notification id, so opening a different
            // notification starts again at 0. Bumping it is the only way to re-run the load for
            // the same id.
            val retryVersion = remember(detailNotificationId) { mutableIntStateOf(0) }
            // produceState keeps its last value when a key changes, so after a retry the previous
            // Failure stays on screen until the new result arrives; Loading shows only on first
            // entry to this route instance.
            val detailState by produceState<NotificationDetailUiState>(
                initialValue = NotificationDetailUiState.Loading,
                key1 = detailNotificationId,
                key2 = retryVersion.intValue
            ) {
                // Any failure is reduced to the fixed code NOTIFICATION_DETAIL_LOAD_FAILED; the
                // thrown error is not passed to the screen.
                value = container.inboxRepository.detail(
                    notificationId = detailNotificationId
                ).fold(
                    onSuccess = { NotificationDetailUiState.Success(it) },
                    onFailure = { NotificationDetailUiState.Failure("NOTIFICATION_DETAIL_LOAD_FAILED") }
                )
            }
            // onOpenSource picks a branch by the deep link's target type, then navigates only when
            // the receipt's type agrees. For example, a REWARD target with a WalletEvent response
            // opens the gift route for its event id, while the same target with a Task response
            // does nothing, since that response never reaches the else branch. The debug log runs
            // only for a non-null deepLink and prints UNKNOWN when the target is null.
            NotificationDetailScreen(
                state = detailState,
                onBack = { navController.popBackStack() },
                onRetry = { retryVersion.intValue += 1 },
                onOpenSource = { notification ->
                    val target = com.example.domain.repository.deepLinkTarget(notification.deepLink)
                    val response = notification.response
                    notification.deepLink?.let { Logger.d("Notification", "Notification deep-link destination type: ${target?.type ?: "UNKNOWN"}") }
                    when (target?.type) {
                        "SUPPORT_TICKET" -> {
                            // Navigation happens only when the receipt type matches the target
                            // type; a SUPPORT_TICKET target whose response is not a SupportReply
                            // does nothing.
                            if (response is com.example.domain.model.NotificationReceipt.SupportReply) {
                                // Only the target's type is used; the id in the pushed route comes
                                // from the receipt, not from the deep link.
                                navController.navigate(Screen.SupportNotification.routeWithTicket(response.ticket.ticketId))
                            }
                        }
                        "WITHDRAWAL", "REWARD" -> {
                            // WITHDRAWAL and REWARD both open the gift route, keyed by the wallet
                            // event id rather than the notification id.
                            if (response is com.example.domain.model.NotificationReceipt.WalletEvent) {
                                navController.navigate(Screen.GiftNotification.routeWithId(response.event.eventId))
                            }
                        }
                        else -> {
                            // This branch also covers a null target or unknown type, so only a
                            // Task receipt navigates there; anything else leaves the user on the
                            // detail screen.
                            if (response is com.example.domain.model.NotificationReceipt.Task) {
                                // TaskNotification renders the whole task list and does not read
                                // this task id, so the user lands on the list rather than on this
                                // task.
                                navController.navigate(Screen.TaskNotification.routeWithId(response.task.taskId))
                            }
                        }
                    }
                }
            )
        }

        // Null states fall back to an empty draft, Loading and Idle so the screen always has
        // values.
        composable(Screen.NotificationPreferences.route) {
            // A null draft is shown as defaults but is not written back until the first edit, so
            // Save before any edit passes null to save. Each edit replaces the whole hoisted
            // draft.
            NotificationPreferencesScreen(
                draft = preferencesDraft.value ?: NotificationPreferences(),
                state = preferencesState.value ?: NotificationPreferencesUiState.Loading,
                saveState = preferencesSaveState.value ?: NotificationPreferencesSaveUiState.Idle,
                onDraftChanged = {
                    preferencesDraft.value = it
                },
                onSave = {
                    scope.launch {
                        // The draft is read when the coroutine runs, so the latest edit is saved;
                        // Home opens only for a non-null notice.
                        val savedNotice = container.notificationPreferencesViewModel.save(context, preferencesDraft.value)
                        if (savedNotice != null) {
                            navController.navigate(Screen.Home.route) {
                                // As after profile setup, the whole stack is popped so Back
                                // from Home does not reopen preferences.
                                popUpTo(navController.graph.id) { inclusive = true }
                            }
                        }
                    }
                },
                onClose = onClose
            )
        }

        // Unlike the Tasks route, settlementByTaskId is not passed here, so the screen uses its
        // own default for it, although the completion merge below still reads settlements.
        // Selecting a task sets selectedTaskId and does nothing else.
        composable(Screen.TaskNotification.route) {
            TasksScreen(
                tasks = remember(taskState.value, completedTaskIds, taskSettlementState.value) {
                    // Same completion merge as the Tasks route; the two must change together or
                    // the lists will disagree.
                    taskState.value?.allTasks?.map { task ->
                        val projectedSettlement = taskSettlementState.value?.settlementByTaskId?.get(task.id)
                        val completed = task.completed ||
                            completedTaskIds.contains(task.id) ||
                            projectedSettlement?.state == DataSyncState.Confirmed
                        task.copy(completed = completed)
                    }.orEmpty()
                },
                isLoading = taskState.value?.projectionState is DataProjectionState.Loading,
                completedToday = taskCount,
                onStartRecording = { task -> selectedTaskId.value = task.id },
                onSortByEarnings = { Logger.i("Tasks", "Tasks screen action") },
                onSortByEase = { Logger.i("Tasks", "Tasks screen action") },
                onSortByDeadline = {
                    Telemetry.record("Tasks", "screen_engage", mapOf("control" to it))
                }
            )
        }

        // Logs and telemetry here use the tag RewardScreen, unlike RewardsScreen on the Rewards
        // route, so events from the two entry points are recorded apart.
        composable(Screen.GiftNotification.route) {
            // Both reward routes report a balance failure the same way: the message goes only to
            // the debug log, and telemetry gets the cached usable, pending and locked amounts as
            // strings.
            RewardScreen(
                balance = balanceState.value,
                rewardState = rewardState.value,
                historyState = rewardHistoryState.value,
                onGiftCardCategoryClick = { category, token, uid ->
                    container.rewardsBundle.rewardViewModel.onGiftCardCategoryTapped(category, token, uid)
                },
                onLoadGiftCards = { category, token, uid ->
                    scope.launch {
                        // Same wiring as the Rewards route, which a notification reaches by event
                        // id; the screen does not receive that id.
                        container.rewardsBundle.rewardViewModel.loadAndProjectGiftCards(token, uid)
                    }
                },
                onPurchaseGiftCard = { code, token, uid, amount ->
                    container.rewardsBundle.rewardViewModel.purchaseAndProjectGiftCard(code, token, uid, amount)
                },
                onOpenHistory = {
                    container.rewardsBundle.rewardViewModel.openHistory()
                },
                onRefreshBalance = { token, uid ->
                    container.rewardsBundle.balanceViewModel.refreshBalance(token, uid)
                },
                onRefreshRewardData = { token, uid ->
                    container.rewardsBundle.rewardViewModel.refreshAfterRecovery(token, uid)
                },
                onBalanceFailure = { message, latestCachedBalance ->
                    Logger.d("RewardScreen", "Balance projection unavailable: $message")
                    Telemetry.record(
                        "RewardScreen",
                        "balance_error",
                        mapOf(
                            "authoritative_cached_usd" to latestCachedBalance.usableUsd.toString(),
                            "pending_usd" to latestCachedBalance.pendingUsd.toString(),
                            "locked_usd" to latestCachedBalance.lockedUsd.toString()
                        )
                    )
                }
            )
        }

        // Same wiring as the Support route; the ticket id in the route is not passed to the
        // screen.
        composable(Screen.SupportNotification.route) {
            SupportScreen(
                supportState = supportState.value,
                onSubmitTicket = { category, description, device ->
                    container.supportBundle.supportViewModel.submitTicket(sessionToken, category, description, device)
                },
                onConfirmSubmission = {
                    container.supportBundle.supportViewModel.confirmSubmission()
                }
            )
        }

        // The three legal routes differ only in the page shown; Back pops one entry.
        composable(Screen.Privacy.route) {
            com.example.presentation.legal.LegalScreen(
                page = com.example.presentation.legal.LegalPage.PRIVACY,
                onBack = { navController.popBackStack() }
            )
        }
        composable(Screen.Terms.route) {
            com.example.presentation.legal.LegalScreen(
                page = com.example.presentation.legal.LegalPage.TERMS,
                onBack = { navController.popBackStack() }
            )
        }
        composable(Screen.About.route) {
            com.example.presentation.legal.LegalScreen(
                page = com.example.presentation.legal.LegalPage.ABOUT,
                onBack = { navController.popBackStack() }
            )
        }

        // Reviewer dashboard
        composable(Screen.ReviewerDashboard.route) {
            // A null reviewer state is replaced by a default one; queue refresh, claim and verdict
            // run as suspend calls in the outer scope.
            ReviewerDashboardScreen(
                state = reviewerState.value ?: ReviewerDashboardUiState(),
                onRefreshQueue = {
                    scope.launch {
                        // The trailing Unit below makes the lambda return Unit rather than the Job
                        // from launch.
                        container.reviewerViewModel.refreshQueue()
                    }
                    Unit
                },
                onSelectRecording = { container.reviewerViewModel.selectRecording(it) },
                onClaimSelected = {
                    scope.launch {
                        // Runs in the outer scope, so the claim is not cancelled when this route
                        // leaves composition.
                        container.reviewerViewModel.claimSelected()
                    }
                    Unit
                },
                onRewindPrivateSegment = { container.reviewerViewModel.rewindPrivateSegment() },
                onForwardPrivateSegment = { container.reviewerViewModel.forwardPrivateSegment() },
                onSelectQuickValidation = { container.reviewerViewModel.selectQuickValidation(it) },
                onToggleField = { container.reviewerViewModel.toggleField(it) },
                onToggleReviewerDiagnosticsExpanded = { container.reviewerViewModel.toggleReviewerDiagnosticsExpanded(it) },
                onRecheckLocalMediaCompatibility = { container.reviewerViewModel.recheckLocalMediaCompatibility() },
                onOpenSystemPlayer = { container.reviewerViewModel.openSystemPlayer(context) },
                onCheckUpdate = { container.reviewerViewModel.checkUpdate() },
                onLogContract = { Logger.i("ReviewerDashboard", "Reviewer portal contract shown") },
                onDeviceDiagnosticsChanged = { container.reviewerViewModel.deviceDiagnostics.value = it },
                onSubmitVerdict = {
                    scope.launch {
                        // Uses the first listed feedback code, read when the coroutine runs, and
                        // falls back to reviewer_rejected when the state is null or the list is
                        // empty.
                        container.reviewerViewModel.submitVerdict(
                            feedbackCode = reviewerState.value?.feedbackCodes?.firstOrNull()?.code ?: "reviewer_rejected"
                        )
                    }
                    Unit
                },
                onDiagnosticsAction = { action -> container.reviewerViewModel.recordDiagnosticsAction(action) },
                onLoadSupportDraft = {
                    container.supportBundle.supportViewModel.dispatch(SupportIntent.LoadReviewerRejectionDraft)
                },
                onProblemCategoryChanged = {
                    container.supportBundle.supportViewModel.dispatch(SupportIntent.SelectCategory(it))
                },
                onExpandedIssueDescriptionChanged = {
                    container.supportBundle.supportViewModel.dispatch(SupportIntent.UpdateDraft(it))
                },
                onAttachDiagnosticsChanged = {
                    container.supportBundle.supportViewModel.dispatch(SupportIntent.SetDeviceDiagnostics(it))
                },
                onConfirmSupportDraftSubmission = {
                    container.supportBundle.supportViewModel.dispatch(SupportIntent.ConfirmSubmission)
                },
                onDismissSupportDraftSubmission = {
                    container.supportBundle.supportViewModel.dispatch(SupportIntent.DismissConfirmSheet)
                },
                onClearSupportDraft = {
                    container.supportBundle.supportViewModel.dispatch(SupportIntent.ClearDraftDiff)
                },
                onDraftTelemetry = { category, accepted, result ->
                    container.reviewerViewModel.recordSupportDraftTelemetry(
                        category = category,
                        accepted = accepted,
                        result = result
                    )
                },
                onAcknowledgeReviewerRejection = { recording ->
                    container.reviewerViewModel.acknowledgeReviewerRejection(recording)
                    Unit
                },
                onStartAccessRepair = {
                    container.reviewerViewModel.installPrompt.value = it
                    Unit
                },
                onInstallReadinessAck = { cue ->
                    container.reviewerViewModel.acknowledgeInstallReadiness(cue)
                    Unit
                }
            )
        }
    }
}
