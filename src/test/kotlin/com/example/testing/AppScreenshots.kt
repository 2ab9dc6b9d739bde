/*
 * Walks MainActivity twice, first signed out and then as a contributor with profile and consent,
 * saving a numbered PNG each time the screen settles on something new. Between the two launches,
 * launch creates the user and its consents row, so the second launch begins with a session and
 * consent in place; it then taps every Tab-role node in turn. record advances the Compose clock
 * and the main looper by hand and compares a signature of the semantics tree built by words, and
 * the saved field numbers files across both launches.
 */
package com.example.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.MainActivity
import com.example.stub.SupabaseStub
import com.example.stub.SupabaseStub.obj
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app's MainActivity under Robolectric against the Supabase stand-in and saves a
 * PNG of each screen it shows under target/screenshots/ —
 *     mvn test -Dtest=AppScreenshots -Dsurefire.failIfNoSpecifiedTests=false
 * First signed out (splash, auth), then as a demo contributor with consent and profile (Home, then each bottom-bar tab).
 * Not a test: its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class AppScreenshots {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Cleared when JUnit creates the class instance, so every run starts from an empty folder.
     */
    private val dir = File("target/screenshots").apply { deleteRecursively(); mkdirs() }
    private var saved = 0

    @Test
    fun launch() {
        // This first launch sees AppRule's signed-out state.
        ActivityScenario.launch(MainActivity::class.java).use { it.record(8_000) }
        val id = app.signInNewUser("demo@tadwin.example", obj("full_name" to "Amina Demo", "birth_wilaya" to "16 - Alger (الجزائر)",
            "residence_wilaya" to "16 - Alger (الجزائر)", "gender" to "أنثى (Femme)", "birth_year" to 1995))
        SupabaseStub.insert("consents", obj("user_id" to id, "privacy_policy_version" to "1.5",
            "terms_of_service_version" to "1.2", "cookies_policy_version" to "1.5", "accepted_at" to 0, "app_version" to "1.14.0", "language" to "ar"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.record(8_000)
            val tabs = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
            // The tab count is read once, but each tab is looked up again, because a click
            // recomposes the tree.
            for (i in compose.onAllNodes(tabs).fetchSemanticsNodes().indices) {
                compose.onAllNodes(tabs)[i].performClick()
                scenario.record(4_000)
            }
        }
        println("AppScreenshots: $saved screens saved in ${dir.absolutePath}")
    }

    /** For [ms], saves each screen that stays unchanged (its texts and tags) for about half a second. */
    private fun ActivityScenario<MainActivity>.record(ms: Long) {
        var last = ""; var candidate = ""; var stable = 0
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Moves Compose's clock 100 ms and runs the looper by hand, then sleeps 100 ms of real
            // time so that network threads can progress.
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
            val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            val sig = roots.joinToString("|") { words(it).joinToString(",") }
            // A new signature resets the count; five equal polls after it, about half a second,
            // save once, and sig != last skips a repeat of the screen just saved while a return to
            // an earlier screen is still saved.
            if (sig != candidate) { candidate = sig; stable = 0 } else if (++stable == 5 && sig != last) {
                last = sig
                // Named after the first tag ending in _screen, e.g. file 03 of recordings_screen
                // becomes "03-recordings_screen.png".
                val name = roots.flatMap(::words).firstOrNull { it.endsWith("_screen") } ?: "screen"
                // the activity's window drawn in software (Robolectric's native graphics); captureToImage waits for a
                // frame that never comes on this thread
                onActivity { activity ->
                    val view = activity.window.decorView
                    val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(image))
                    File(dir, "%02d-%s.png".format(++saved, name)).outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }

    /**
     * Depth-first over the unmerged tree: a node's test tag first, then its texts, then its
     * children's words.
     */
    private fun words(n: SemanticsNode): List<String> = listOfNotNull(n.config.getOrNull(SemanticsProperties.TestTag)) +
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::words)
}
