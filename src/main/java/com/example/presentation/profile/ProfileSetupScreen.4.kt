package com.example.presentation.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import com.example.ui.components.tadwinVerticalScrollbar

// Scrollable body of the profile setup scaffold
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileSetupContent(
    padding: PaddingValues,
    horizontalPadding: Dp,
    listState: LazyListState,
    cardPadding: Dp,
    missingFields: Set<String>,
    focusManager: FocusManager,
    primaryFlag: Boolean,
    secondaryFlag: Boolean,
    presetNumber: Int?,
    presetText: String,
    languageOptions: List<String>,
    showErrors: MutableState<Boolean>,
    sectionTwoFirst: MutableState<String>,
    sectionTwoSecond: MutableState<String>,
    sectionTwoThird: MutableState<String>,
    sectionThreeFirst: MutableState<String>,
    sectionThreeSecond: MutableState<String>,
    sectionThreeThird: MutableState<String>,
    sectionThreeFourth: MutableState<String>,
    birthWilayaExpanded: MutableState<Boolean>,
    birthWilaya: MutableState<String>,
    residenceWilayaExpanded: MutableState<Boolean>,
    residenceWilaya: MutableState<String>,
    sectionSixState: MutableState<String>,
    selectedLanguages: MutableState<String>,
    frenchFrequency: MutableState<String>
) {
    // Scaffold insets apply first, then the side margin, then imePadding, so the open keyboard
    // shrinks the list instead of covering the lower fields. The scrollbar reads the same
    // listState as the list, so both agree on position. The test tag lets UI tests find and scroll
    // the list.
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
        // Every section gets the same missingFields set and showErrors state, so turning on errors
        // once marks every missing field across the form together.
        item { ProfileSectionOne(missingFields, showErrors) }
        item {
            ProfileSectionTwo(
                missingFields, focusManager, primaryFlag,
                sectionTwoFirst, showErrors, sectionTwoSecond, sectionTwoThird
            )
        }
        item {
            ProfileSectionThree(
                focusManager, sectionThreeFirst, sectionThreeSecond, sectionThreeThird, sectionThreeFourth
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
            // The expansion state is flipped on each request rather than set from the callback's
            // value. The same state is passed to the menu, so opening and closing share one
            // holder.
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
            // This uses the same toggle pattern as the birth menu, but with its own state, so only
            // one menu's flag changes per tap.
            ExposedDropdownMenuBox(
                expanded = residenceWilayaExpanded.value,
                onExpandedChange = { residenceWilayaExpanded.value = !residenceWilayaExpanded.value }
            ) {
                ResidenceWilayaMenu(missingFields, residenceWilaya, showErrors, residenceWilayaExpanded)
            }
        }
        item {
            ProfileSectionSix(
                missingFields, secondaryFlag, focusManager, showErrors, sectionSixState, presetNumber, presetText
            )
        }
        item { LanguagesSection(languageOptions, missingFields, selectedLanguages, showErrors) }
        item {
            Text(
                text = tr(
                    "\u0645\u062f\u0649 \u0627\u0633\u062a\u0639\u0645\u0627\u0644 \u0627\u0644\u0643\u0644\u0645\u0627\u062a \u0627\u0644\u0641\u0631\u0646\u0633\u064a\u0629 \u0623\u062b\u0646\u0627\u0621 \u0627\u0644\u062d\u062f\u064a\u062b:",
                    "Fr\u00e9quence d\u2019utilisation de mots fran\u00e7ais :"
                ),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            Column {
                // The stored value is the raw option string, not the label on screen. Selection is
                // exact string equality, so a saved value must match one of these strings. An
                // empty or unknown value leaves every button unselected.
                listOf(
                    "\u0623\u0628\u062f\u0627\u064b (Jamais)",
                    "\u0646\u0627\u062f\u0631\u0627\u064b (Rarement)",
                    "\u0623\u062d\u064a\u0627\u0646\u0627\u064b (Parfois)",
                    "\u0628\u0643\u062b\u0631\u0629 (Fr\u00e9quemment)"
                ).forEach { option ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = frenchFrequency.value == option,
                            onClick = { frenchFrequency.value = option }
                        )
                        // Only the text on screen is localized. The stored frequency stays the
                        // untranslated option.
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
 * This is marked composable, so it can only be called during composition, as it is from the radio
 * rows.
 */
@Composable
fun localizedFrequencyLabel(label: String): String {
    // Any label not listed is returned unchanged, so the caller always gets text to show.
    return when (label) {
        "أبدا" -> tr("أبدا (Jamais)", "Jamais")
        "نادرا" -> tr("نادرا (Rarement)", "Rarement")
        "أحيانا" -> tr("أحيانا (Parfois)", "Parfois")
        "بكثرة" -> tr("بكثرة (Fréquemment)", "Fréquemment")
        else -> label
    }
}
