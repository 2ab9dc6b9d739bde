/*
 * Shows the app's icon, name, tagline and a spinner while a one-time effect waits SPLASH_MILLIS
 * and then runs onStart. The screen draws nothing that depends on state, and all routing is left
 * to onStart.
 */
package com.example.presentation.splash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr
import com.example.ui.theme.Lime
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import kotlinx.coroutines.delay

// Gives the stored session time to load before the start route is chosen.
private const val SPLASH_MILLIS = 800L

/**
 * The start destination. [onStart] runs once, after a short pause, and chooses where to go; the
 * screen leaves the back stack when it navigates.
 */
@Composable
fun SplashScreen(onStart: suspend () -> Unit) {
    // The Unit key starts the effect once when the screen enters composition, and recomposition
    // does not restart it. Leaving composition cancels it, so onStart does not run if the screen
    // goes away within the 800 ms.
    LaunchedEffect(Unit) {
        // delay suspends and can be cancelled, so a cancel during the wait ends the effect before
        // onStart runs.
        delay(SPLASH_MILLIS)
        onStart()
    }
    Column(
        modifier = Modifier.fillMaxSize().testTag("splash"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Mic, contentDescription = null, tint = TextPrimary, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(12.dp))
        Text(tr("تدوين", "Tadwin"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = TextPrimary)
        Text(tr("صوتك يبني الدارجة الرقمية", "Votre voix construit la darija numérique"), color = TextMuted)
        Spacer(Modifier.height(24.dp))
        // No progress value is passed, so the spinner is indeterminate.
        CircularProgressIndicator(color = Lime)
    }
}
