/*
 * Supplies the JUnit method rule that gives every test a fresh, signed-out app on SupabaseStub,
 * plus helpers used while a test runs. apply first rewires the frame clock of each Compose rule
 * field so that resumed effects are handed to MainThreadDispatcher. It then prepares the app in
 * before(), runs the rest of the rule chain, and idles the main looper whatever the outcome.
 * KeepLaunchIntent and sendNewIntent work as a pair so that intents delivered to onNewIntent never
 * replace the launch intent ActivityScenario tracks. awaitUntil and signIn give blocking waits and
 * calls with timeouts for code outside Compose's waits.
 */
package com.example.testing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.remote.SupabaseProvider
import com.example.stub.SupabaseStub
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.time.Duration
import java.util.WeakHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import org.junit.rules.MethodRule
import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.Statement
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
 * Before each test: lets the test class's Compose rules resume effects on the main thread, as a device does
 * ([resumeEffectsOnMain]); starts the stand-in (one per JVM) and resets it to seed.json; does the host's part of androidx.startup
 * (Robolectric creates no manifest providers): InitializationProvider runs the manifest's initializers for this test's
 * Application; signs the process-wide SupabaseProvider.client out, so no session leaks from an earlier test; then [setUp].
 * In the test: SupabaseStub.emailCode / rows / insert / objects / fail / requests / authorize (Google sign-in step);
 * waits: ComposeTestRule.waitForText / waitForTag / waitFor (Waits.kt), [awaitUntil] without Compose; deep links and
 * notification taps into the running activity: [sendNewIntent].
 */
class AppRule(private val setUp: AppRule.() -> Unit = {}) : MethodRule {
    // Looked up on each access, so it always yields the Application Robolectric created for the
    // current test, not one kept from an earlier test.
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, method: FrameworkMethod, target: Any) = object : Statement() {
        override fun evaluate() {
            // Only fields declared on the test class itself are scanned, not inherited ones; their
            // initializers have already run, so the Compose rule exists but has not launched
            // anything yet.
            target.javaClass.declaredFields.forEach { f ->
                (f.apply { isAccessible = true }.get(target) as? AndroidComposeTestRule<*, *>)?.let(::resumeEffectsOnMain)
            }
            // Runs ahead of base, which holds the higher-order Compose rule, so setUp's data and
            // sign-in exist before MainActivity starts.
            before()
            try {
                base.evaluate()
            } finally {
                // let Compose's AndroidUiDispatcher run what it posted: Robolectric drops the looper's queue after the
                // test, and a dispatch lost that way leaves later tests' Compose never idle
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
        }
    }

    private fun before() {
        SupabaseStub.start()
        SupabaseStub.reset()
        // AppInitializer keeps the first test's Context (and what it ran) in a static: start afresh for this Application
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Registered on this test's new Application, so each test gets its own callback and its
        // own map.
        app.registerActivityLifecycleCallbacks(KeepLaunchIntent())
        // SupabaseProvider.client lives for the whole process, so a session from an earlier test
        // would otherwise sign this test in.
        call { SupabaseProvider.client.auth.clearSession() }
        setUp()
        // Compose's main dispatcher outlives the test whose looper reset dropped its queued run; the global snapshot
        // manager then no longer applies state written outside composition (setLanguage in setUp), and Compose never idles.
        Snapshot.sendApplyNotifications()
    }

    /** Signs in through the app's client, as the auth screen would; returns the user id. */
    fun signIn(email: String, password: String = SupabaseStub.PASSWORD): String = call {
        SupabaseProvider.client.auth.signInWith(Email) { this.email = email; this.password = password }
        // Returns the id of the user that the client now holds after the sign-in.
        SupabaseProvider.client.auth.currentUserOrNull()!!.id
    }

    /** A confirmed user (with a "profiles" row when [profile] is given), signed in; returns its id. */
    fun signInNewUser(email: String = "user@example.com", profile: JsonObject? = null): String =
        SupabaseStub.createUser(email, profile = profile).also { signIn(email) }

    // Blocks the calling thread; a call that hangs fails with a timeout after 20 s instead of
    // stalling the test.
    private fun <T> call(block: suspend () -> T): T = runBlocking { withTimeout(20_000) { block() } }
}

/**
 * Compose's test rule resumes effects (LaunchedEffect, rememberCoroutineScope) on whichever thread ended their network
 * call, where on a device they resume on the main thread; the app's navigation or Toast after a request then fails
 * ("must be called on the main thread", "Can't toast on a thread that has not called Looper.prepare()"). Its frame clock
 * resumes them through a test dispatcher of its own (Compose 1.7.6): off the main thread, queue them on that
 * dispatcher's scheduler instead, which the rule's clock runs on the main thread (waitUntil, waitForIdle, actions).
 */
@OptIn(ExperimentalTestApi::class)
private fun resumeEffectsOnMain(rule: AndroidComposeTestRule<*, *>) {
    // getDeclaredField sees only the given class, hence the explicit owner for frameClock, which
    // is declared on AndroidComposeUiTestEnvironment rather than on the environment's runtime
    // class.
    fun Any.field(name: String, owner: Class<*> = javaClass) = owner.getDeclaredField(name).apply { isAccessible = true }
    val environment = rule.field("environment").get(rule)
    val clock = environment.field("frameClock", AndroidComposeUiTestEnvironment::class.java).get(environment)
    val interceptor = clock.javaClass.getMethod("getContinuationInterceptor").invoke(clock)
    val parent = interceptor.field("parentDispatcher")
    // Swaps the interceptor's parent dispatcher, so work the frame clock dispatches now goes
    // through MainThreadDispatcher.
    parent.set(interceptor, MainThreadDispatcher)
}

private object MainThreadDispatcher : CoroutineDispatcher() {
    /**
     * Always true, so every resumption passes through dispatch and its thread check.
     */
    override fun isDispatchNeeded(context: CoroutineContext) = true
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Runs inline when already on the main thread; otherwise it posts to the main looper,
        // where the Compose rule's waits, which idle that looper, run it.
        if (Looper.myLooper() == Looper.getMainLooper()) block.run() else Handler(Looper.getMainLooper()).post(block)
    }
}

/**
 * ActivityScenario recognises its activity by the launch intent; MainActivity.onNewIntent replaces it (setIntent), after
 * which the scenario ignores the activity's destroy and close() waits forever. Put the launch intent back on pause.
 */
private class KeepLaunchIntent : Application.ActivityLifecycleCallbacks {
    /**
     * Weak keys let a destroyed activity be collected without a removal in onActivityDestroyed.
     */
    private val launch = WeakHashMap<Activity, Intent>()
    /**
     * Before onCreate the activity's intent is still the one it was launched with, which is the
     * intent the scenario matches on.
     */
    override fun onActivityPreCreated(activity: Activity, state: Bundle?) { launch[activity] = activity.intent }
    /**
     * Restores that launch intent before each pause, so a later destroy is matched to the scenario
     * again.
     */
    override fun onActivityPrePaused(activity: Activity) { launch[activity]?.let { activity.intent = it } }
    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

/** Polls [condition] for up to [timeoutMs], running the main looper in between (tests without the Compose rule). */
fun awaitUntil(timeoutMs: Long = 10_000, message: () -> String = { "timed out" }, condition: () -> Boolean) {
    // Wall-clock deadline; the main looper is idled rather than advanced, so posted work runs
    // without moving the clock forward.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Idles only on the main thread; a call from another thread just polls every 10 ms.
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        // The condition is checked before the deadline, so a condition that holds on the last poll
        // still passes.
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
    // onActivity runs this block on the main thread, which is where callActivityOnNewIntent has to
    // be called.
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
    activity.intent = launch
}
