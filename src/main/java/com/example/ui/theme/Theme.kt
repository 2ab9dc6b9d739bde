/*
 * Wraps content in MaterialTheme with one fixed light scheme built from the paper palette. Color
 * roles not set in TadwinColors keep the defaults of lightColorScheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Light only: the paper palette has no dark variant.
private val TadwinColors = lightColorScheme(
    primary = LimeInk,
    onPrimary = Lime,
    secondary = PaperInk,
    onSecondary = PaperSurface,
    background = PaperSurface,
    onBackground = TextPrimary,
    surface = PaperSurface,
    onSurface = TextPrimary,
    surfaceVariant = PaperSurfaceAlt,
    onSurfaceVariant = TextMuted,
    outline = PaperBorder,
)

@Composable
fun TadwinTheme(content: @Composable () -> Unit) {
    // Only the color scheme is passed, so typography and shapes stay at the Material 3 defaults.
    MaterialTheme(colorScheme = TadwinColors, content = content)
}
