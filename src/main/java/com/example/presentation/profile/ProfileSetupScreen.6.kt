package com.example.presentation.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.example.core.utils.tr

// This file shows part of the profile setup screen: the academic information item,
// with the education level dropdown and the lycee and university name fields.
// The members it uses that other parts declare are listed here:
//   private fun educationLevelOf(state: MutableState<String>): String
//   private fun lyceeNameOf(state: MutableState<String>): String
//   private fun universityNameOf(state: MutableState<String>): String
//   private fun isDropdownExpanded(state: MutableState<Boolean>): Boolean
//   private fun setDropdownExpanded(state: MutableState<Boolean>, value: Boolean)
//   private fun selectEducationLevel(value: String, educationLevelState: MutableState<String>, lyceeNameState: MutableState<String>, universityNameState: MutableState<String>, expandedState: MutableState<Boolean>)
//   private fun setLyceeName(state: MutableState<String>, value: String)
//   private fun setUniversityName(state: MutableState<String>, value: String)
//   @Composable private fun readableProfileFieldColors(): TextFieldColors
//   @Composable private fun Modifier.keepProfileFieldVisible(): Modifier
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AcademicInfoItem(
    educationLevelState: androidx.compose.runtime.MutableState<String>,
    lyceeNameState: androidx.compose.runtime.MutableState<String>,
    universityNameState: androidx.compose.runtime.MutableState<String>,
    expandedState: androidx.compose.runtime.MutableState<Boolean>,
    localFocusManager: FocusManager
) {
    Text(
        text = tr("المعلومات الدراسية", "Informations académiques"),
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
    )
    // Keeps a fixed 8dp gap between the section title and the level selector.
    Spacer(Modifier.height(8.dp))

    // The expanded flag is flipped from its current value, and the value passed to
    // `onExpandedChange` is ignored.
    ExposedDropdownMenuBox(
        expanded = isDropdownExpanded(expandedState),
        onExpandedChange = { setDropdownExpanded(expandedState, !isDropdownExpanded(expandedState)) }
    ) {
        // The field is read-only and ignores typed input, so the level changes only through the
        // menu items. The text shown is the label for the stored key, not the key itself.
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
        // Dismissing closes the menu and leaves the selected level as it was.
        ExposedDropdownMenu(
            expanded = isDropdownExpanded(expandedState),
            onDismissRequest = { setDropdownExpanded(expandedState, false) }
        ) {
            // The first entry stores an empty value. Any stored value other than the three keys
            // shows the prompt at the anchor rather than this label. The keys here must match the
            // ones in the anchor's `when` and in the checks below.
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

    // The level holds one value, so at most one name field is shown. Switching away removes the
    // field from composition, but this block leaves the text in its state untouched.
    if (educationLevelOf(educationLevelState) == "lycee") {
        Spacer(Modifier.height(10.dp))
        // `take(160)` cuts longer input to its first 160 characters. A 200-character paste keeps
        // 160. The Done action clears focus instead of moving to another field.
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

    if (educationLevelOf(educationLevelState) == "university") {
        Spacer(Modifier.height(10.dp))
        // Uses the same 160-character cap and Done behaviour as the lycée field. Only the state,
        // label and test tag differ.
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
