package com.example.presentation.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr

@Composable
private fun ProfileRequirementsSummary(
    issues: Set<ProfileFieldIssue>,
    showDetails: Boolean
) {
    // Error styling needs both details requested and at least one issue. With details on but no
    // issues, the summary stays in the primary color.
    val showError = showDetails && issues.isNotEmpty()
    val contentColor = if (showError) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.primary
    }
    // Fill and border both come from contentColor, so they switch to the error tint together.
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
        // Passes showError, not showDetails, so the content only goes into detail mode when there
        // is an issue to show.
        requirementsSummaryContent(
            issues = issues,
            showDetails = showError
        )
    }
}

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
        // Any option whose value lacks the female word gets the male label. Only two distinct
        // labels can appear.
        genderOptions.forEach { value ->
            FilterChip(
                selected = selectedGender() == value,
                onClick = { onGenderSelected(value) },
                label = {
                    // Options are stored in Arabic; the label is localized from the stored value.
                    Text(
                        if (value.contains("أنثى")) {
                            tr("أنثى", "Femme")
                        } else {
                            tr("ذكر", "Homme")
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
        // The text and color checks share one condition and must change together. Before a submit
        // attempt, only the neutral hint shows.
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
