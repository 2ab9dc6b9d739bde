package com.example.presentation.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr
import com.example.domain.model.ContributorProfile
import com.example.domain.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain wrappers around MutableState.value. They are called from a non-composable action, so
 * reading them does not subscribe anything to recomposition.
 */
private fun readFlag3(state: MutableState<Boolean>) = state.value
private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText6(state: MutableState<String>) = state.value
private fun readText9(state: MutableState<String>) = state.value
private fun readText12(state: MutableState<String>) = state.value
private fun readText15(state: MutableState<String>) = state.value
private fun readText18(state: MutableState<String>) = state.value
private fun readText22(state: MutableState<String>) = state.value
private fun readText25(state: MutableState<String>) = state.value
private fun readText30(state: MutableState<String>) = state.value
private fun readText33(state: MutableState<String>) = state.value
private fun readText36(state: MutableState<String>) = state.value
private fun readText39(state: MutableState<String>) = state.value
private fun readText42(state: MutableState<String>) = state.value
private fun readText45(state: MutableState<String>) = state.value
private fun readText48(state: MutableState<String>) = state.value
private fun readFlag51(state: MutableState<Boolean>) = state.value
private fun writeFlag52(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag54(state: MutableState<Boolean>) = state.value
private fun writeFlag55(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag57(state: MutableState<Boolean>) = state.value
private fun writeFlag58(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun onSaveAction(
    focusManager: FocusManager,
    canSave: Boolean,
    user: User,
    submittedYearInt: Int?,
    email: String,
    photoUrl: String,
    saveProfile: (ContributorProfile) -> Unit,
    errors: Set<ProfileFieldIssue>,
    scope: CoroutineScope,
    hasAttemptedSubmit: MutableState<Boolean>,
    fullName: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    grownUpWilaya: MutableState<String>,
    currentWilaya: MutableState<String>,
    currentCity: MutableState<String>,
    gender: MutableState<String>,
    status: MutableState<String>,
    jobTitle: MutableState<String>,
    employer: MutableState<String>,
    educationLevel: MutableState<String>,
    lyceeBranch: MutableState<String>,
    university: MutableState<String>,
    listState: LazyListState
) {
    // Set before the validity check so that a failed attempt still marks the form as submitted.
    writeFlag4(hasAttemptedSubmit, true)
    // Drops focus from whichever field is being edited before the save runs or the list scrolls.
    focusManager.clearFocus()
    if (canSave) {
        val userId = user.id
        // Only name, phone and address are trimmed. Every other field is passed exactly as
        // entered.
        val cleanName = readText6(fullName).trim()
        val cleanPhone = readText9(phone).trim()
        val cleanAddress = readText12(address).trim()
        // requireNotNull throws if submittedYearInt is null, so canSave must only be true when the
        // year parsed to an Int.
        saveProfile(
            ContributorProfile(
                userId,
                cleanName,
                cleanPhone,
                cleanAddress,
                readText15(grownUpWilaya),
                readText18(currentWilaya),
                readText22(currentCity),
                email,
                requireNotNull(submittedYearInt),
                readText30(gender),
                status = readText33(status),
                jobTitle = readText36(jobTitle),
                employer = readText39(employer),
                educationLevel = readText42(educationLevel),
                // Only kept for the education level it belongs to
                lyceeBranch = readText45(lyceeBranch).takeIf { readText42(educationLevel) == "lycee" } ?: "",
                university = readText48(university).takeIf { readText42(educationLevel) == "university" } ?: "",
                photoUrl = photoUrl
            )
        )
    } else {
        // List index of the first section holding an invalid field
        val firstInvalidIndex = if (errors.contains(ProfileFieldIssue.FULL_NAME_REQUIRED)) {
            // The checks run in this order and the first match wins. With both PHONE_INVALID and
            // GENDER_REQUIRED present, the list scrolls to 3, not 8. These indices must match the
            // item order of the list that listState drives.
            3
        } else if (errors.contains(ProfileFieldIssue.FULL_NAME_TOO_SHORT)) {
            3
        } else if (errors.contains(ProfileFieldIssue.PHONE_INVALID)) {
            3
        } else if (errors.contains(ProfileFieldIssue.GROWN_UP_WILAYA_REQUIRED)) {
            5
        } else if (errors.contains(ProfileFieldIssue.CURRENT_WILAYA_REQUIRED)) {
            6
        } else if (errors.contains(ProfileFieldIssue.BIRTH_YEAR_REQUIRED)) {
            7
        } else if (errors.contains(ProfileFieldIssue.BIRTH_YEAR_INVALID)) {
            7
        } else if (errors.contains(ProfileFieldIssue.GENDER_REQUIRED)) {
            8
        } else {
            // Reached when errors is empty or holds only issues not listed above.
            2
        }
        // scrollToItem is a suspend function, so it runs in scope. It jumps to the item without
        // animating.
        scope.launch {
            listState.scrollToItem(firstInvalidIndex)
        }
    }
}

/**
 * Sticky bottom bar with the save button. While profileSaving is true nothing is emitted, so the
 * button cannot be pressed again during a save.
 */
@Composable
private fun profileSetupContent(
    profileSaving: Boolean,
    screenHorizontalPadding: Dp,
    allFieldsValid: Boolean,
    errors: Set<ProfileFieldIssue>,
    onSave: () -> Unit
) {
    if (!profileSaving) {
        // navigationBarsPadding keeps the button above the system navigation bar.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
            tonalElevation = 8.dp,
            shadowElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(
                    horizontal = screenHorizontalPadding,
                    vertical = 10.dp
                ),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The count is errors.size, one per issue. With 3 issues the French text reads "3
                // champs à compléter ou corriger."
                if (!allFieldsValid) {
                    Text(
                        text = tr(
                            "${errors.size} حقول يجب إكمالها أو تصحيحها.",
                            "${errors.size} champs à compléter ou corriger."
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.testTag("profile_missing_count")
                    )
                }
                // Tapping is allowed even when fields are invalid. onSave handles that case by
                // scrolling to the first invalid section.
                Button(
                    onClick = onSave,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .testTag("save_profile_button_sticky"),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text(
                        text = tr("حفظ", "Enregistrer"),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
