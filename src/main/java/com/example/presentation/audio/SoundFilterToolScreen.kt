/*
 * Shows a screen that runs a raw recording through optional audio filters, analyses the filtered
 * result, and lets the user listen to it and hand it back with its quality report. Four switch
 * states plus a retry counter are keys of one LaunchedEffect. That effect moves processingState
 * from Loading to either Ready, which holds the output file and its report, or Error. The Scaffold
 * body renders whichever of the three states is current, so changing a switch sends the screen
 * back through Loading before the list returns. MetricRow and FilterSwitchRow are small row
 * layouts for the report and the switches, and AudioWaveformVisualizer draws a fixed bar pattern
 * that does not read the audio.
 */
package com.example.presentation.audio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.core.audio.AudioQualityAnalyzer
import com.example.core.audio.AudioQualityReport
import com.example.presentation.recording.AudioPlayerCard
import com.example.ui.components.tadwinVerticalScrollbar
import com.example.ui.theme.Lime
import com.example.ui.theme.LimeInk
import com.example.ui.theme.TextPrimary

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Takes the unfiltered recording and two callbacks. onSaveFilteredAudio receives the filtered file
 * together with the report measured on that same file. onDismiss is reached both from the top-bar
 * action and from the error screen's second button.
 */
@Composable
fun SoundFilterToolScreen(
    rawAudioFile: File,
    onSaveFilteredAudio: (File, AudioQualityReport) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered outside the state switch, so the same LazyListState is handed back to the list
    // each time it reappears after a reload, instead of a new one being created.
    val listState = rememberLazyListState()

    // Filter configuration state
    var applyBandpass by remember { mutableStateOf(true) }
    // Like applyBandpass above, this flag and the next two are remembered without a key, so they
    // keep their values when rawAudioFile changes. Each is changed only from its FilterSwitchRow.
    var applyNoiseGate by remember { mutableStateOf(true) }
    var applyNormalization by remember { mutableStateOf(true) }
    var trimSilence by remember { mutableStateOf(true) }
    // Only ever incremented by the Retry button and never read except as an effect key, so each
    // increment restarts processing even when no switch changed.
    var retryCount by remember { mutableIntStateOf(0) }

    // Filtered audio result cache
    var processingState by remember(rawAudioFile) {
        // Keyed to rawAudioFile, so a new file discards the previous Ready or Error result and
        // starts again from Loading, and the old report is not shown for the new file.
        mutableStateOf<FilterProcessingState>(FilterProcessingState.Loading)
    }

    // Trigger audio filtering and analysis when toggles change, file changes, or the user
    // explicitly retries after a previous failure.
    LaunchedEffect(rawAudioFile, applyBandpass, applyNoiseGate, applyNormalization, trimSilence, retryCount) {
        // Reset first so the previous result is hidden while this run is pending. When a key
        // changes mid-run, the earlier coroutine is cancelled and this assignment begins the new
        // run.
        processingState = FilterProcessingState.Loading
        // A short pause before any work. Flipping several switches within 150 ms restarts the
        // effect each time and cancels it here, so only the last combination is actually filtered.
        delay(150)
        processingState = try {
            // Filtering and analysis do file work, so they run on the IO dispatcher, and the
            // resulting state is assigned back on the effect's own context.
            withContext(Dispatchers.IO) {
                // A new analyzer is created for each run. processAndFilterAudio produces the
                // output file and analyzeAudio measures that output, not the raw input, so the
                // report reflects the current switch settings.
                val analyzer = AudioQualityAnalyzer()
                val outFile = analyzer.processAndFilterAudio(
                    sourceFile = rawAudioFile,
                    applyBandpass = applyBandpass,
                    applyNoiseGate = applyNoiseGate,
                    applyNormalization = applyNormalization,
                    applySilenceTrimming = trimSilence
                )
                val report = analyzer.analyzeAudio(outFile)
                FilterProcessingState.Ready(outFile, report)
            }
        } catch (e: CancellationException) {
            // Cancellation arrives here when a key changes or the screen leaves composition.
            // Rethrowing it keeps the generic Exception branch below from turning a routine
            // restart into the error screen.
            throw e
        } catch (e: Exception) {
            // Any other failure is shown as an error with a retry option.
            FilterProcessingState.Error(
                "تعذر تجهيز الملف الصوتي. أعد المحاولة أو أرسل النسخة الأصلية."
            )
        }
    }

    // The top bar and its close action stay in place across all three states and only the body
    // switches. Each body applies the Scaffold padding so its content starts below the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = SoundFilterToolScreenSingletons.topBarTitle,
                actions = {
                    TextButton(onClick = onDismiss, content = SoundFilterToolScreenSingletons.closeButtonLabel)
                }
            )
        }
    ) { padding ->
        when (val state = processingState) {
            // Shown on first entry, after each switch change and after Retry. The whole list is
            // replaced by the spinner while work runs.
            FilterProcessingState.Loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(12.dp))
                        Text("جاري تجهيز الصوت…")
                    }
                }
            }

            is FilterProcessingState.Error -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Default.Warning,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = state.message,
                            color = MaterialTheme.colorScheme.error
                        )
                        Spacer(Modifier.height(16.dp))
                        // Retry bumps retryCount, a LaunchedEffect key, which reruns filtering
                        // with the same switches. The second button only calls onDismiss, the same
                        // callback as the top-bar action.
                        Button(onClick = { retryCount++ }, content = SoundFilterToolScreenSingletons.retryButtonLabel)
                        TextButton(onClick = onDismiss, content = SoundFilterToolScreenSingletons.useOriginalButtonLabel)
                    }
                }
            }

            is FilterProcessingState.Ready -> {
                // Both values come from the same completed run, so the save button below always
                // passes a file together with the report measured on it.
                val filteredFile = state.file
                val report = state.report

                // spacedBy(16.dp) applies between every item, so the Spacer items below add their
                // height on top of that gap.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(horizontal = 20.dp)
                        .tadwinVerticalScrollbar(listState),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Header intro
                    item {
                        Spacer(Modifier.height(8.dp))
                    }

            // AI Training Quality Status Card
            item {
                // Container colour, icon, icon tint, headline and text colours all branch on
                // isAcceptableForAiTraining, so they switch together between the primary and error
                // palettes.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (report.isAcceptableForAiTraining()) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.errorContainer
                        }
                    )
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (report.isAcceptableForAiTraining()) Icons.Default.CheckCircle else Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = if (report.isAcceptableForAiTraining()) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.error
                            }
                        )
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                text = if (report.isAcceptableForAiTraining()) {
                                    "جاهز لتدريب نماذج الذكاء الاصطناعي (Prêt pour l’IA)"
                                } else {
                                    "يحتاج تحسين الجودة قبل التدريب"
                                },
                                style = MaterialTheme.typography.titleSmall.copy(
                                    fontWeight = FontWeight.Bold
                                ),
                                color = if (report.isAcceptableForAiTraining()) {
                                    MaterialTheme.colorScheme.onPrimaryContainer
                                } else {
                                    MaterialTheme.colorScheme.onErrorContainer
                                }
                            )
                            // Copied into a local val so the null check smart-casts. When there is
                            // no warning, a fixed confirmation line is shown in its place.
                            val warningMessage = report.warningMessage
                            if (warningMessage != null) {
                                Text(
                                    text = warningMessage,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (report.isAcceptableForAiTraining()) {
                                        MaterialTheme.colorScheme.onPrimaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.onErrorContainer
                                    }
                                )
                            } else {
                                Text(
                                    text = "تم استيفاء معايير تصفية الضوضاء والترددات المناسبة لـ ASR",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer
                                )
                            }
                        }
                    }
                }
            }

                    item {
                        Spacer(Modifier.height(8.dp))
                    }

                    item {
                        // Analyzed quality metrics report
                        OutlinedCard(
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                // Each value is formatted with String.format, which uses the
                                // default locale, so the decimal separator can differ by device.
                                // isGood is judged on the raw value, not the rounded text: an SNR
                                // of 9.96 prints as 10.0 dB yet fails the >= 10 check and gets the
                                // error colours.
                                MetricRow(
                                    label = "نسبة الإشارة إلى الضوضاء (SNR)",
                                    value = "${String.format("%.1f", report.snrDb)} dB",
                                    isGood = report.snrDb >= 10.0f
                                )
                                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                                MetricRow(
                                    label = "مستوى التشويه (Clipping)",
                                    value = "${String.format("%.2f", report.clippingPercentage)}%",
                                    isGood = report.clippingPercentage < 1.0f
                                )
                                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                                // The silence range is inclusive at both ends, so 5.0% and 60.0%
                                // count as good, while 4.9% or 60.1% are shown in the error
                                // colours.
                                MetricRow(
                                    label = "نسبة الصمت الخالي من الكلام",
                                    value = "${String.format("%.1f", report.silencePercentage)}%",
                                    isGood = report.silencePercentage in 5.0f..60.0f
                                )
                                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                                // The comparison is strictly greater than -30 dBFS, so a mean of
                                // exactly -30.0 is shown as not good.
                                MetricRow(
                                    label = "متوسط قوة الصوت (Mean Volume)",
                                    value = "${String.format("%.1f", report.meanVolumeDbfs)} dBFS",
                                    isGood = report.meanVolumeDbfs > -30.0f
                                )
                            }
                        }
                    }

                    item {
                        Spacer(Modifier.height(8.dp))
                    }

                    item {
                        // Filter controls
                        OutlinedCard(
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                // Each switch writes straight into its remembered flag. Because
                                // every flag is a LaunchedEffect key, a single flip reruns
                                // filtering and analysis and briefly returns the screen to
                                // Loading.
                                FilterSwitchRow(
                                    title = "فلتر النطاق الترددي للصوت (Bandpass 80Hz - 7kHz)",
                                    subtitle = "يزيل الترددات المنخفضة جداً والعالية الناتجة عن المكيف والميكروفون",
                                    checked = applyBandpass,
                                    onCheckedChange = { applyBandpass = it }
                                )
                                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                                FilterSwitchRow(
                                    title = "بوابة تقليل الضوضاء (Spectral Noise Gate)",
                                    subtitle = "يخفض مستوى ضوضاء الخلفية بين الجمل والكلمات",
                                    checked = applyNoiseGate,
                                    onCheckedChange = { applyNoiseGate = it }
                                )
                                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                                FilterSwitchRow(
                                    title = "تسوية مستوى الصوت (Volume Normalization)",
                                    subtitle = "يضبط قوة الصوت عند -3 dBFS لتوحيد خوارزميات التدريب",
                                    checked = applyNormalization,
                                    onCheckedChange = { applyNormalization = it }
                                )
                                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                                FilterSwitchRow(
                                    title = "قص الصمت في البداية والنهاية (Silence Trimming)",
                                    subtitle = "يحذف فترات التوقف الميتة لزيادة كفاءة مجموعة البيانات",
                                    checked = trimSilence,
                                    onCheckedChange = { trimSilence = it }
                                )
                            }
                        }
                    }

                    item {
                        // Simple visual waveform mockup/preview area
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(80.dp)
                                .background(
                                    color = Color.Black.copy(alpha = 0.8f),
                                    shape = RoundedCornerShape(12.dp)
                                )
                                .padding(10.dp)
                        ) {
                            // Drawn in the theme's primary colour against the dark box. The bars
                            // do not depend on filteredFile or the report, so they look the same
                            // for every recording and filter setting.
                            AudioWaveformVisualizer(MaterialTheme.colorScheme.primary)
                        }
                    }

                    item {
                        // Plays the filtered output rather than rawAudioFile, so what is heard
                        // matches the metrics above.
                        AudioPlayerCard(
                            file = filteredFile,
                            title = "استماع إلى النسخة المصفاة (Filtered Preview)"
                        )
                    }

                    item {
                        Spacer(Modifier.height(20.dp))
                    }

                    item {
                        Spacer(Modifier.height(8.dp))
                    }

                    item {
                        // The test tag lets UI tests find this button. The click hands over the
                        // current filtered file and report and does nothing else on this screen.
                        Button(
                            onClick = { onSaveFilteredAudio(filteredFile, report) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .testTag("save_filtered_audio_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Lime,
                                contentColor = LimeInk
                            ),
                            border = BorderStroke(1.5.dp, TextPrimary)
                        ) {
                            Text(
                                text = "حفظ وإرسال العينة الجاهزة لتدريب الذكاء الاصطناعي + البيانات الوصفية",
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    item {
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }
}

/**
 * Places the label at the start and the value in a coloured pill at the end. isGood only selects
 * between the primaryContainer and errorContainer colour pairs.
 */
@Composable
private fun MetricRow(label: String, value: String, isGood: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium
        )
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = if (isGood) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.errorContainer
            }
        ) {
            Text(
                text = value,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (isGood) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onErrorContainer
                },
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

@Composable
private fun FilterSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width not used by the Switch, so long titles
        // and subtitles wrap instead of pushing the Switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * Draws 40 vertical bars from a fixed formula, mirrored around the vertical centre, filling
 * whatever size its parent gives it; here that is the 80 dp box minus its 10 dp padding.
 */
@Composable
internal fun AudioWaveformVisualizer(color: Color) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val width = size.width
        val height = size.height
        val centerY = height / 2
        // Each bar is one sixtieth of the width and bars are placed every 1.5 bar widths. The 40th
        // bar therefore starts at 39 × 1.5 = 58.5 bar widths and ends at 59.5, just short of the
        // right edge.
        val barWidth = width / 60f

        // Draw mock waveform bars to visually represent speech activity
        for (i in 0 until 40) {
            // Half-height is (3i + 7) mod 17, divided by 17, times 40% of the height. For i = 0
            // this gives 7/17 ≈ 0.16 of the height, and for i = 9 it gives 34 mod 17 = 0, so that
            // bar draws nothing. The largest step, 16/17, keeps the full bar at about 75% of the
            // height, inside the canvas.
            val barHeight = ((i * 3 + 7) % 17) / 17f * (0.4f * height)
            // topLeft sits barHeight above the centre and the rect is twice barHeight tall, so
            // each bar extends equally above and below centerY.
            drawRect(
                color = color,
                topLeft = Offset(x = i * (1.5f * barWidth), y = centerY - barHeight),
                size = Size(width = barWidth, height = barHeight * 2f)
            )
        }
    }
}
