/*
 * Supplies the composable bodies for several navigation destinations and the click handlers they
 * pass down. Each body reads shared State holders through the small accessors at the end of the
 * file. It shows a placeholder while data is missing or maintenance is on, and otherwise renders a
 * screen whose callbacks are wrapped in remember. Callbacks that do real work launch it in the
 * CoroutineScope the caller provides, so they return at once and the work is cancelled along with
 * that scope. Navigation goes through the passed NavHostController using Screen routes.
 */
package com.example.presentation.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.core.di.AppContainer
import com.example.core.utils.AppLanguageManager
import com.example.domain.model.AppSettings
import com.example.domain.model.ContributorProfile
import com.example.domain.model.RecordingTask
import com.example.domain.model.RewardWallet
import com.example.domain.model.TaskLevelProgress
import com.example.domain.model.User
import com.example.presentation.home.HomeScreen
import com.example.presentation.profile.ProfileSetupScreen
import com.example.presentation.tasks.TasksScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts authenticatedStartNavigation in a new coroutine and passes it the user State holder, not
 * its value, so the callee sees whatever value the holder has at the moment it reads it.
 */
private fun launchUserSetup(
    scope: CoroutineScope,
    container: AppContainer,
    controller: NavHostController,
    state: State<User?>,
) {
    // The setup runs in the given scope, so it is cancelled with that scope and the caller returns
    // without waiting.
    scope.launch {
        authenticatedStartNavigation(container, controller, state)
    }
}

/**
 * Changes the app language by calling AppLanguageManager.setLanguage from a coroutine in the given
 * scope, so this function returns before the change completes.
 */
private fun launchLocaleSwitch(
    scope: CoroutineScope,
    languageCode: String,
    container: AppContainer,
    countryCode: String,
    controller: NavHostController,
    context: Context,
) {
    scope.launch {
        AppLanguageManager.setLanguage(languageCode)
    }
}

/**
 * Reads the user and the profile from their holders during composition, so a change to either
 * recomposes this destination; a null profile is passed on to ProfileSetupScreen unchanged.
 */
@Composable
internal fun AnimatedContentScope.ProfileSetupDestination(
    currentUser: State<User?>,
    scope: CoroutineScope,
    controller: NavHostController,
    container: AppContainer,
    context: Context,
    profileState: State<ContributorProfile?>,
    profileReloadKey: MutableIntState,
    entry: NavBackStackEntry,
) {
    val user = userOf(currentUser)
    // Shows a spinner until the user loads; returning early means ProfileSetupScreen only ever
    // receives a non-null user.
    if (user == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    // remember keeps one save callback across recompositions until scope, controller, container or
    // context changes, so ProfileSetupScreen is not handed a fresh lambda on every pass.
    ProfileSetupScreen(
        currentUser = user,
        currentProfile = contributorProfileOf(profileState),
        onSaveProfile = remember(scope, controller, container, context) {
            { newProfile ->
                launchProfileSave(scope, controller, container, context, profileReloadKey, newProfile)
            }
        },
    )
}

/**
 * Hands the new profile and the reload counter holder to saveProfileAndNavigate inside a
 * coroutine; the argument order there differs from this function's own parameter order.
 */
private fun launchProfileSave(
    scope: CoroutineScope,
    controller: NavHostController,
    container: AppContainer,
    context: Context,
    profileReloadKey: MutableIntState,
    newProfile: ContributorProfile,
) {
    // Saving runs in the caller's scope, so leaving that scope cancels a save still in progress.
    scope.launch {
        saveProfileAndNavigate(controller, container, newProfile, context, profileReloadKey)
    }
}

/**
 * Reads the wallet from its holder here, so a wallet update recomposes this destination.
 */
@Composable
internal fun AnimatedContentScope.HomeDestination(
    user: User?,
    todayFinalizedMinutes: Double,
    totalFinalizedMinutes: Double,
    finalizedMinutesInUploadPipeline: Double,
    contributorScore: Int?,
    progress: TaskLevelProgress?,
    settingsState: State<AppSettings?>,
    context: Context,
    controller: NavHostController,
    unreadNotificationCount: Int,
    walletState: State<RewardWallet?>,
    entry: NavBackStackEntry,
) {
    // Values reach HomeScreen under other names: totalFinalizedMinutes becomes acceptedMinutes,
    // finalizedMinutesInUploadPipeline becomes minutesInReview and contributorScore becomes
    // qualityScore. The notifications callback is keyed on controller only, because the fixed
    // "notifications" route is its only other input.
    HomeScreen(
        user = user,
        wallet = walletOf(walletState),
        todayMinutes = todayFinalizedMinutes,
        acceptedMinutes = totalFinalizedMinutes,
        minutesInReview = finalizedMinutesInUploadPipeline,
        qualityScore = contributorScore,
        taskProgress = progress,
        onOpenTasks = remember(settingsState, context, controller) {
            { openTasksOrMaintenance(context, controller, settingsState) }
        },
        unreadCount = unreadNotificationCount,
        onNotifications = remember(controller) {
            { controller.navigate(Screen.Notifications.route) }
        },
    )
}

/**
 * Decides on each click. With maintenanceMode true it shows a long Toast and stays on the current
 * screen; otherwise it navigates to "tasks". While settings are still null, settingsOf supplies
 * the defaults, so the click goes straight to navigation.
 */
private fun openTasksOrMaintenance(
    context: Context,
    controller: NavHostController,
    state: State<AppSettings?>,
) {
    // The settings state is read when the button is clicked, not when the lambda is built, so the
    // remember keys need only the State holder and the latest maintenance flag still applies.
    if (settingsOf(state).maintenanceMode) {
        // The message is a fixed string rather than a tr call, so it reads the same in either app
        // language.
        Toast.makeText(
            context,
            "التسجيلات متوقفة مؤقتًا للصيانة.",
            Toast.LENGTH_LONG,
        ).show()
    } else {
        controller.navigate(Screen.Tasks.route)
    }
}

/**
 * Renders the task list with the ids in set marked as blocked, and decides what a tap does. For a
 * task whose id is not in set, an index of 7199 selects it, while an index of 7200 or more shows
 * the daily-limit Toast instead.
 */
@Composable
private fun AnimatedContentScope.TasksDestination(
    set: Set<String>,
    context: Context,
    index: Int,
    settingsState: State<AppSettings?>,
    tasksState: State<List<RecordingTask>>,
    selectedState: MutableState<RecordingTask?>,
    entry: NavBackStackEntry,
) {
    val settings = settingsOf(settingsState)
    // Maintenance is checked again here, not only on the home button, so the task list is never
    // shown while maintenanceMode is true, whatever path opened this route.
    if (settings.maintenanceMode) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("التسجيلات متوقفة مؤقتًا للصيانة. حاول لاحقًا.")
        }
        return
    }
    // The selection lambda is keyed on set, context and index, so a new blocked set or a new index
    // rebuilds it and the checks always use the latest values. selectedState is a holder, so
    // writing through it needs no key.
    TasksScreen(
        tasks = tasksOf(tasksState),
        blockedTaskIds = set,
        onSelectTask = remember(set, context, index) {
            { task ->
                if (set.contains(task.id)) {
                    // Already-submitted tasks are checked before the daily limit, so a completed
                    // task shows the pending message even after the limit is reached.
                    showTaskPendingMessage(context)
                } else if (index >= 7200) {
                    // 7200 seconds: the two-hour daily recording limit
                    Toast.makeText(
                        context,
                        AppLanguageManager.tr(
                            ar = "وصلت إلى الحد اليومي للتسجيل (ساعتان). يمكنك المتابعة غداً.",
                            fr = "Vous avez atteint la limite quotidienne de 2 heures. Revenez demain.",
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    // This is the only branch that selects a task; the other two leave
                    // selectedState unchanged.
                    setSelectedTask(selectedState, task)
                }
            }
        },
    )
}

/**
 * These accessors read State.value during composition, which makes the calling composable
 * recompose whenever that holder changes.
 */
private fun userOf(state: State<User?>): User? = state.value

private fun contributorProfileOf(state: State<ContributorProfile?>): ContributorProfile? = state.value

private fun walletOf(state: State<RewardWallet?>): RewardWallet? = state.value

// Until the settings load, the defaults apply (no maintenance).
private fun settingsOf(state: State<AppSettings?>): AppSettings = state.value ?: AppSettings()

private fun tasksOf(state: State<List<RecordingTask>>): List<RecordingTask> = state.value
