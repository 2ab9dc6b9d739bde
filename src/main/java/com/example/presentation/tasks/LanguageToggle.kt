/*
 * Provides a top bar action that switches the app language between Arabic and French through
 * AppLanguageManager, plus a notice text for a task that is under review. The toggle's look lives
 * in a separate private lambda that the clickable Surface receives as its content. Both the label
 * and the switch direction are read from isFrench.
 */
package com.example.presentation.tasks

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.core.utils.AppLanguageManager
import com.example.core.utils.tr
import com.example.ui.theme.PaperBorder
import com.example.ui.theme.PaperSurfaceAlt
import com.example.ui.theme.TextPrimary

/**
 * The RowScope receiver matches the TopAppBar actions slot. Padding is applied before clip and
 * clickable, so the margin stays outside the tap area and the ripple is clipped to the rounded
 * shape.
 */
internal val topBarAction: @Composable (RowScope.() -> Unit) = {
    val buttonShape = RoundedCornerShape(10.dp)
    Surface(
        modifier = Modifier
            .padding(end = 8.dp)
            .clip(buttonShape)
            .clickable {
                // Any state other than French switches to French, so the toggle only ever
                // alternates between "ar" and "fr".
                val newLang = if (AppLanguageManager.isFrench()) "ar" else "fr"
                // Only "ar" or "fr" is ever passed from here.
                AppLanguageManager.setLanguage(newLang)
            },
        shape = buttonShape,
        color = PaperSurfaceAlt,
        border = BorderStroke(1.dp, PaperBorder),
        content = languageToggleContent
    )
}

/**
 * The label is chosen from isFrench each time this is composed, so it shows the opposite of the
 * current language.
 */
private val languageToggleContent: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description because the Text beside it already labels the button.
        Icon(
            imageVector = Icons.Default.Translate,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = TextPrimary
        )
        // This gap matches the icon-to-label spacing of the recording studio buttons.
        Spacer(modifier = Modifier.width(6.dp))
        // The label names the language a tap switches to, not the current one, and is written in
        // that language's own script.
        Text(
            text = if (AppLanguageManager.isFrench()) "العربية" else "Français",
            color = TextPrimary,
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
        )
    }
}

/**
 * The Arabic text comes first and the French second; new tr calls should keep that order.
 */
internal val reviewNotice: @Composable () -> Unit = {
    Text(
        text = tr(
            "تم إرسال هذه المهمة وهي قيد المراجعة. يمكنك إعادة المحاولة بعد صدور القرار.",
            "Cette tâche a déjà été envoyée et reste en révision. Vous pourrez la refaire après la décision."
        ),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
        color = TextPrimary,
        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
    )
}
