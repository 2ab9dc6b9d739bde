/*
 * Compose slot content for the recording studio's top bar and buttons, kept as vals on one object
 * so the screen hands the same instances to its Scaffold, Icon and Button slots. Every visible
 * label is picked by tr, which takes the Arabic text first and the French text second. The vals
 * typed RowScope.() -> Unit fill Button content slots, and the others fill plain icon or title
 * slots. None of them takes parameters, so anything that varies per recording has to be drawn by
 * the screen itself.
 */
package com.example.presentation.recording

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.core.utils.tr
import com.example.ui.theme.LimeInk
import com.example.ui.theme.MonoNumber
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

// Shared, state-free composable lambdas used by the recording studio screen.
object RecordingStudioScreenSingletons {
    /**
     * Each val is built once and reused on every recomposition, so none may capture screen state.
     */
    internal val topBarTitle: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The title goes through tr and so follows the app language, unlike the caption
                // below it.
                Text(tr("التسجيل الصوتي", "Enregistrement"), fontWeight = FontWeight.Bold)
                // This caption is a fixed string not passed through tr, so every language shows
                // the same text. It is only a label and sets nothing about recording.
                Text("16 kHz WAV · Canal mono", style = MonoNumber.copy(fontSize = 11.sp), color = TextMuted)
            }
        }
    /**
     * The content description is a literal string rather than a tr call, so screen readers hear
     * the same words in either language.
     */
    internal val backIcon: @Composable () -> Unit = {
            Icon(Icons.Default.ArrowBack, "رجوع")
        }
    /**
     * The RowScope receiver matches a Material 3 Button content slot.
     */
    internal val backAndRetryLabel: @Composable RowScope.() -> Unit = {
            Text(tr("العودة والمحاولة مجدد\u064bا", "Revenir et réessayer"))
        }
    /**
     * Bold LimeInk is the same pairing submitButtonContent uses for its label, so these two labels
     * look the same.
     */
    internal val grantMicrophoneLabel: @Composable RowScope.() -> Unit = {
            Text(tr("منح الإذن الآن", "Autoriser le Micro"), color = LimeInk, fontWeight = FontWeight.Bold)
        }
    /**
     * As with backIcon, the description here is a fixed string that does not change with the
     * language, and the tint is passed explicitly rather than taken from the enclosing button.
     */
    internal val retakeIcon: @Composable () -> Unit = {
            Icon(Icons.Default.Refresh, "إعادة", tint = TextPrimary)
        }
    /**
     * The icon has a null content description because the Text beside it already names the action.
     * The 6.dp Spacer separates the icon from the label.
     */
    internal val filterButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.FilterAlt, null, tint = TextPrimary)
            Spacer(modifier = Modifier.width(6.dp))
            Text(tr("أداة تصفية AI", "Filtre AI"), color = TextPrimary, fontWeight = FontWeight.Bold)
        }
    /**
     * Uses the same icon, gap and label layout as the filter button, but tinted limeInk.
     */
    internal val submitButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Check, null, tint = LimeInk)
            Spacer(modifier = Modifier.width(6.dp))
            Text(tr("تأكيد وإرسال", "Confirmer"), color = LimeInk, fontWeight = FontWeight.Bold)
        }
}
