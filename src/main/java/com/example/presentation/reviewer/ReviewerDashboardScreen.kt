/*
 * Lists recordings for review, one card each, in the order the caller gives. Accept and Reject
 * build a Review from the card's submission id and pass it up. The screen keeps no state and never
 * removes a card itself, so a card stays on screen until the caller supplies a list without it.
 * Until then, every tap sends another Review for the same id.
 */
package com.example.presentation.reviewer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr
import com.example.domain.model.RecordingSubmission
import com.example.domain.model.Review
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperSurface
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

/**
 * The recordings waiting for this reviewer (task, duration, contributor), each with accept and
 * reject buttons that pass a [Review] to [onReviewAction].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewerDashboardScreen(
    submissions: List<RecordingSubmission>,
    onReviewAction: (Review) -> Unit,
) {
    Scaffold(
        topBar = { TopAppBar(title = { Text(tr("المراجعة", "Révision"), fontWeight = FontWeight.Bold) }) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The empty notice is added as an item inside the same LazyColumn rather than
            // replacing it. When the list is empty, the items call below adds nothing.
            if (submissions.isEmpty()) {
                item { Text(tr("لا توجد تسجيلات للمراجعة.", "Aucun enregistrement à réviser."), color = TextMuted) }
            }
            // Keys must be unique, and duplicate ids make LazyColumn throw. No sorting is applied.
            items(submissions, key = { it.id }) { submission ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("review_card_${submission.id}"),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = PaperSurface),
                    border = BorderStroke(1.dp, PaperBorder)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // The value is put into both strings before tr picks one, so both
                        // languages show the same id.
                        Text(tr("المهمة: ${submission.taskId}", "Tâche : ${submission.taskId}"), color = TextPrimary, fontWeight = FontWeight.Bold)
                        Text(tr("المدة: ${submission.durationSec} ث", "Durée : ${submission.durationSec} s"), color = TextMuted)
                        Text(tr("المساهم: ${submission.contributorId}", "Contributeur : ${submission.contributorId}"), color = TextMuted)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each onClick captures its own card's submission, so a tap reports
                            // only that card's id.
                            Button(
                                onClick = { onReviewAction(Review(submissionId = submission.id, accepted = true)) },
                                modifier = Modifier.testTag("review_accept_${submission.id}")
                            ) { Text(tr("قبول", "Accepter")) }
                            // The outlined style marks the reject button apart from accept, but
                            // the two calls differ only in the accepted flag.
                            OutlinedButton(
                                onClick = { onReviewAction(Review(submissionId = submission.id, accepted = false)) },
                                modifier = Modifier.testTag("review_reject_${submission.id}")
                            ) { Text(tr("رفض", "Refuser")) }
                        }
                    }
                }
            }
        }
    }
}
