package com.example.presentation.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.example.R
import com.example.core.utils.tr

// Education-level selection handler and the wilaya dropdown fields for the
// grown-up and current wilaya selectors of the profile setup screen.

private fun onEducationLevelSelected(
    level: String,
    educationLevel: MutableState<String>,
    lyceeBranch: MutableState<String>,
    universityDegree: MutableState<String>,
    educationMenuExpanded: MutableState<Boolean>
) {
    setEducationLevel(educationLevel, level)

    // Any level other than "lycee" clears the lycée branch, so a branch picked earlier is not kept
    // after the level changes. The key must match the stored level string exactly.
    if (level != "lycee") {
        setLyceeBranch(lyceeBranch, "")
    }

    // The same rule applies to the university degree, which stays set only while the level is
    // "university".
    if (level != "university") {
        setUniversityDegree(universityDegree, "")
    }

    // The menu closes after every pick, even when the same level is chosen again.
    setEducationMenuExpanded(educationMenuExpanded, false)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.GrownUpWilayaField(
    issues: Set<ProfileFieldIssue>,
    wilaya: MutableState<String>,
    wilayaTouched: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>
) {

    val wilayaLabel = localizedWilayaLabel(grownUpWilaya(wilaya))

    // The error state appears only once the field is touched, so an empty field is not marked red
    // on first display.
    val wilayaIsError =
        isWilayaTouched(wilayaTouched) &&
                ProfileFieldIssue.GROWN_UP_WILAYA_REQUIRED in issues

    val wilayaFieldColors = readableProfileFieldColors()

    // The field is read-only and ignores typed input, so its value changes only through the menu
    // items below.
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
                    isWilayaTouched(wilayaTouched) &&
                    ProfileFieldIssue.GROWN_UP_WILAYA_REQUIRED in issues
                ) {
                    // This branch uses the same condition as wilayaIsError, so the message and the
                    // error colour change together. Keep the two conditions in step.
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

    // Dismissing the menu only collapses it and leaves the chosen wilaya unchanged.
    ExposedDropdownMenu(
        expanded = isGrownUpMenuExpanded(menuExpanded),
        onDismissRequest = {
            setGrownUpMenuExpanded(menuExpanded, false)
        }
    ) {

        // The stored value is the raw list entry, and the field and the items show its localized
        // label.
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.CurrentWilayaField(
    issues: Set<ProfileFieldIssue>,
    wilaya: MutableState<String>,
    wilayaTouched: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>
) {

    val wilayaLabel = localizedWilayaLabel(currentWilaya(wilaya))

    val wilayaIsError =
        isWilayaTouched(wilayaTouched) &&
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
                wilayaTouched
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

        // Selection goes through selectCurrentWilaya, not the two separate setters the grown-up
        // field uses.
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
