package com.example.testing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.remote.SupabaseProvider
import com.example.stub.SupabaseStub
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app against the Supabase stand-in (stubs/supabase, API: [SupabaseStub]). Order it before the Compose rule:
 *
 *     @get:Rule(order = 0) val app = AppRule()                  // signed out
 *     @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
 *
 *     // or start signed in, with data prepared before MainActivity starts:
 *     @get:Rule(order = 0) val app = AppRule {
 *         signIn(SupabaseStub.createUser("ada@example.com", profile = SupabaseStub.obj("full_name" to "Ada")))
 *         SupabaseStub.insert("tasks", SupabaseStub.obj("title" to "..."))
 *     }
 *
 * Before each test: starts the stand-in (one per JVM) and resets it to seed.json; does the host's part of androidx.startup
 * (Robolectric creates no manifest providers): InitializationProvider runs the manifest's initializers for this test's
 * Application; signs the process-wide SupabaseProvider.client out, so no session leaks from an earlier test; then [setUp].
 * In the test: SupabaseStub.emailCode / rows / insert / objects / fail / requests / authorize (Google sign-in step);
 * waits: ComposeTestRule.waitForText / waitForTag / waitFor (Waits.kt), [awaitUntil] without Compose; deep links and
 * notification taps into the running activity: [sendNewIntent] (never callActivityOnNewIntent directly).
 */
class AppRule(private val setUp: AppRule.() -> Unit = {}) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        SupabaseStub.start()
        SupabaseStub.reset()
        // AppInitializer keeps the first test's Context (and what it ran) in a static: start afresh for this Application
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        call { SupabaseProvider.client.auth.clearSession() }
        setUp()
    }

    /** Signs in through the app's client, as the auth screen would; returns the user id. */
    fun signIn(email: String, password: String = SupabaseStub.PASSWORD): String = call {
        SupabaseProvider.client.auth.signInWith(Email) { this.email = email; this.password = password }
        SupabaseProvider.client.auth.currentUserOrNull()!!.id
    }

    /** A confirmed user (with a "profiles" row when [profile] is given), signed in; returns its id. */
    fun signInNewUser(email: String = "user@example.com", profile: JsonObject? = null): String =
        SupabaseStub.createUser(email, profile = profile).also { signIn(email) }

    private fun <T> call(block: suspend () -> T): T = runBlocking { withTimeout(20_000) { block() } }
}

/** Polls [condition] for up to [timeoutMs], running the main looper in between (tests without the Compose rule). */
fun awaitUntil(timeoutMs: Long = 10_000, message: () -> String = { "timed out" }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) throw AssertionError(message())
        Thread.sleep(10)
    }
}

/**
 * Delivers [intent] to the running activity's onNewIntent (a deep link, a notification tap), e.g.
 * `compose.activityRule.scenario.sendNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(SupabaseStub.authorize(url))))`.
 * MainActivity.onNewIntent calls setIntent; ActivityScenario finds its activity by the launch intent, so that is put
 * back afterwards: otherwise the scenario never sees the activity destroyed and the test hangs in close().
 */
fun <A : Activity> ActivityScenario<A>.sendNewIntent(intent: Intent) = onActivity { activity ->
    val launch = activity.intent
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
    activity.intent = launch
}
