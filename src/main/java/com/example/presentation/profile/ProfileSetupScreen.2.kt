package com.example.presentation.profile

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.example.domain.model.ContributorProfile
import com.example.domain.model.User
import java.time.Year

@Composable
fun ProfileSetupScreen(
    currentUser: User,
    currentProfile: ContributorProfile?,
    onSaveProfile: (ContributorProfile) -> Unit
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val horizontalPadding = when {
        screenWidthDp < 340 -> 10.dp
        screenWidthDp < 400 -> 14.dp
        else -> 20.dp
    }
    val spacing = if (screenWidthDp < 360) 12.dp else 16.dp

    val qualityTier = remember { currentProfile?.qualityTier ?: "HIGH_QUALITY_USERS" }
    // Fixed at first composition, so age stays consistent for the life of this screen.
    val currentYear = remember { Year.now().value }

    val isSheetVisible = remember { mutableStateOf(false) }

    // A blank saved name or phone falls back to the account's value. Because of remember, later
    // changes to currentProfile do not reseed these fields.
    val fullNameState = remember { mutableStateOf(currentProfile?.fullName?.takeIf { it.isNotBlank() } ?: currentUser.fullName) }
    val phoneState = remember { mutableStateOf(currentProfile?.phone?.takeIf { it.isNotBlank() } ?: currentUser.phone) }
    val addressState = remember { mutableStateOf(currentProfile?.address ?: "") }
    val grownUpWilayaState = remember { mutableStateOf(currentProfile?.grownUpWilaya ?: "") }
    val currentWilayaState = remember { mutableStateOf(currentProfile?.currentWilaya ?: "") }

    val genderOptions = remember { listOf("ذكر (Homme)", "أنثى (Femme)") }
    val genderState = remember { mutableStateOf(normalizedGender(currentProfile?.gender)) }

    val birthYearState = remember { mutableStateOf(currentProfile?.birthYear?.toString() ?: "") }
    val birthYearValue = birthYearState.value.toIntOrNull()
    // Null when the field is empty or not a number. For example, an age of 17 or 101 yields ""
    // below.
    val age = birthYearValue?.let { currentYear - it }
    // Age bucket shown in the form; empty when the birth year is missing or out of range.
    val ageRange = when {
        age != null && age in 18..24 -> "18-24"
        age != null && age in 25..34 -> "25-34"
        age != null && age in 35..44 -> "35-44"
        age != null && age in 45..54 -> "45-54"
        age != null && age in 55..100 -> "55+"
        else -> ""
    }

    // Uses the same 18..100 span as the age buckets, so a valid age always has a non-empty
    // ageRange.
    val isAgeValid = age != null && age in 18..100
    val issues = profileFieldIssues(
        fullNameState.value,
        phoneState.value,
        grownUpWilayaState.value,
        currentWilayaState.value,
        birthYearState.value,
        genderState.value,
        currentYear
    )
    // Derived from the shared issue list, so the phone field's error and the save check cannot
    // disagree.
    val isPhoneValid = ProfileFieldIssue.PHONE_INVALID !in issues
    val hasNoIssues = issues.isEmpty()

    val primaryLanguageState = remember { mutableStateOf(currentProfile?.primaryLanguage ?: "الدارجة الجزائرية (Darija algérienne)") }
    val frenchFrequencyState = remember { mutableStateOf(normalizedFrenchFrequency(currentProfile?.frenchUseFrequency)) }
    val accentState = remember { mutableStateOf(currentProfile?.accentDescription ?: "لهجة عادية") }
    val giftState = remember { mutableStateOf(currentProfile?.preferredGiftType ?: "تعبئة هاتفية (Mobilis/Djezzy/Ooredoo)") }
    val educationState = remember { mutableStateOf(currentProfile?.educationLevel ?: "") }
    val lyceeState = remember { mutableStateOf(currentProfile?.lyceeName ?: "") }
    val universityState = remember { mutableStateOf(currentProfile?.universityName ?: "") }
    val touchedLycee = remember { mutableStateOf(false) }
    val touchedUniversity = remember { mutableStateOf(false) }

    val submitted = remember { mutableStateOf(false) }

    // A bottom inset above zero means the keyboard is currently showing.
    val isImeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // The MutableState holders keep the same identity across recompositions, so they need no key.
    // The plain values (hasNoIssues, issues, birthYearValue, ageRange) are captured as they are,
    // so each must stay a key or the lambda would keep stale values.
    val onSave: () -> Unit = remember(focusManager, hasNoIssues, currentUser, birthYearValue, ageRange, onSaveProfile, issues, scope, listState) {
        {
            saveProfile(focusManager, hasNoIssues, currentUser, birthYearValue, ageRange, qualityTier, onSaveProfile, issues, scope, isSheetVisible, fullNameState, phoneState, addressState, grownUpWilayaState, currentWilayaState, genderState, primaryLanguageState, frenchFrequencyState, accentState, giftState, educationState, lyceeState, universityState, listState)
        }
    }

    Scaffold(
        topBar = { ProfileSetupTopBar() },
        bottomBar = { ProfileSetupBottomBar(isImeVisible, horizontalPadding, hasNoIssues, issues, onSave) }
    ) { paddingValues ->
        ProfileSetupContent(horizontalPadding, listState, spacing, issues, focusManager, isPhoneValid, isAgeValid, age, ageRange, genderOptions, isSheetVisible, fullNameState, phoneState, addressState, submitted, educationState, lyceeState, universityState, touchedLycee, grownUpWilayaState, touchedUniversity, currentWilayaState, birthYearState, genderState, frenchFrequencyState, paddingValues)
    }
}
