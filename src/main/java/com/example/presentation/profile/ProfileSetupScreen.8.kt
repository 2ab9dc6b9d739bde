package com.example.presentation.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.example.core.utils.tr

@Composable
private fun wilayaErrorText(issues: Set<ProfileFieldIssue>, state: MutableState<Boolean>) {
    // Before errors are shown, the neutral hint appears even if the wilaya is missing.
    val msg = if (isShowingErrors(state) && issues.contains(ProfileFieldIssue.CURRENT_WILAYA_REQUIRED))
        tr("ولاية الإقامة الحالية مطلوبة.", "La wilaya de résidence est obligatoire.")
    else tr("مطلوب", "Obligatoire"); Text(msg)
}

/**
 * The dropdown is closed only after the category is stored.
 */
private fun selectCategory(s: String, state: MutableState<String>, state1: MutableState<Boolean>) {
    setSelectedCategory(state, s)
    setDropdownExpanded(state1, false)
}

@Composable
private fun birthYearItem(
    issues: Set<ProfileFieldIssue>,
    ageInRange: Boolean,
    focusManager: FocusManager,
    state: MutableState<Boolean>,
    state1: MutableState<String>,
    age: Int?,
    s: String,
    itemScope: LazyItemScope,
) {
    val hasBirthYearIssue = issues.contains(ProfileFieldIssue.BIRTH_YEAR_REQUIRED) || issues.contains(ProfileFieldIssue.BIRTH_YEAR_INVALID)
    // A complete 4-digit year is flagged as soon as the resulting age is outside the accepted range
    val isError = isShowingErrors(state) && hasBirthYearIssue
            || (birthYearText(state1).length == 4 && !ageInRange)
    Text(
        tr("سنة الميلاد", "Année de naissance"),
        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
    )
    OutlinedTextField(
        value = birthYearText(state1),
        onValueChange = { setBirthYear(state1, it.filter(Char::isDigit).take(4)) },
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
                    // The required message must come before the isError branch, because isError is
                    // also true when BIRTH_YEAR_REQUIRED is shown.
                    isShowingErrors(state) && issues.contains(ProfileFieldIssue.BIRTH_YEAR_REQUIRED) -> tr(
                        "سنة الميلاد مطلوبة.",
                        "L’année de naissance est obligatoire."
                    )

                    // This branch covers BIRTH_YEAR_INVALID as well as a live out-of-range age,
                    // and both get the age-range message.
                    isError -> tr(
                        "يجب أن يكون العمر بين 18 و100 سنة.",
                        "L’âge doit être compris entre 18 et 100 ans."
                    )

                    // Reached only without an error, so $age and $s describe an accepted year.
                    ageInRange -> tr(
                        "العمر المحسوب: $age سنة · الفئة: $s",
                        "Âge calculé : $age ans · tranche : $s"
                    )

                    else -> tr("مطلوب · 4 أرقام", "Obligatoire · 4 chiffres")
                }
            )
        },
        isError = isError,
        modifier = keepProfileFieldVisible(Modifier.fillMaxWidth()).testTag("birth_year_input"),
        colors = readableProfileFieldColors()
    )
}
