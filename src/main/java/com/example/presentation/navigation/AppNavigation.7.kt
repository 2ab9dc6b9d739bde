package com.example.presentation.navigation

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.core.di.AppContainer
import com.example.domain.model.ContributorProfile
import com.example.domain.model.GiftCatalogueItem
import com.example.domain.model.GiftRequest
import com.example.domain.model.RecordingTask
import com.example.domain.model.RewardWallet
import com.example.domain.model.TaskLevelProgress
import com.example.domain.model.User
import com.example.presentation.legal.LegalPage
import com.example.presentation.profile.ProfileScreen
import com.example.presentation.recording.RecordingStudioScreen
import com.example.presentation.rewards.RewardsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RecordingRoute(
    backStackEntry: NavBackStackEntry,
    controller: NavHostController,
    userId: String,
    previousRecorded: State<Map<String, Int>>,
    averageScore: Int,
    container: AppContainer,
    recordingResults: MutableState<Map<String, String>>,
    scripts: State<List<RecordingTask>>,
) {
    // A missing "taskId" argument becomes an empty string, so the lookup below falls back to the
    // first task instead of failing.
    val taskId = backStackEntry.arguments?.getString("taskId").orEmpty()
    // Falls back to the first task when the requested id is not in the list.
    val task = tasksOf(scripts).firstOrNull { it.id == taskId } ?: scripts.value.firstOrNull()
    // The task is null only when the task list is empty; then the message below is shown instead
    // of the studio.
    if (task != null) {
        val taskScopeKey = task.id
        // Keyed on the task id, so opening a different task starts with no pending result rather
        // than carrying over the previous task's audio path.
        val currentResult = remember(taskScopeKey) { mutableStateOf<String?>(null) }
        RecordingStudioScreen(
            task = task,
            onBack = { controller.popBackStack() },
            onSave = remember(userId, previousRecorded, averageScore, currentResult, task, container) {
                { audioPath, _, _, _, _ ->
                    currentResult.value = audioPath
                }
            },
            onFinish = remember(currentResult, recordingResults, task, controller) {
                {
                    // Only this step commits the pending audio path to the shared results, so a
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
        Box(Modifier.fillMaxSize()) {
            Text("التكليف غير موجود", Modifier.align(Alignment.Center))
        }
    }
}

private fun tasksOf(scripts: State<List<RecordingTask>>): List<RecordingTask> = scripts.value

private fun saveRecordingResult(
    controller: NavHostController,
    currentResult: MutableState<String?>,
    task: RecordingTask,
    recordingResults: MutableState<Map<String, String>>,
) {
    // The result is read before it is reset; swapping these steps would always commit nothing.
    val result = currentResults(currentResult)
    if (result != null) {
        // Builds a new map in which a later finish for the same task id replaces the earlier path;
        // when nothing was saved, the results stay unchanged but navigation still happens.
        recordingResults.value = recordingResults.value + (task.id to result)
    }
    resetRecordingResult(currentResult)
    navigateToRecordings(controller)
}

@Composable
private fun RewardsRoute(
    userId: String,
    wallet: State<RewardWallet>,
    gifts: State<List<GiftCatalogueItem>>,
    requests: State<List<GiftRequest>>,
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
) {
    // Reading these state values during composition makes this route recompose whenever the
    // wallet, catalogue or requests change.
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
                // The lambda would otherwise return the launched Job; the explicit Unit gives it a
                // Unit result.
                Unit
            }
        },
    )
}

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
                Unit
            }
        },
        onSupport = remember(controller) {
            {
                controller.navigate(Screen.Support.route)
                Unit
            }
        },
        onOpenLegalPage = remember(controller) {
            // The lambda is built once and reused across recompositions until the controller
            // changes.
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

private fun navigateToRecordings(controller: NavHostController) {
    controller.navigate(Screen.Recordings.route) {
        // Removes the Tasks entry and everything above it, including the studio, so back from
        // Recordings does not return to a finished recording.
        popUpTo(Screen.Tasks.route) { inclusive = true }
    }
}

private fun requestGift(
    userId: String,
    container: AppContainer,
    itemId: String,
    phoneOrGameId: String,
    context: Context,
) {
}

/**
 * As an expression this when must cover every LegalPage, so a new page will not compile until it
 * gets a route here.
 */
private fun legalRoute(page: LegalPage): String = when (page) {
    LegalPage.PRIVACY -> Screen.Privacy.route
    LegalPage.TERMS -> Screen.Terms.route
    LegalPage.ABOUT -> Screen.About.route
}

private fun navigateToLegalPage(controller: NavHostController): (LegalPage) -> Unit = { page ->
    controller.navigate(legalRoute(page))
}

private fun signUserOut(
    container: AppContainer,
    controller: NavHostController,
    context: Context,
) {
}

private fun deleteAccount(container: AppContainer, context: Context) {
}
