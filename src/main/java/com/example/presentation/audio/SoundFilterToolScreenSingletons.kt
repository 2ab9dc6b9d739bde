/*
 * Holds Compose UI pieces for a sound filter screen as lambda values in one singleton object, so a
 * screen can pass them straight into slots: the top bar title, button labels, LazyColumn items and
 * card content. Each property is typed with the receiver scope of the slot it fits: RowScope for
 * button content, LazyItemScope for list items and ColumnScope for card content. Because they are
 * object properties, each lambda is created once and the same instance is reused on every
 * recomposition. waveformCard wraps outlinedCardContent, which draws AudioWaveformVisualizer.
 */
package com.example.presentation.audio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.LimeInk

internal object SoundFilterToolScreenSingletons {

    val topBarTitle: @Composable () -> Unit = {
        Text("أداة تصفية وتجهيز الصوت لـ AI", fontWeight = FontWeight.Bold)
    }

    // --- Button labels ---
    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("إغلاق")
    }

    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("إعادة المحاولة")
    }

    val useOriginalButtonLabel: @Composable RowScope.() -> Unit = {
        Text("استخدام التسجيل الأصلي")
    }

    // --- Lazy list item content ---
    val smallSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    /**
     * Each section header copies the theme's titleMedium style and only overrides the weight to
     * bold, so size and colour still follow the theme.
     */
    val signalMetricsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "تشخيص جودة الإشارة الصوتية (Signal Metrics)",
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    val preProcessingHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "إعدادات الفلاتر والمعالجة (Pre-processing Filters)",
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    val playbackHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "استماع ومعاينة الصوت (Audio Playback Preview)",
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    val filteredWaveformHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "معاينة الموجة الصوتية المصفاة (Filtered Waveform)",
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
    }

    /**
     * Height is applied before padding, so the padding sits inside the 100dp box: 100 − 2×16
     * leaves a 68dp-tall centred area for the waveform.
     */
    val outlinedCardContent: @Composable ColumnScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The primary colour is read from MaterialTheme when this composes, so the waveform
            // follows theme changes.
            AudioWaveformVisualizer(MaterialTheme.colorScheme.primary)
        }
    }

    /**
     * The card takes outlinedCardContent as its ColumnScope content, so the waveform box is its
     * only child.
     */
    val waveformCard: @Composable LazyItemScope.() -> Unit = {
        OutlinedCard(shape = RoundedCornerShape(16.dp), content = outlinedCardContent)
    }

    /**
     * The icon has a null contentDescription, so only the text beside it describes the button.
     * LimeInk tints both the icon and the text.
     */
    val saveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.FilterAlt, contentDescription = null, tint = LimeInk)
        Spacer(Modifier.width(8.dp))
        Text("اعتماد النسخة المصفاة للتدريب (Enregistrer l’audio filtré)", color = LimeInk, fontWeight = FontWeight.Bold)
    }

    val largeSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
