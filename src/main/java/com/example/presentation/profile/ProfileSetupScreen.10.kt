package com.example.presentation.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr
import kotlinx.coroutines.launch

// This file holds one part of the profile setup screen: the requirements summary shown
// above the form, the text for each profile field issue, the colours for readable
// profile fields and the modifier that keeps a focused field visible.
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
                // Every user-visible string goes through tr with Arabic and French text, so a new
                // message needs both.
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
        // Bullets appear only once errors are requested; before that the heading shows just the
        // remaining count, e.g. three issues give "(3 restants)".
        if (showErrors) {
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
@Composable
private fun Modifier.keepProfileFieldVisible(): Modifier {
    // remember keeps one requester across recompositions, so the instance attached below stays the
    // one asked to scroll.
    val bringIntoView = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    return this
        .bringIntoViewRequester(bringIntoView)
        .onFocusChanged { focusState ->
            if (focusState.isFocused) {
                scope.launch {
                    // bringIntoView suspends, and onFocusChanged gives no coroutine, so it is
                    // launched in a scope that is cancelled when this field leaves composition.
                    bringIntoView.bringIntoView()
                }
            }
        }
}
