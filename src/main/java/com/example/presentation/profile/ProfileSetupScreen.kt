/*
 * Builds a bilingual profile form in Jetpack Compose and turns what the user enters into a
 * ContributorProfile that is handed to onSaveProfile. ProfileSetupScreen owns every field as a
 * remembered MutableState, seeded from the existing profile or the user. On each recomposition it
 * recomputes the issue set from profileFieldIssues and passes the states and issues down to the
 * section composables, which read and write them directly. Field errors stay hidden until a save
 * attempt sets the shared showErrors flag. onSaveAction then either builds the profile or scrolls
 * the list to the first item with an issue. Display strings go through tr with an Arabic and a
 * French text, and stored option values mix both languages, so several helpers map between stored
 * values and labels by matching substrings.
 */
package com.example.presentation.profile

import androidx.compose.runtime.Composable
import com.example.core.utils.tr
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.RadioButton
import com.example.ui.components.tadwinVerticalScrollbar
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.ui.res.stringResource
import com.example.R
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.foundation.ExperimentalFoundationApi

/**
 * Wilaya choices offered by both wilaya menus, in this order. Each entry has the form "NN - French
 * (Arabic)", numbered 01 to 58. The chosen entry is stored as is and saved unchanged, while
 * localizedWilayaLabel splits it only for display. A new entry must keep the " - " and the
 * bracketed Arabic part, or its label falls back to the raw string.
 */
val WILAYAS_LIST = listOf(
    "01 - Adrar (أدرار)", "02 - Chlef (الشلف)", "03 - Laghouat (الأغواط)",
    "04 - Oum El Bouaghi (أم البواقي)", "05 - Batna (باتنة)", "06 - Béjaïa (بجاية)",
    "07 - Biskra (بسكرة)", "08 - Béchar (بشار)", "09 - Blida (البليدة)",
    "10 - Bouira (البويرة)", "11 - Tamanrasset (تمنراست)", "12 - Tébessa (تبسة)",
    "13 - Tlemcen (تلمسان)", "14 - Tiaret (تيارت)", "15 - Tizi Ouzou (تيزي وزو)",
    "16 - Alger (الجزائر)", "17 - Djelfa (الجلفة)", "18 - Jijel (جيجل)",
    "19 - Sétif (سطيف)", "20 - Saïda (سعيدة)", "21 - Skikda (سكيكدة)",
    "22 - Sidi Bel Abbès (سيدي بلعباس)", "23 - Annaba (عنابة)", "24 - Guelma (قالمة)",
    "25 - Constantine (قسنطينة)", "26 - Médéa (المدية)", "27 - Mostaganem (مستغانم)",
    "28 - M'Sila (المسيلة)", "29 - Mascara (معسكر)", "30 - Ouargla (ورقلة)",
    "31 - Oran (وهران)", "32 - El Bayadh (البيض)", "33 - Illizi (إليزي)",
    "34 - Bordj Bou Arréridj (برج بوعريريج)", "35 - Boumerdès (بومرداس)", "36 - El Tarf (الطارف)",
    "37 - Tindouf (تندوف)", "38 - Tissemsilt (تسمسيلت)", "39 - El Oued (الوادي)",
    "40 - Khenchela (خنشلة)", "41 - Souk Ahras (سوق أهراس)", "42 - Tipaza (تيبازة)",
    "43 - Mila (ميلة)", "44 - Aïn Defla (عين الدفلى)", "45 - Naâma (النعامة)",
    "46 - Aïn Témouchent (عين تموشنت)", "47 - Ghardaïa (غرداية)", "48 - Relizane (غليزان)",
    "49 - Timimoun (تيميمون)", "50 - Bordj Badji Mokhtar (برج باجي مختار)", "51 - Ouled Djellal (أولاد جلال)",
    "52 - Béni Abbès (بني عباس)", "53 - In Salah (عين صالح)", "54 - In Guezzam (عين قزام)",
    "55 - Touggourt (تقرت)", "56 - Djanet (جانت)", "57 - El M'Ghair (المغير)",
    "58 - El Meniaa (المنيعة)"
)

/**
 * Maps a stored gender of any spelling onto one of the two genderOptions strings, so the chips can
 * match it by equality. Null, blank or unrecognised input gives "", which leaves no chip selected.
 */
private fun normalizedGender(value: String?): String {
    return when {
        value.isNullOrBlank() -> ""
        // The male test runs first. "Male" is matched case-sensitively, so "Female" does not fall
        // into it, and a lower-case "female" reaches the next branch through its equality check.
        value.equals("male", ignoreCase = true) || value.contains("Male") ||
            value.contains("Homme") || value.contains("ذكر") -> "ذكر (Homme)"
        value.equals("female", ignoreCase = true) || value.contains("Female") ||
            value.contains("Femme") || value.contains("أنثى") -> "أنثى (Femme)"
        else -> ""
    }
}

/**
 * Maps a stored French-use frequency onto one of the four radio option strings. Unlike gender,
 * null, blank and unrecognised input all default to the "Parfois" option, so one radio button is
 * selected from the start. For example, "jamais" and "Never" both give the "Jamais" option.
 */
private fun normalizedFrenchFrequency(value: String?): String {
    return when {
        value.isNullOrBlank() -> "أحياناً (Parfois)"
        // Checks run in the order never, rare, frequent. "Rarement" contains "rare" when case is
        // ignored, so it lands in the second branch, and a value matching several keywords takes
        // the first branch it meets.
        value.contains("never", ignoreCase = true) ||
            value.contains("jamais", ignoreCase = true) ||
            value.contains("أبداً") -> "أبداً (Jamais)"
        value.contains("rare", ignoreCase = true) ||
            value.contains("نادراً") -> "نادراً (Rarement)"
        value.contains("frequent", ignoreCase = true) ||
            value.contains("fréquent", ignoreCase = true) ||
            value.contains("بكثرة") -> "بكثرة (Fréquemment)"
        else -> "أحياناً (Parfois)"
    }
}

// Splits a "NN - French (Arabic)" entry into its Arabic and French labels.
@Composable
private fun localizedWilayaLabel(value: String): String {
    if (value.isBlank()) return ""
    // Worked example: "16 - Alger (الجزائر)" gives code "16", french "16 - Alger" and arabic
    // "الجزائر", so tr receives "16 - الجزائر" and "16 - Alger". A value without " - " or without
    // a bracketed part has a blank code or arabic, so the whole value is passed as the Arabic
    // text. Without " (" the French text is the whole value too.
    val code = value.substringBefore(" - ", "")
    val french = value.substringBeforeLast(" (", value)
    val arabic = value.substringAfterLast("(", "").substringBeforeLast(")", "")
    return tr(
        if (code.isNotBlank() && arabic.isNotBlank()) "$code - $arabic" else value,
        french
    )
}

/**
 * Gives the display label for a frequency option by looking for its French word, ignoring case, or
 * for its Arabic word. Anything unmatched, including the "Parfois" option itself, takes the last
 * branch.
 */
@Composable
private fun localizedFrequencyLabel(value: String): String {
    return when {
        value.contains("Jamais", ignoreCase = true) || value.contains("أبداً") -> tr("أبداً", "Jamais")
        value.contains("Rarement", ignoreCase = true) || value.contains("نادراً") -> tr("نادراً", "Rarement")
        value.contains("Fréquemment", ignoreCase = true) || value.contains("بكثرة") -> tr("بكثرة", "Fréquemment")
        else -> tr("أحياناً", "Parfois")
    }
}

/**
 * Owns the form state and wires it to the scaffold. The field states are remembered without keys,
 * so they are seeded once, when this composable enters composition. A later change to
 * currentProfile or currentUser does not reset what the user typed. Age, ageRange and issues are
 * recomputed from the current field values on every recomposition, and the save lambda is rebuilt
 * whenever its keys change.
 */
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
    // Side padding shrinks on narrow screens: a width of 330 dp gives 10 dp, 380 dp gives 14 dp,
    // and 400 dp or more gives 20 dp.
    val horizontalPadding = when {
        screenWidthDp < 340 -> 10.dp
        screenWidthDp < 400 -> 14.dp
        else -> 20.dp
    }
    // Passed on as the padding inside the explanatory card: 12 dp below a width of 360 dp,
    // otherwise 16 dp.
    val spacing = if (screenWidthDp < 360) 12.dp else 16.dp

    // Carried through unchanged into the saved profile. A new profile, or one with a null tier,
    // gets "HIGH_QUALITY_USERS".
    val qualityTier = remember { currentProfile?.qualityTier ?: "HIGH_QUALITY_USERS" }
    // Read once when the screen enters composition, so the age arithmetic keeps using that year
    // for as long as the screen stays composed.
    val currentYear = remember { Year.now().value }

    // Shared flag that is set only by onSaveAction. Sections read it to decide whether to show
    // their error texts and colours. Before the first save attempt the form stays neutral, except
    // for the phone field, the birth-year range check and the count in the bottom bar.
    val showErrors = remember { mutableStateOf(false) }

    // Name and phone prefer the profile's value but fall back to the user's when the profile is
    // null or holds a blank value. The other fields fall back to empty strings or fixed defaults.
    val fullNameState = remember { mutableStateOf(currentProfile?.fullName?.takeIf { it.isNotBlank() } ?: currentUser.fullName) }
    val phoneState = remember { mutableStateOf(currentProfile?.phone?.takeIf { it.isNotBlank() } ?: currentUser.phone) }
    val addressState = remember { mutableStateOf(currentProfile?.address ?: "") }
    val grownUpWilayaState = remember { mutableStateOf(currentProfile?.grownUpWilaya ?: "") }
    val currentWilayaState = remember { mutableStateOf(currentProfile?.currentWilaya ?: "") }

    val genderOptions = remember { listOf("ذكر (Homme)", "أنثى (Femme)") }
    // normalizedGender maps the saved value onto the exact strings in genderOptions, because chip
    // selection compares by equality.
    val genderState = remember { mutableStateOf(normalizedGender(currentProfile?.gender)) }

    val birthYearState = remember { mutableStateOf(currentProfile?.birthYear?.toString() ?: "") }
    val birthYearValue = birthYearState.value.toIntOrNull()
    // Age is the plain difference of currentYear minus the typed year, with no month check. An
    // empty or unparsable text gives a null age. For a year 30 below currentYear the age is 30 and
    // the bucket is "25-34".
    val age = birthYearValue?.let { currentYear - it }
    // Age bucket shown in the form; empty when the birth year is missing or out of range.
    val ageRange = when {
        age != null && age in 18..24 -> "18-24"
        age != null && age in 25..34 -> "25-34"
        age != null && age in 35..44 -> "35-44"
        age != null && age in 45..54 -> "45-54"
        // Ages 55 through 100 share one bucket. An age of 101 or more gives "", just like an age
        // under 18.
        age != null && age in 55..100 -> "55+"
        else -> ""
    }

    // Uses the same 18..100 range as the buckets, so isAgeValid is true exactly when ageRange is
    // non-empty.
    val isAgeValid = age != null && age in 18..100
    // The issue set is rebuilt from the raw field texts on each recomposition. Education, address
    // and the language fields are not passed in, so they add no issues through this call.
    val issues = profileFieldIssues(
        fullNameState.value,
        phoneState.value,
        grownUpWilayaState.value,
        currentWilayaState.value,
        birthYearState.value,
        genderState.value,
        currentYear
    )
    // Only the phone check is pulled out on its own, because the phone field shows its error at
    // once rather than after a save attempt.
    val isPhoneValid = ProfileFieldIssue.PHONE_INVALID !in issues
    val hasNoIssues = issues.isEmpty()

    // Primary language, accent and gift have no input on this screen, so their seeded value or
    // default is what gets saved. Only the frequency among these fields is editable, through the
    // radio group.
    val primaryLanguageState = remember { mutableStateOf(currentProfile?.primaryLanguage ?: "الدارجة الجزائرية (Darija algérienne)") }
    val frenchFrequencyState = remember { mutableStateOf(normalizedFrenchFrequency(currentProfile?.frenchUseFrequency)) }
    val accentState = remember { mutableStateOf(currentProfile?.accentDescription ?: "لهجة عادية") }
    val giftState = remember { mutableStateOf(currentProfile?.preferredGiftType ?: "تعبئة هاتفية (Mobilis/Djezzy/Ooredoo)") }
    val educationState = remember { mutableStateOf(currentProfile?.educationLevel ?: "") }
    val lyceeState = remember { mutableStateOf(currentProfile?.lyceeName ?: "") }
    val universityState = remember { mutableStateOf(currentProfile?.universityName ?: "") }
    // Open/closed flags for the three dropdown menus. Each menu closes by writing false here, on
    // selection or on dismissal.
    val birthWilayaExpanded = remember { mutableStateOf(false) }
    val residenceWilayaExpanded = remember { mutableStateOf(false) }

    val educationMenuExpanded = remember { mutableStateOf(false) }

    // True while the soft keyboard takes up any bottom inset; the bottom bar uses it to step
    // aside.
    val isImeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // The keys cover the values the save path reads as plain snapshots (issues, hasNoIssues,
    // birthYearValue, ageRange and the callbacks), so the lambda is rebuilt when any of them
    // changes. The MutableState objects are passed as references and read at click time, so they
    // need no key. qualityTier is remembered once and stays fixed.
    val onSave: () -> Unit = remember(focusManager, hasNoIssues, currentUser, birthYearValue, ageRange, onSaveProfile, issues, scope, listState) {
        {
            onSaveAction(focusManager, hasNoIssues, currentUser, birthYearValue, ageRange, qualityTier, onSaveProfile, issues, scope, showErrors, fullNameState, phoneState, addressState, grownUpWilayaState, currentWilayaState, genderState, primaryLanguageState, frenchFrequencyState, accentState, giftState, educationState, lyceeState, universityState, listState)
        }
    }

    // The bottom bar and the list receive the same issues value from this composition, so the
    // count in the bar and the summary card describe the same set.
    Scaffold(
        topBar = { ProfileSetupTopBar() },
        bottomBar = { ProfileSetupBottomBar(isImeVisible, horizontalPadding, hasNoIssues, issues, onSave) }
    ) { paddingValues ->
        ProfileSetupContent(paddingValues, horizontalPadding, listState, spacing, issues, focusManager, isPhoneValid, isAgeValid, age, ageRange, genderOptions, showErrors, fullNameState, phoneState, addressState, educationMenuExpanded, educationState, lyceeState, universityState, birthWilayaExpanded, grownUpWilayaState, residenceWilayaExpanded, currentWilayaState, birthYearState, genderState, frenchFrequencyState)
    }
}


/**
 * Thin accessors around MutableState. The getters read .value during composition, so the
 * composable that calls them subscribes to that state. The Boolean menu getters and setters are
 * interchangeable, since each only touches the state it is given.
 */
private fun educationLevelOf(state: MutableState<String>) = state.value
private fun lyceeNameOf(state: MutableState<String>) = state.value
private fun universityNameOf(state: MutableState<String>) = state.value
private fun grownUpWilaya(state: MutableState<String>) = state.value
private fun currentWilaya(state: MutableState<String>) = state.value
private fun birthYearText(state: MutableState<String>) = state.value
private fun isDropdownExpanded(state: MutableState<Boolean>) = state.value
private fun isGrownUpMenuExpanded(state: MutableState<Boolean>) = state.value
private fun isCurrentMenuExpanded(state: MutableState<Boolean>) = state.value
private fun isShowingErrors(state: MutableState<Boolean>) = state.value
private fun setDropdownExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setEducationMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setGrownUpMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setCurrentMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setLyceeName(state: MutableState<String>, value: String) { state.value = value }
private fun setUniversityName(state: MutableState<String>, value: String) { state.value = value }
private fun setEducationLevel(state: MutableState<String>, value: String) { state.value = value }
private fun setGrownUpWilaya(state: MutableState<String>, value: String) { state.value = value }
private fun setCurrentWilaya(state: MutableState<String>, value: String) { state.value = value }
private fun setBirthYear(state: MutableState<String>, value: String) { state.value = value }

// Top bar and the list's first and last spacers, held by ProfileSetupSingletons.
@Composable private fun ProfileSetupTopBar() = ProfileSetupSingletons.topBar()
@Composable private fun LazyItemScope.ProfileSetupHeader() = ProfileSetupSingletons.topSpacer(this)
@Composable private fun LazyItemScope.ProfileSetupFooter() = ProfileSetupSingletons.bottomSpacer(this)

/**
 * Handles a save press. It first records that a submit was tried and drops focus. When canSave is
 * true it builds a ContributorProfile from the field values and hands it to saveProfile. Otherwise
 * it scrolls the list to the item holding the first issue, in a fixed priority order. The profile
 * is built from the states at click time, while canSave, errors, birthYear and ageRange are the
 * values captured when the onSave lambda was last rebuilt.
 */
private fun onSaveAction(
    focusManager: FocusManager,
    canSave: Boolean,
    user: User,
    birthYear: Int?,
    ageRange: String,
    qualityTier: String,
    saveProfile: (ContributorProfile) -> Unit,
    errors: Set<ProfileFieldIssue>,
    scope: CoroutineScope,
    hasAttemptedSubmit: MutableState<Boolean>,
    fullName: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    grownUpWilaya: MutableState<String>,
    currentWilaya: MutableState<String>,
    gender: MutableState<String>,
    primaryLanguage: MutableState<String>,
    frenchFrequency: MutableState<String>,
    accent: MutableState<String>,
    preferredGift: MutableState<String>,
    educationLevel: MutableState<String>,
    lyceeName: MutableState<String>,
    universityName: MutableState<String>,
    listState: LazyListState
) {
    // Set before the branch, so that after a failed save every section switches to showing its
    // error texts on the next recomposition.
    hasAttemptedSubmit.value = true
    focusManager.clearFocus()
    if (canSave) {
        val userId = user.id
        // Name, phone and address are trimmed. Wilayas, gender and the education values are saved
        // exactly as stored, including the full "NN - French (Arabic)" wilaya string.
        val cleanName = fullName.value.trim()
        val cleanPhone = phone.value.trim()
        val cleanAddress = address.value.trim()
        // requireNotNull throws if birthYear is null, so canSave must only be true when the
        // year parsed to an Int.
        saveProfile(
            ContributorProfile(
                userId,
                cleanName,
                cleanPhone,
                cleanAddress,
                grownUpWilaya.value,
                currentWilaya.value,
                gender.value,
                ageRange,
                requireNotNull(birthYear),
                primaryLanguage.value,
                frenchUseFrequency = frenchFrequency.value,
                accentDescription = accent.value,
                preferredGiftType = preferredGift.value,
                educationLevel = educationLevel.value,
                // Only kept for the education level it belongs to
                lyceeName = lyceeName.value.takeIf { educationLevel.value == "lycee" } ?: "",
                universityName = universityName.value.takeIf { educationLevel.value == "university" } ?: "",
                qualityTier = qualityTier
            )
        )
    } else {
        // List index of the first section holding an invalid field
        val firstInvalidIndex = if (errors.contains(ProfileFieldIssue.FULL_NAME_REQUIRED)) {
            // These indices follow the item order in ProfileSetupContent: 3 is the personal info
            // section, 5 and 6 are the birth and residence wilaya items, 7 is birth year and 8 is
            // gender. Adding, removing or reordering items there shifts these numbers. For
            // example, with errors {CURRENT_WILAYA_REQUIRED, GENDER_REQUIRED} the first matching
            // branch picks 6.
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
            // Any other issue lands on index 2, the requirements summary, which lists every open
            // issue once a save was tried.
            2
        }
        // scrollToItem suspends, so it runs in the scope tied to the screen's composition. It
        // jumps to the item without animation.
        scope.launch {
            listState.scrollToItem(firstInvalidIndex)
        }
    }
}

/**
 * Sticky bottom bar with the save button. While the keyboard is open nothing is emitted, so the
 * list keeps the room.
 */
@Composable
private fun ProfileSetupBottomBar(
    isImeVisible: Boolean,
    screenHorizontalPadding: Dp,
    allFieldsValid: Boolean,
    errors: Set<ProfileFieldIssue>,
    onSave: () -> Unit
) {
    if (!isImeVisible) {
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
                // The count shows as soon as any issue exists, even before a save attempt, unlike
                // the per-field errors. It counts entries in the issue set, not distinct fields.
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
                // The button stays enabled while issues remain. Pressing it then runs the scroll
                // branch of onSaveAction instead of saving.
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

// Scrollable body of the profile setup scaffold
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileSetupContent(
    padding: PaddingValues,
    horizontalPadding: Dp,
    listState: LazyListState,
    cardPadding: Dp,
    missingFields: Set<ProfileFieldIssue>,
    focusManager: FocusManager,
    isPhoneValid: Boolean,
    isAgeValid: Boolean,
    age: Int?,
    ageRange: String,
    genderOptions: List<String>,
    showErrors: MutableState<Boolean>,
    fullName: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    educationMenuExpanded: MutableState<Boolean>,
    educationLevel: MutableState<String>,
    lyceeName: MutableState<String>,
    universityName: MutableState<String>,
    birthWilayaExpanded: MutableState<Boolean>,
    birthWilaya: MutableState<String>,
    residenceWilayaExpanded: MutableState<Boolean>,
    residenceWilaya: MutableState<String>,
    birthYear: MutableState<String>,
    gender: MutableState<String>,
    frenchFrequency: MutableState<String>
) {
    // The item order fixes the indices that onSaveAction scrolls to: 0 top spacer, 1 explanatory
    // card, 2 requirements summary, 3 personal info, 4 academic info, 5 birth wilaya, 6 residence
    // wilaya, 7 birth year, 8 gender, 9 French-use frequency, 10 bottom spacer. imePadding,
    // applied after the scaffold and side padding, shrinks the list above the keyboard.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = horizontalPadding)
            .imePadding()
            .tadwinVerticalScrollbar(listState)
            .testTag("profile_setup_list"),
        state = listState,
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { ProfileSetupHeader() }
        // Static explanatory card that uses cardPadding and holds no state.
        item {
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(cardPadding)) {
                    Text(
                        text = tr(
                            "\u0623\u0647\u0645\u064a\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u062f\u064a\u0645\u0648\u063a\u0631\u0627\u0641\u064a\u0629 \u0644\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a",
                            "Pourquoi ces donn\u00e9es sont utiles \u00e0 l\u2019IA"
                        ),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = tr(
                            "\u062a\u0633\u0627\u0639\u062f \u0645\u0639\u0644\u0648\u0645\u0627\u062a \u0627\u0644\u0646\u0634\u0623\u0629 \u0648\u0627\u0644\u0627\u0633\u062a\u0639\u0645\u0627\u0644 \u0627\u0644\u0644\u063a\u0648\u064a \u0639\u0644\u0649 \u062a\u0645\u062b\u064a\u0644 \u0627\u0644\u0644\u0647\u062c\u0627\u062a \u0627\u0644\u062c\u0632\u0627\u0626\u0631\u064a\u0629 \u0628\u0634\u0643\u0644 \u0623\u0641\u0636\u0644 \u0648\u062a\u0642\u0644\u064a\u0644 \u0627\u0644\u0627\u0646\u062d\u064a\u0627\u0632 \u0627\u0644\u062c\u063a\u0631\u0627\u0641\u064a.",
                            "Le lieu d\u2019origine et les habitudes linguistiques nous aident \u00e0 mieux repr\u00e9senter les accents alg\u00e9riens et \u00e0 limiter les biais g\u00e9ographiques."
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        item { RequirementsSummaryItem(missingFields, showErrors) }
        item {
            PersonalInfoSection(
                missingFields, focusManager, isPhoneValid,
                fullName, showErrors, phone, address
            )
        }
        item {
            AcademicInfoItem(
                educationLevel, lyceeName, universityName, educationMenuExpanded, focusManager
            )
        }
        item {
            Text(
                text = tr(
                    "\u0648\u0644\u0627\u064a\u0629 \u0627\u0644\u0645\u064a\u0644\u0627\u062f",
                    "Wilaya de naissance"
                ),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            // onExpandedChange flips the flag on each tap on the anchor. Selecting a wilaya or
            // dismissing the menu writes false inside BirthWilayaMenu.
            ExposedDropdownMenuBox(
                expanded = birthWilayaExpanded.value,
                onExpandedChange = { birthWilayaExpanded.value = !birthWilayaExpanded.value }
            ) {
                BirthWilayaMenu(missingFields, birthWilaya, showErrors, birthWilayaExpanded)
            }
        }
        item {
            Text(
                text = tr(
                    "\u0648\u0644\u0627\u064a\u0629 \u0627\u0644\u0625\u0642\u0627\u0645\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629",
                    "Wilaya de r\u00e9sidence actuelle"
                ),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            // Same toggle pattern as the birth wilaya item, with its own flag, so each menu opens
            // on its own.
            ExposedDropdownMenuBox(
                expanded = residenceWilayaExpanded.value,
                onExpandedChange = { residenceWilayaExpanded.value = !residenceWilayaExpanded.value }
            ) {
                ResidenceWilayaMenu(missingFields, residenceWilaya, showErrors, residenceWilayaExpanded)
            }
        }
        item {
            BirthYearSection(
                missingFields, isAgeValid, focusManager, showErrors, birthYear, age, ageRange
            )
        }
        // State is passed as lambdas, so showErrors and gender are read inside genderSelectionItem
        // when it calls them.
        item { genderSelectionItem(genderOptions, missingFields, { showErrors.value }, { gender.value }, { gender.value = it }) }
        item {
            Text(
                text = tr(
                    "\u0645\u062f\u0649 \u0627\u0633\u062a\u0639\u0645\u0627\u0644 \u0627\u0644\u0643\u0644\u0645\u0627\u062a \u0627\u0644\u0641\u0631\u0646\u0633\u064a\u0629 \u0623\u062b\u0646\u0627\u0621 \u0627\u0644\u062d\u062f\u064a\u062b:",
                    "Fr\u00e9quence d\u2019utilisation de mots fran\u00e7ais :"
                ),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            Column {
                listOf(
                    "\u0623\u0628\u062f\u0627\u064b (Jamais)",
                    "\u0646\u0627\u062f\u0631\u0627\u064b (Rarement)",
                    "\u0623\u062d\u064a\u0627\u0646\u0627\u064b (Parfois)",
                    "\u0628\u0643\u062b\u0631\u0629 (Fr\u00e9quemment)"
                ).forEach { option ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Selection uses exact string equality. The value seeded by
                        // normalizedFrenchFrequency or set by a click must match one of these
                        // option strings character for character. The stored string, not the
                        // localized label, is what gets saved.
                        RadioButton(
                            selected = frenchFrequency.value == option,
                            onClick = { frenchFrequency.value = option }
                        )
                        // The label is derived from the option string by localizedFrequencyLabel,
                        // so each option must keep its French word.
                        Text(
                            text = localizedFrequencyLabel(option),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
        item { ProfileSetupFooter() }
    }
}

/**
 * Reading showErrors.value here, not inside the summary, makes this item recompose whenever
 * the flag changes.
 */
@Composable
private fun RequirementsSummaryItem(issues: Set<ProfileFieldIssue>, showErrors: MutableState<Boolean>) {
    ProfileRequirementsSummary(
        issues,
        showErrors.value
    )
}

/**
 * This section only reads showErrors and never sets it. The caller sets it on a save attempt, or
 * the name error never shows.
 */
@Composable
private fun PersonalInfoSection(
    issues: Set<ProfileFieldIssue>,
    focusManager: FocusManager,
    phoneValid: Boolean,
    fullName: MutableState<String>,
    showErrors: MutableState<Boolean>,
    phone: MutableState<String>,
    address: MutableState<String>
) {
    Text(
        tr(
            "\u0627\u0644\u0645\u0639\u0644\u0648\u0645\u0627\u062a \u0627\u0644\u0634\u062e\u0635\u064a\u0629",
            "Informations personnelles"
        ),
        style = MaterialTheme.typography.titleMedium
    )
    Spacer(Modifier.height(8.dp))
    // FULL_NAME_REQUIRED takes precedence over FULL_NAME_TOO_SHORT through the elvis chain. With
    // neither issue, fullNameIssue is null and the field shows no error, even after a save
    // attempt.
    val fullNameIssue = issues.takeIf {
        ProfileFieldIssue.FULL_NAME_REQUIRED in it
    }?.let {
        tr(
            "\u0627\u0644\u0627\u0633\u0645 \u0627\u0644\u0643\u0627\u0645\u0644 \u0645\u0637\u0644\u0648\u0628.",
            "Le nom complet est obligatoire."
        )
    } ?: issues.takeIf {
        ProfileFieldIssue.FULL_NAME_TOO_SHORT in it
    }?.let {
        tr(
            "\u0623\u062f\u062e\u0644 \u062d\u0631\u0641\u064a\u0646 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644.",
            "Saisissez au moins 2 caractères."
        )
    }
    // take(80) caps the name, so longer pasted text is cut rather than rejected.
    OutlinedTextField(
        value = fullName.value,
        onValueChange = { fullName.value = it.take(80) },
        modifier = Modifier
            .fillMaxWidth()
            .keepProfileFieldVisible()
            .testTag("profile_full_name_input"),
        label = { Text(tr("\u0627\u0644\u0627\u0633\u0645 \u0627\u0644\u0643\u0627\u0645\u0644", "Nom complet")) },
        leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
        singleLine = true,
        isError = showErrors.value && fullNameIssue != null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
        colors = readableProfileFieldColors(),
        supportingText = {
            Text(
                if (showErrors.value && fullNameIssue != null) {
                    // Reached only after a save was tried and an issue exists. Before that
                    // the neutral hint shows even when the name is empty.
                    fullNameIssue
                } else {
                    tr(
                        "\u0645\u0637\u0644\u0648\u0628 \u00b7 \u062d\u0631\u0641\u0627\u0646 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644",
                        "Obligatoire · 2 caractères minimum"
                    )
                }
            )
        }
    )
    Spacer(Modifier.height(10.dp))
    // Unlike the name field, the phone error follows phoneValid directly and shows without waiting
    // for a save attempt.
    OutlinedTextField(
        value = phone.value,
        onValueChange = { value ->
            // Keep only digits, '+' and spaces, at most 16 characters.
            val sanitized = value.filter {
                // Filtering happens before take(16). For example, typing "05-55 12" keeps "0555
                // 12": letters and dashes are dropped silently rather than refused.
                it.isDigit() || it == '+' || it == ' '
            }.take(16)
            phone.value = sanitized
        },
        modifier = Modifier
            .fillMaxWidth()
            .keepProfileFieldVisible()
            .testTag("profile_phone_input"),
        label = { Text(tr("\u0631\u0642\u0645 \u0627\u0644\u0647\u0627\u062a\u0641", "Téléphone")) },
        singleLine = true,
        isError = !phoneValid,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Next
        ),
        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
        colors = readableProfileFieldColors(),
        supportingText = {
            Text(
                if (!phoneValid) {
                    tr(
                        "\u0623\u062f\u062e\u0644 \u0631\u0642\u0645 \u0647\u0627\u062a\u0641 \u0635\u0627\u0644\u062d\u0627\u064b.",
                        "Saisissez un numéro valide."
                    )
                } else {
                    tr("\u0627\u062e\u062a\u064a\u0627\u0631\u064a", "Facultatif")
                }
            )
        }
    )
    Spacer(Modifier.height(10.dp))
    // Free text of up to 200 characters on two or three lines. It is not passed to
    // profileFieldIssues, so it has no error state.
    OutlinedTextField(
        value = address.value,
        onValueChange = { address.value = it.take(200) },
        modifier = Modifier
            .fillMaxWidth()
            .keepProfileFieldVisible()
            .testTag("profile_address_input"),
        label = { Text(tr("\u0627\u0644\u0639\u0646\u0648\u0627\u0646", "Adresse")) },
        supportingText = { Text(tr("\u0627\u062e\u062a\u064a\u0627\u0631\u064a", "Facultatif")) },
        singleLine = false,
        minLines = 2,
        maxLines = 3,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
        colors = readableProfileFieldColors()
    )
}

// The academic information item: the education level dropdown and the lycee and university name fields.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AcademicInfoItem(
    educationLevelState: MutableState<String>,
    lyceeNameState: MutableState<String>,
    universityNameState: MutableState<String>,
    expandedState: MutableState<Boolean>,
    localFocusManager: FocusManager
) {
    Text(
        text = tr("المعلومات الدراسية", "Informations académiques"),
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
    )
    Spacer(Modifier.height(8.dp))

    // The anchor field is read-only, so the stored level key changes only through the menu items
    // and selectEducationLevel.
    ExposedDropdownMenuBox(
        expanded = isDropdownExpanded(expandedState),
        onExpandedChange = { setDropdownExpanded(expandedState, !isDropdownExpanded(expandedState)) }
    ) {
        // Translates the stored key into a label. "" and any unknown key show the choose-a-level
        // prompt, while the menu's "" entry carries its own not-specified label.
        OutlinedTextField(
            value = when (educationLevelOf(educationLevelState)) {
                "below_lycee" -> tr("أقل من الثانوي", "Avant le lycée")
                "lycee" -> tr("الثانوي", "Lycée")
                "university" -> tr("الجامعة", "Université")
                else -> tr("اختر المستوى الدراسي", "Choisir le niveau d’études")
            },
            onValueChange = {},
            readOnly = true,
            label = { Text(tr("المستوى الدراسي", "Niveau d’études")) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isDropdownExpanded(expandedState)) },
            colors = readableProfileFieldColors(),
            supportingText = {
                Text(
                    tr(
                        "حدّد مستواك الدراسي الحالي. إذا اخترت الثانوي أو الجامعة سيظهر حقل لإدخال اسم المؤسسة.",
                        "Sélectionnez votre niveau actuel. Si vous choisissez lycée ou université, un champ dédié apparaîtra."
                    )
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor()
                .testTag("education_level_selector")
        )
        ExposedDropdownMenu(
            expanded = isDropdownExpanded(expandedState),
            onDismissRequest = { setDropdownExpanded(expandedState, false) }
        ) {
            // Each pair maps a stored key to its shown label. The keys "lycee" and "university"
            // must match the checks below, in selectEducationLevel and in onSaveAction exactly.
            listOf(
                "" to tr("غير محدد", "Non renseigné"),
                "below_lycee" to tr("أقل من الثانوي", "Avant le lycée"),
                "lycee" to tr("الثانوي", "Lycée"),
                "university" to tr("الجامعة", "Université")
            ).forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        selectEducationLevel(value, educationLevelState, lyceeNameState, universityNameState, expandedState)
                    }
                )
            }
        }
    }

    // The lycée field exists only while the level is "lycee". selectEducationLevel clears its text
    // when another level is picked.
    if (educationLevelOf(educationLevelState) == "lycee") {
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = lyceeNameOf(lyceeNameState),
            onValueChange = { setLyceeName(lyceeNameState, it.take(160)) },
            label = { Text(tr("اسم الثانوية", "Nom du lycée")) },
            supportingText = {
                Text(
                    tr(
                        "أدخل الاسم الكامل للثانوية التي تدرس فيها حالياً.",
                        "Saisissez le nom complet du lycée dans lequel vous étudiez actuellement."
                    )
                )
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { localFocusManager.clearFocus() }),
            colors = readableProfileFieldColors(),
            modifier = Modifier
                .fillMaxWidth()
                .keepProfileFieldVisible()
                .testTag("lycee_name_input")
        )
    }

    // Same pattern for the university name: capped at 160 characters and shown only for
    // "university".
    if (educationLevelOf(educationLevelState) == "university") {
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = universityNameOf(universityNameState),
            onValueChange = { setUniversityName(universityNameState, it.take(160)) },
            label = { Text(tr("اسم الجامعة", "Nom de l’université")) },
            supportingText = {
                Text(
                    tr(
                        "أدخل الجامعة التي تدرس فيها حالياً لأغراض المساعدة الدراسية.",
                        "Saisissez l’université que vous fréquentez actuellement pour l’aide académique."
                    )
                )
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { localFocusManager.clearFocus() }),
            colors = readableProfileFieldColors(),
            modifier = Modifier
                .fillMaxWidth()
                .keepProfileFieldVisible()
                .testTag("university_name_input")
        )
    }
}

/**
 * Applies a menu choice. It stores the level key, clears any institution name that does not belong
 * to that level, and closes the menu. Choosing "university" clears the lycée name and keeps the
 * university name; choosing "" or "below_lycee" clears both.
 */
private fun selectEducationLevel(
    level: String,
    educationLevel: MutableState<String>,
    lyceeName: MutableState<String>,
    universityName: MutableState<String>,
    educationMenuExpanded: MutableState<Boolean>
) {
    setEducationLevel(educationLevel, level)

    // Any level other than "lycee" clears the lycée name, so a name entered earlier is not kept
    // after the level changes. The key must match the stored level string exactly.
    if (level != "lycee") {
        setLyceeName(lyceeName, "")
    }

    // The same rule applies to the university name, which stays set only while the level is
    // "university".
    if (level != "university") {
        setUniversityName(universityName, "")
    }

    // The menu closes last, after the state it shows is final.
    setEducationMenuExpanded(educationMenuExpanded, false)
}

/**
 * Anchor field and menu for the birth wilaya, drawn inside the ExposedDropdownMenuBox from
 * ProfileSetupContent. It reads the birth-wilaya state and GROWN_UP_WILAYA_REQUIRED.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.BirthWilayaMenu(
    issues: Set<ProfileFieldIssue>,
    wilaya: MutableState<String>,
    showErrors: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>
) {

    // The stored value is the full list entry and only the shown text is localized. An empty value
    // shows as "", which lets the placeholder appear.
    val wilayaLabel = localizedWilayaLabel(grownUpWilaya(wilaya))

    // The error state appears only once a save was tried, so an empty field is not marked red
    // on first display.
    val wilayaIsError =
        isShowingErrors(showErrors) &&
                ProfileFieldIssue.GROWN_UP_WILAYA_REQUIRED in issues

    val wilayaFieldColors = readableProfileFieldColors()

    // menuAnchor ties this read-only field to the surrounding ExposedDropdownMenuBox, so taps on
    // it go to the box's onExpandedChange.
    OutlinedTextField(
        value = wilayaLabel,
        onValueChange = {},
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor()
            .testTag("grown_up_wilaya_selector"),
        readOnly = true,
        label = { Text(stringResource(R.string.wilaya_grown_label_required)) },
        placeholder = { Text(stringResource(R.string.wilaya_grown_placeholder)) },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = isGrownUpMenuExpanded(menuExpanded)
            )
        },
        supportingText = {
            Text(
                if (
                    isShowingErrors(showErrors) &&
                    ProfileFieldIssue.GROWN_UP_WILAYA_REQUIRED in issues
                ) {
                    tr(
                        "\u0648\u0644\u0627\u064a\u0629 \u0627\u0644\u0645\u064a\u0644\u0627\u062f \u0645\u0637\u0644\u0648\u0628\u0629.",
                        "La wilaya de naissance est obligatoire."
                    )
                } else {
                    tr("\u0645\u0637\u0644\u0648\u0628", "Obligatoire")
                }
            )
        },
        isError = wilayaIsError,
        colors = wilayaFieldColors
    )

    ExposedDropdownMenu(
        expanded = isGrownUpMenuExpanded(menuExpanded),
        onDismissRequest = {
            setGrownUpMenuExpanded(menuExpanded, false)
        }
    ) {

        // Each item stores the raw list string, not its label, and then closes the menu.
        WILAYAS_LIST.forEach { selectedWilaya ->
            DropdownMenuItem(
                text = {
                    Text(localizedWilayaLabel(selectedWilaya))
                },
                onClick = {
                    setGrownUpWilaya(wilaya, selectedWilaya)
                    setGrownUpMenuExpanded(menuExpanded, false)
                }
            )
        }
    }
}

/**
 * Mirrors BirthWilayaMenu for the residence wilaya. It checks CURRENT_WILAYA_REQUIRED and hands
 * the supporting text and the selection to helpers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.ResidenceWilayaMenu(
    issues: Set<ProfileFieldIssue>,
    wilaya: MutableState<String>,
    showErrors: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>
) {

    val wilayaLabel = localizedWilayaLabel(currentWilaya(wilaya))

    val wilayaIsError =
        isShowingErrors(showErrors) &&
                ProfileFieldIssue.CURRENT_WILAYA_REQUIRED in issues

    val wilayaFieldColors = readableProfileFieldColors()

    OutlinedTextField(
        value = wilayaLabel,
        onValueChange = {},
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor()
            .testTag("current_wilaya_selector"),
        readOnly = true,
        label = { Text(stringResource(R.string.wilaya_current_label_required)) },
        placeholder = { Text(stringResource(R.string.wilaya_current_placeholder)) },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = isCurrentMenuExpanded(menuExpanded)
            )
        },
        supportingText = {
            CurrentWilayaSupportingText(
                issues,
                showErrors
            )
        },
        isError = wilayaIsError,
        colors = wilayaFieldColors
    )

    ExposedDropdownMenu(
        expanded = isCurrentMenuExpanded(menuExpanded),
        onDismissRequest = {
            setCurrentMenuExpanded(menuExpanded, false)
        }
    ) {

        WILAYAS_LIST.forEach { selectedWilaya ->
            DropdownMenuItem(
                text = {
                    Text(localizedWilayaLabel(selectedWilaya))
                },
                onClick = {
                    selectCurrentWilaya(
                        selectedWilaya,
                        wilaya,
                        menuExpanded
                    )
                }
            )
        }
    }
}

@Composable
private fun CurrentWilayaSupportingText(issues: Set<ProfileFieldIssue>, showErrors: MutableState<Boolean>) {
    // The specific message appears only after a save attempt while the issue is present; otherwise
    // the generic required hint shows.
    val msg = if (isShowingErrors(showErrors) && issues.contains(ProfileFieldIssue.CURRENT_WILAYA_REQUIRED))
        tr("ولاية الإقامة الحالية مطلوبة.", "La wilaya de résidence est obligatoire.")
    else tr("مطلوب", "Obligatoire"); Text(msg)
}

/**
 * The dropdown is closed only after the wilaya is stored.
 */
private fun selectCurrentWilaya(wilaya: String, currentWilaya: MutableState<String>, menuExpanded: MutableState<Boolean>) {
    setCurrentWilaya(currentWilaya, wilaya)
    setDropdownExpanded(menuExpanded, false)
}

/**
 * Birth-year input with live feedback. Once the year is in range it shows the age and bucket
 * computed in ProfileSetupScreen. As soon as four digits give an age outside 18..100 it shows a
 * range error.
 */
@Composable
private fun BirthYearSection(
    issues: Set<ProfileFieldIssue>,
    ageInRange: Boolean,
    focusManager: FocusManager,
    showErrors: MutableState<Boolean>,
    birthYear: MutableState<String>,
    age: Int?,
    ageRange: String,
) {
    // Either birth-year issue counts for the error shown after a save; the when below tells them
    // apart only for BIRTH_YEAR_REQUIRED.
    val hasBirthYearIssue = issues.contains(ProfileFieldIssue.BIRTH_YEAR_REQUIRED) || issues.contains(ProfileFieldIssue.BIRTH_YEAR_INVALID)
    // A complete 4-digit year is flagged as soon as the resulting age is outside the accepted range
    val isError = isShowingErrors(showErrors) && hasBirthYearIssue
            || (birthYearText(birthYear).length == 4 && !ageInRange)
    Text(
        tr("سنة الميلاد", "Année de naissance"),
        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
    )
    // Typed input can add only digits, up to four of them, so letters never reach toIntOrNull in
    // ProfileSetupScreen.
    OutlinedTextField(
        value = birthYearText(birthYear),
        onValueChange = { setBirthYear(birthYear, it.filter(Char::isDigit).take(4)) },
        label = { Text(tr("سنة الميلاد", "Année de naissance")) },
        placeholder = { Text("YYYY") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        supportingText = {
            Text(
                when {
                    // Order matters here. A missing year after a save gets its own message, and
                    // every other error, including BIRTH_YEAR_INVALID after a save, shows the
                    // 18-to-100 range text. For example, a four-digit year giving age 17 is an
                    // error before any save and shows the range text. A year giving age 30 shows
                    // 30 and "25-34", and "19" shows the four-digit hint.
                    isShowingErrors(showErrors) && issues.contains(ProfileFieldIssue.BIRTH_YEAR_REQUIRED) -> tr(
                        "سنة الميلاد مطلوبة.",
                        "L’année de naissance est obligatoire."
                    )

                    isError -> tr(
                        "يجب أن يكون العمر بين 18 و100 سنة.",
                        "L’âge doit être compris entre 18 et 100 ans."
                    )

                    // Reached only without an error, so $age and $ageRange describe an accepted year.
                    ageInRange -> tr(
                        "العمر المحسوب: $age سنة · الفئة: $ageRange",
                        "Âge calculé : $age ans · tranche : $ageRange"
                    )

                    else -> tr("مطلوب · 4 أرقام", "Obligatoire · 4 chiffres")
                }
            )
        },
        isError = isError,
        modifier = Modifier.fillMaxWidth().keepProfileFieldVisible().testTag("birth_year_input"),
        colors = readableProfileFieldColors()
    )
}

/**
 * Frames the summary card. It switches to the error colour only after a save attempt while issues
 * remain; otherwise it uses the primary colour, including once every issue is resolved.
 */
@Composable
private fun ProfileRequirementsSummary(
    issues: Set<ProfileFieldIssue>,
    showDetails: Boolean
) {
    val showError = showDetails && issues.isNotEmpty()
    val contentColor = if (showError) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.primary
    }
    // Container and border are tints of the content colour, at 8% and 35% alpha, so one colour
    // switch recolours the whole card.
    val containerColor = contentColor.copy(alpha = 0.08f)
    val border = BorderStroke(1.dp, contentColor.copy(alpha = 0.35f))
    val shape = RoundedCornerShape(14.dp)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("profile_requirements_summary"),
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        border = border
    ) {
        ProfileRequirementsSummaryContent(
            issues = issues,
            showErrors = showError
        )
    }
}

/**
 * Gender chips in a column, followed by a requirement line. Each option is compared to the
 * selected value by equality, which is why ProfileSetupScreen normalises the saved gender first.
 */
@Composable
private fun LazyItemScope.genderSelectionItem(
    genderOptions: List<String>,
    issues: Set<ProfileFieldIssue>,
    submitAttempted: () -> Boolean,
    selectedGender: () -> String,
    onGenderSelected: (String) -> Unit
) {
    Text(
        text = tr("الجنس *", "Sexe *"),
        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        genderOptions.forEach { value ->
            FilterChip(
                selected = selectedGender() == value,
                onClick = { onGenderSelected(value) },
                label = {
                    // Options are stored in Arabic; the label is localized from the stored value.
                    Text(
                        if (value.contains("أنثى")) {
                            // Any option without that Arabic word gets the Homme label, so an
                            // added option would need its own branch.
                            tr("أنثى", "Femme")
                        } else {
                            tr("ذكر", "Homme")
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Text and colour use the same condition, so the line turns red with the specific message
        // only after a save attempt while GENDER_REQUIRED is present.
        Text(
            text = if (submitAttempted() && issues.contains(ProfileFieldIssue.GENDER_REQUIRED)) {
                tr(
                    "اختر الجنس لإكمال الملف.",
                    "Sélectionnez le sexe pour compléter le profil."
                )
            } else {
                tr("مطلوب", "Obligatoire")
            },
            modifier = Modifier.testTag("profile_gender_requirement"),
            color = if (submitAttempted() && issues.contains(ProfileFieldIssue.GENDER_REQUIRED)) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A headline and, after a failed save, one bullet per issue.
 */
@Composable
private fun ProfileRequirementsSummaryContent(
    issues: Set<ProfileFieldIssue>,
    showErrors: Boolean
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = when {
                // Branch order: an empty set wins even after a save attempt. showErrors arrives
                // already combined with issues.isNotEmpty(), so the second branch means a failed
                // save. Otherwise the count is shown; for example, three open issues before any
                // save give "(3 restants)".
                issues.isEmpty() -> tr(
                    ar = "تم إكمال جميع المعلومات المطلوبة.",
                    fr = "Toutes les informations obligatoires sont complètes."
                )

                showErrors -> tr(
                    ar = "أكمل أو صحح المعلومات التالية:",
                    fr = "Complétez ou corrigez les informations suivantes :"
                )

                else -> tr(
                    ar = "الحقول التي تحمل علامة * مطلوبة (${issues.size} متبقية).",
                    fr = "Les champs marqués * sont obligatoires (${issues.size} restants)."
                )
            },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
        if (showErrors) {
            // Bullets follow the iteration order of the issue set, with each text taken from
            // profileIssueMessage.
            issues.forEach { issue ->
                Text(
                    text = "• ${profileIssueMessage(issue)}",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Short bilingual message per issue for the summary bullets. The when has no else branch, so it
 * compiles only while these eight cases cover every ProfileFieldIssue; a new value needs a message
 * here.
 */
@Composable
private fun profileIssueMessage(issue: ProfileFieldIssue): String =
    when (issue) {
        ProfileFieldIssue.FULL_NAME_REQUIRED -> tr(
            ar = "الاسم الكامل مفقود",
            fr = "Nom complet manquant"
        )

        ProfileFieldIssue.FULL_NAME_TOO_SHORT -> tr(
            ar = "الاسم الكامل قصير جداً",
            fr = "Nom complet trop court"
        )

        ProfileFieldIssue.PHONE_INVALID -> tr(
            ar = "رقم الهاتف غير صالح",
            fr = "Numéro de téléphone invalide"
        )

        ProfileFieldIssue.GROWN_UP_WILAYA_REQUIRED -> tr(
            ar = "ولاية الميلاد مفقودة",
            fr = "Wilaya de naissance manquante"
        )

        ProfileFieldIssue.CURRENT_WILAYA_REQUIRED -> tr(
            ar = "ولاية الإقامة مفقودة",
            fr = "Wilaya de résidence manquante"
        )

        ProfileFieldIssue.BIRTH_YEAR_REQUIRED -> tr(
            ar = "سنة الميلاد مفقودة",
            fr = "Année de naissance manquante"
        )

        ProfileFieldIssue.BIRTH_YEAR_INVALID -> tr(
            ar = "سنة الميلاد غير صالحة",
            fr = "Année de naissance invalide"
        )

        ProfileFieldIssue.GENDER_REQUIRED -> tr(
            ar = "الجنس غير محدد",
            fr = "Sexe non renseigné"
        )
    }

/**
 * Outlined text field colours with onSurface text, surface containers and a primary cursor.
 */
@Composable
private fun readableProfileFieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = MaterialTheme.colorScheme.onSurface,
        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor = MaterialTheme.colorScheme.surface,
        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
        errorContainerColor = MaterialTheme.colorScheme.surface,
        cursorColor = MaterialTheme.colorScheme.primary
    )

/**
 * Brings the field into view whenever it gains focus.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Modifier.keepProfileFieldVisible(): Modifier {
    // Each call site remembers its own requester, so every field that uses this modifier brings
    // itself into view on its own.
    val bringIntoView = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    return this
        .bringIntoViewRequester(bringIntoView)
        .onFocusChanged { focusState ->
            if (focusState.isFocused) {
                // bringIntoView suspends, so it is launched in the field's composition scope. The
                // enclosing scrollable container, such as the LazyColumn, performs the scroll.
                scope.launch {
                    bringIntoView.bringIntoView()
                }
            }
        }
}
