package com.example.testing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.remote.SupabaseProvider
import com.example.stub.SupabaseStub
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.util.WeakHashMap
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
 * notification taps into the running activity: [sendNewIntent].
 */
class AppRule(private val setUp: AppRule.() -> Unit = {}) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        SupabaseStub.start()
        SupabaseStub.reset()
        // AppInitializer keeps the first test's Context (and what it ran) in a static: start afresh for this Application
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        app.registerActivityLifecycleCallbacks(KeepLaunchIntent())
        ArchTaskExecutor.getInstance().setDelegate(AnyThreadIsMain)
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

/**
 * ActivityScenario recognises its activity by the launch intent; MainActivity.onNewIntent replaces it (setIntent), after
 * which the scenario ignores the activity's destroy and close() waits forever. Put the launch intent back on pause.
 */
private class KeepLaunchIntent : Application.ActivityLifecycleCallbacks {
    private val launch = WeakHashMap<Activity, Intent>()
    override fun onActivityPreCreated(activity: Activity, state: Bundle?) { launch[activity] = activity.intent }
    override fun onActivityPrePaused(activity: Activity) { launch[activity]?.let { activity.intent = it } }
    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

/**
 * Compose's test dispatcher resumes an effect on the thread that ended its network call (on a device: the main thread),
 * so the app's navigation after a request fails Lifecycle's main-thread check. Accept any thread there, as
 * androidx.arch.core's InstantTaskExecutorRule does.
 */
private object AnyThreadIsMain : TaskExecutor() {
    private val default = DefaultTaskExecutor()
    override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
    override fun postToMainThread(runnable: Runnable) = default.postToMainThread(runnable)
    override fun isMainThread() = true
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
 * The launch intent is put back at once (see KeepLaunchIntent).
 */
fun <A : Activity> ActivityScenario<A>.sendNewIntent(intent: Intent) = onActivity { activity ->
    val launch = activity.intent
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
    activity.intent = launch
}
