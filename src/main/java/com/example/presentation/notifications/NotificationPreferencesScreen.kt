/*
 * Lays out the notification settings as a single lazy list. A header item describes the push
 * status and holds the enable and system-settings buttons; after it comes one row per
 * NotificationPreference, each with a switch. The screen keeps no state: it draws from its
 * parameters and reports taps through callbacks, so a switch only moves once the caller supplies
 * updated preferences. isBusy disables the enable button and every switch while the caller is
 * working.
 */
package com.example.presentation.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr
import com.example.domain.model.NotificationCategory
import com.example.domain.model.NotificationPreference
import com.example.ui.theme.Lime
import com.example.ui.theme.LimeInk
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

/**
 * Push status with its actions, then one switch per category. Mandatory categories are shown on
 * and locked. [onToggle] receives the preference already flipped, ready to save.
 */
@Composable
fun NotificationPreferencesScreen(
    preferences: List<NotificationPreference>,
    isBusy: Boolean,
    pushAllowed: Boolean,
    firebaseReady: Boolean,
    onBack: () -> Unit,
    onOpenDialog: () -> Unit,
    onOpenSystemSettings: () -> Unit,
    onToggle: (NotificationPreference) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("إعدادات الإشعارات", "Préférences de notification"), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("رجوع", "Retour")) }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The branches are tested in order, so firebaseReady decides first: with
                    // firebaseReady false and pushAllowed true, the text still says push is
                    // unavailable.
                    Text(
                        when {
                            !firebaseReady -> tr("الإشعارات الفورية غير متاحة في هذه النسخة.", "Les notifications push ne sont pas disponibles dans cette version.")
                            pushAllowed -> tr("الإشعارات الفورية مفعّلة على هذا الجهاز.", "Les notifications push sont activées sur cet appareil.")
                            else -> tr("الإشعارات الفورية متوقفة على هذا الجهاز.", "Les notifications push sont désactivées sur cet appareil.")
                        },
                        color = TextPrimary,
                    )
                    // The enable button appears only when firebaseReady is true and pushAllowed is
                    // false, the same case as the last text branch above.
                    if (firebaseReady && !pushAllowed) {
                        Button(
                            onClick = onOpenDialog,
                            enabled = !isBusy,
                            colors = ButtonDefaults.buttonColors(containerColor = Lime, contentColor = LimeInk),
                            modifier = Modifier.testTag("notification_preferences_enable"),
                        ) { Text(tr("تفعيل الإشعارات", "Activer les notifications"), fontWeight = FontWeight.Bold) }
                    }
                    // The system settings button is shown in every state and is not disabled by
                    // isBusy.
                    OutlinedButton(onClick = onOpenSystemSettings) { Text(tr("إعدادات النظام", "Réglages du système")) }
                }
            }
            // Items are given without keys, so each row is identified by its position in the list.
            items(preferences) { preference ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(categoryLabel(preference.category), color = TextPrimary, fontWeight = FontWeight.Bold)
                        // The note appears only for mandatory categories, matching the locked
                        // switch.
                        if (preference.category.isMandatory) {
                            Text(tr("إلزامي، لا يمكن إيقافه.", "Obligatoire, ne peut pas être désactivé."), color = TextMuted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // A mandatory category always shows as on, so enabled false with isMandatory
                    // true still renders checked. The flip is based on the stored enabled flag,
                    // not on the displayed state, and mandatory rows never reach it because their
                    // switch is disabled. The test tag uses the lowercase enum name, so category
                    // TASKS gives "notification_preference_tasks".
                    Switch(
                        checked = preference.enabled || preference.category.isMandatory,
                        onCheckedChange = { onToggle(preference.copy(enabled = !preference.enabled)) },
                        enabled = !isBusy && !preference.category.isMandatory,
                        modifier = Modifier.testTag("notification_preference_${preference.category.name.lowercase()}"),
                    )
                }
            }
        }
    }
}

/**
 * Because this when is used as an expression, it must cover every NotificationCategory, so a new
 * category needs labels here before the code compiles.
 */
@Composable
private fun categoryLabel(category: NotificationCategory) = when (category) {
    NotificationCategory.ACCOUNT -> tr("الحساب", "Compte")
    NotificationCategory.SUPPORT -> tr("ردود الدعم", "Réponses du support")
    NotificationCategory.TASKS -> tr("المهام الجديدة", "Nouvelles tâches")
    NotificationCategory.REWARDS -> tr("المكافآت والهدايا", "Récompenses et cadeaux")
    NotificationCategory.NEWS -> tr("الأخبار والإعلانات", "Actualités et annonces")
}
