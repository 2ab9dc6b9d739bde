/*
 * Starts the full app with no block passed to AppRule and no sign-in, and checks that it lands on
 * the auth screen with no current user. It also checks that the Supabase stub recorded requests,
 * so the client talked to the stub during start.
 */
package com.example.start

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.MainActivity
import com.example.TadwinApplication
import com.example.data.remote.SupabaseProvider
import com.example.stub.SupabaseStub
import com.example.testing.AppRule
import com.example.testing.waitForTag
import io.github.jan.supabase.auth.auth
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts (TadwinApplication, AppContainer, MainActivity) against the stand-in; signed out -> auth. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * No setup block is passed, so no user is signed in when the activity starts.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutUserLandsOnTheAuthScreen() {
        compose.waitForTag("auth_screen")
        assertTrue(app.app is TadwinApplication)
        assertNull(SupabaseProvider.client.auth.currentUserOrNull())
        // the client reached the stand-in through backend.example (hosts file, trust store)
        assertTrue(SupabaseStub.requests.toString(), SupabaseStub.requests.isNotEmpty())
    }
}
