package com.example.presentation.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr

/**
 * Reading miniCardVisible.value here, not inside the summary, makes this item recompose whenever
 * the flag changes.
 */
@Composable
private fun requirementsItem(issues: Set<ProfileFieldIssue>, miniCardVisible: MutableState<Boolean>) {
    ProfileRequirementsSummary(
        issues,
        miniCardVisible.value
    )
}

/**
 * This section only reads fullNameTouched and never sets it. The caller must mark the field
 * touched, or the name error never shows.
 */
@Composable
private fun personalInfoSection(
    issues: Set<ProfileFieldIssue>,
    focusManager: FocusManager,
    phoneValid: Boolean,
    fullName: MutableState<String>,
    fullNameTouched: MutableState<Boolean>,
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
    // FULL_NAME_REQUIRED wins over FULL_NAME_TOO_SHORT, so only one message shows. fullNameIssue
    // is null when neither issue is in the set.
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
    // Input is cut to 80 characters, so a longer paste is silently truncated rather than rejected.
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
        isError = fullNameTouched.value && fullNameIssue != null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
        colors = readableProfileFieldColors(),
        supportingText = {
            Text(
                if (fullNameTouched.value && fullNameIssue != null) {
                    // Reached only after the field was touched and an issue exists. Before that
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
    // The error state follows the caller's phoneValid alone, with no touched check. An invalid
    // number is flagged as soon as phoneValid turns false.
    OutlinedTextField(
        value = phone.value,
        onValueChange = { value ->
            // Keep only digits, '+' and spaces, at most 16 characters.
            val sanitized = value.filter {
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
                    // Shown whenever phoneValid is false, regardless of what the caller considers
                    // valid for an empty number.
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
    // Text is capped at 200 characters. The field shows 2 to 3 lines and scrolls past that.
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
