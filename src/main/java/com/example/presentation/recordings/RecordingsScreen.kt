/*
 * Shows a user's recording submissions as a list of cards, or a centred notice when the list is
 * empty. Each card asks statusLabel for a text and colour pair and draws a tinted badge from it.
 * Beside the badge it shows the duration, then the creation time as a formatted date, then the
 * rejection reason when one is present. The screen holds no state except the list's scroll
 * position. Test tags on the screen and on each card, built from the submission id, let UI tests
 * find them.
 */
package com.example.presentation.recordings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.utils.tr
import com.example.domain.model.RecordingSubmission
import com.example.domain.model.SubmissionStatus
import com.example.ui.components.tadwinVerticalScrollbar
import com.example.ui.theme.MonoNumber
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperSurface
import com.example.ui.theme.StatusInfo
import com.example.ui.theme.StatusPending
import com.example.ui.theme.StatusSuccess
import com.example.ui.theme.TextMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The user's submissions, newest first, each with its status, duration and date. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingsScreen(submissions: List<RecordingSubmission>) {
    // The same state object goes to the LazyColumn and to tadwinVerticalScrollbar, so the
    // scrollbar reads the list's actual scroll position.
    val listState = rememberLazyListState()
    Scaffold(
        modifier = Modifier.testTag("recordings_screen"),
        topBar = { TopAppBar(title = { Text(tr("تسجيلاتي", "Mes enregistrements"), fontWeight = FontWeight.Bold) }) },
    ) { padding ->
        if (submissions.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(tr("لا توجد تسجيلات بعد.", "Aucun enregistrement pour l’instant."), color = TextMuted)
            }
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(padding).tadwinVerticalScrollbar(listState),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The list is sorted on every composition, so the caller's order is ignored; for
                // example, createdAt 2000 is shown before 1000. The sort is stable, so equal
                // timestamps keep their input order. Keys must be unique, and a duplicate id makes
                // LazyColumn throw. Keying by id keeps each card tied to its item when the order
                // changes.
                items(submissions.sortedByDescending { it.createdAt }, key = { it.id }) { SubmissionCard(it) }
            }
        }
    }
}

@Composable
private fun SubmissionCard(submission: RecordingSubmission) {
    // Destructures the Pair from statusLabel, so the badge text, border and fill all come from one
    // when branch.
    val (label, color) = statusLabel(submission.status)
    Card(
        modifier = Modifier.fillMaxWidth().testTag("submission_${submission.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = PaperSurface),
        border = BorderStroke(1.dp, PaperBorder),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fill is the status colour at 12% alpha, and the border and text use it at
                // full strength, so one colour gives a light badge with a strong outline.
                Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = 0.12f), border = BorderStroke(1.dp, color)) {
                    Text(label, Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = color, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
                // The raw seconds value gets an "s" suffix, so 42 is shown as "42s". Nothing
                // converts it to minutes.
                Text("${submission.durationSec}s", style = MonoNumber, color = TextMuted)
            }
            // Date(Long) reads createdAt as epoch milliseconds, and the formatter uses the
            // device's default time zone. Locale.ROOT keeps the digits ASCII whatever the app
            // language. A new formatter is made on each call, so no instance is shared.
            Text(
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(submission.createdAt)),
                modifier = Modifier.padding(top = 8.dp),
                style = MonoNumber.copy(fontSize = 12.sp),
                color = TextMuted,
            )
            // A null, empty or whitespace-only reason draws nothing, so no empty red line appears.
            submission.rejectionReason?.takeIf { it.isNotBlank() }?.let {
                Text(it, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
private fun statusLabel(status: SubmissionStatus): Pair<String, Color> = when (status) {
    SubmissionStatus.UPLOADING -> tr("قيد الرفع", "Envoi en cours") to StatusInfo
    // Two statuses share one label and colour, so users cannot tell them apart.
    SubmissionStatus.UNDER_REVIEW, SubmissionStatus.NEEDS_ADMIN_REVIEW -> tr("قيد المراجعة", "En révision") to StatusPending
    SubmissionStatus.ACCEPTED -> tr("مقبول", "Accepté") to StatusSuccess
    SubmissionStatus.REJECTED -> tr("مرفوض", "Refusé") to MaterialTheme.colorScheme.error
    SubmissionStatus.CANCELLED -> tr("ملغى", "Annulé") to TextMuted
    // Failed uploads share the error colour with REJECTED but have their own text.
    SubmissionStatus.UPLOAD_FAILED -> tr("فشل الرفع", "Échec de l’envoi") to MaterialTheme.colorScheme.error
}
