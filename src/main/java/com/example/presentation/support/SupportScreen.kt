/*
 * Shows a support form above the user's tickets. Subject and message are local state. Tapping send
 * sets sending, then launches a coroutine that awaits onSubmitTicket and turns the outcome into a
 * notice string. The button stays disabled while sending or while either field is blank. The
 * ticket list below is read-only, and a card is highlighted when its id equals ticketId.
 */
package com.example.presentation.support

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.AppLanguageManager
import com.example.core.utils.tr
import com.example.domain.model.SupportTicket
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperSurface
import com.example.ui.theme.StatusInfo
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * A form that sends a ticket through [onSubmitTicket] (subject, message), above the user's tickets.
 * [ticketId] is the ticket a support notification points at, drawn highlighted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportScreen(
    tickets: List<SupportTicket>,
    onSubmitTicket: suspend (String, String) -> Unit,
    ticketId: String? = null,
) {
    // This scope is tied to the screen's composition, so leaving the screen cancels a send that is
    // still running.
    val scope = rememberCoroutineScope()
    var subject by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // This is set to true in onClick before the coroutine starts, so the next recomposition
    // disables the button against repeat taps. It goes back to false only when the coroutine
    // finishes.
    var sending by remember { mutableStateOf(false) }
    // Null shows no notice. Once set, it stays until the next send replaces it.
    var notice by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = { TopAppBar(title = { Text(tr("الدعم", "Assistance"), fontWeight = FontWeight.Bold) }) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("support_subject"),
                    label = { Text(tr("الموضوع", "Objet")) },
                    singleLine = true
                )
            }
            item {
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("support_message"),
                    label = { Text(tr("الرسالة", "Message")) },
                    minLines = 3
                )
            }
            item {
                Button(
                    onClick = {
                        sending = true
                        scope.launch {
                            // The form is cleared only once the ticket is sent; a failure keeps the
                            // text for another try.
                            notice = try {
                                // The fields are trimmed before sending. The blank check on the
                                // button means neither field can be empty once trimmed.
                                onSubmitTicket(subject.trim(), message.trim())
                                subject = ""
                                message = ""
                                // The notice is stored as a plain string, so it keeps the language
                                // that was active when the send finished.
                                AppLanguageManager.tr("تم إرسال رسالتك إلى الدعم.", "Votre message a été envoyé à l’assistance.")
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so the coroutine actually ends. The
                                // notice and sending updates after it are then skipped.
                                throw e
                            } catch (e: Exception) {
                                // Any other exception becomes the failure notice and leaves both
                                // fields as typed.
                                AppLanguageManager.tr("تعذر إرسال الرسالة. حاول مجددًا.", "Impossible d’envoyer le message. Réessayez.")
                            }
                            // This runs after both success and failure, so the button comes back
                            // in either case.
                            sending = false
                        }
                    },
                    enabled = !sending && subject.isNotBlank() && message.isNotBlank(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("support_send")
                ) { Text(tr("إرسال", "Envoyer")) }
                // The notice sits in the same item as the button, so it appears directly below it.
                notice?.let { Text(it, color = TextMuted) }
            }
            item {
                Text(tr("تذاكري", "Mes tickets"), color = TextPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            // An empty ticket list adds this notice as an item; the items call below then adds
            // nothing.
            if (tickets.isEmpty()) {
                item { Text(tr("لا توجد تذاكر بعد.", "Aucun ticket pour l’instant."), color = TextMuted) }
            }
            // Keys must be unique within the LazyColumn, and a duplicate id throws. Each card is
            // highlighted only when its id equals ticketId.
            items(tickets, key = { it.id }) { ticket ->
                val highlighted = ticket.id == ticketId
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = PaperSurface),
                    border = BorderStroke(if (highlighted) 2.dp else 1.dp, if (highlighted) StatusInfo else PaperBorder)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(ticket.subject, color = TextPrimary, fontWeight = FontWeight.Bold)
                        Text(ticket.message, color = TextMuted)
                        // The raw status goes through ticketStatusLabel, and unknown values are
                        // shown as they are.
                        Text(ticketStatusLabel(ticket.status), color = StatusInfo)
                    }
                }
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive, and any other status string is returned unchanged.
 */
@Composable
private fun ticketStatusLabel(status: String): String = when (status) {
    "open" -> tr("مفتوحة", "Ouvert")
    "answered" -> tr("تم الرد", "Répondu")
    "closed" -> tr("مغلقة", "Fermé")
    else -> status
}
