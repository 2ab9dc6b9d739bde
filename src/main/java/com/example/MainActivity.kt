/*
 * Hosts the Compose UI and routes incoming intents. Each launching or new intent goes to the
 * Supabase client as a possible auth deep link, then is parsed for a notification payload. A found
 * payload is submitted to the shared container's notification coordinator. The container comes
 * from the application object and is also passed into navigation.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.core.notifications.NotificationPayloadParser
import com.example.data.remote.SupabaseProvider
import com.example.presentation.navigation.AppNavigation
import com.example.ui.theme.TadwinTheme
import io.github.jan.supabase.auth.handleDeeplinks

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as TadwinApplication).container
        handleSupabaseDeepLinkSafely(intent)
        // A null parse result means the intent carries no notification payload, so nothing is
        // submitted.
        NotificationPayloadParser.fromIntent(intent)?.let { payload ->
            container.notificationOpenCoordinator.submit(payload)
        }
        setContent {
            TadwinTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    AppNavigation(container = container)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent so that later reads of intent see this one rather
        // than the launching intent.
        setIntent(intent)
        handleSupabaseDeepLinkSafely(intent)
        val container = (application as TadwinApplication).container
        NotificationPayloadParser.fromIntent(intent)?.let { payload ->
            container.notificationOpenCoordinator.submit(payload)
        }
    }

    private fun handleSupabaseDeepLinkSafely(intent: Intent) {
        // Any exception from deep-link handling is logged by exception class name only and then
        // swallowed, so it cannot crash startup or intent delivery.
        runCatching {
            SupabaseProvider.client.handleDeeplinks(intent)
        }.onFailure { error ->
            Log.w("TadwinAuth", "Ignored invalid authentication callback (${error.javaClass.simpleName}).")
        }
    }
}
