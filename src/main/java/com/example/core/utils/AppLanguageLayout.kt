/*
 * Composable access to the app's language. tr picks the Arabic or French string through
 * AppLanguageManager, and AppLanguageLayout provides the matching layout direction to everything
 * inside its content.
 */
package com.example.core.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

@Composable
fun tr(ar: String, fr: String): String {
    return AppLanguageManager.tr(ar, fr)
}

@Composable
fun AppLanguageLayout(content: @Composable () -> Unit) {
    // Only Arabic is laid out right-to-left; French uses left-to-right.
    val isRtl = AppLanguageManager.currentLanguageState == "ar"
    val direction = if (isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr

    CompositionLocalProvider(
        LocalLayoutDirection provides direction,
        content = content
    )
}
