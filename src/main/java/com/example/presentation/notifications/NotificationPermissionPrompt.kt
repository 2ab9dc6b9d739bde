/*
 * Shows a two-button dialog ahead of the system permission request. The allow button calls
 * onRequest, while the later button and any outside dismissal both call onDismiss.
 */
package com.example.presentation.notifications

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.example.core.utils.tr

/** Asks once, on Home, before the system permission dialog. Dismissing counts as declining. */
@Composable
fun NotificationPermissionPrompt(onRequest: () -> Unit, onDismiss: () -> Unit) {
    // AlertDialog does not hide itself when a button is clicked; it stays on screen until the
    // caller stops composing it in response to one of the callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("تفعيل الإشعارات؟", "Activer les notifications ?"), fontWeight = FontWeight.Bold) },
        text = {
            Text(
                tr(
                    "نُعلمك بالمهام الجديدة وبحالة تسجيلاتك وهداياك وبردود الدعم.",
                    "Nous vous prévenons des nouvelles tâches, de l’état de vos enregistrements et cadeaux, et des réponses du support.",
                )
            )
        },
        confirmButton = {
            TextButton(onClick = onRequest, modifier = Modifier.testTag("notification_prompt_allow")) { Text(tr("السماح", "Autoriser")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("notification_prompt_decline")) { Text(tr("ليس الآن", "Plus tard")) }
        },
    )
}
