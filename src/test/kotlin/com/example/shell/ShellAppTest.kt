/*
 * Robolectric tests of the app shell. Each method name picks a setup in setUps that seeds the
 * Supabase stub and signs in before MainActivity launches. The tests then check the home figures,
 * the enforcement of the app settings, routing for a frozen account and the stored language
 * choice. The rules are ordered so AppRule knows the method name and the activity starts last; the
 * checks go through test tags, displayed text and the stub's rows.
 */
package com.example.shell

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.MainActivity
import com.example.core.notifications.NotificationRegistrationStore
import com.example.core.utils.AppLanguageManager
import com.example.data.remote.SupabaseProvider
import com.example.stub.SupabaseStub
import com.example.stub.SupabaseStub.obj
import com.example.testing.AppRule
import com.example.testing.sendNewIntent
import com.example.testing.waitFor
import com.example.testing.waitForTag
import com.example.testing.waitForText
import io.github.jan.supabase.postgrest.from
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Home, the frozen account (with a notification's redirect), language and app settings from the app's start; each test's data is set up (below) before MainActivity starts. */
@RunWith(RobolectricTestRunner::class)
class ShellAppTest {
    @get:Rule(order = 0) val name = TestName()
    /**
     * getValue throws for a method without an entry in setUps.
     */
    @get:Rule(order = 1) val app = AppRule { setUps.getValue(name.methodName)(this) }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private val setUps: Map<String, AppRule.() -> Unit> = mapOf(
        "homeShowsTheFiguresAndOpensNotificationsAndTasks" to {
            // quality_score 87.5 feeds the quality figure shown on home.
            val id = consentedUser("home@example.com", completeProfile("quality_score" to 87.5))
            SupabaseStub.insert("reward_wallets", obj("user_id" to id, "points" to 250, "held_points" to 40))
            // The first two submissions are dated now and the accepted ones two days earlier, so
            // only the first two fall on today.
            val now = Instant.now()
            val earlier = now.minus(2, ChronoUnit.DAYS)
            // score defaults to null, so the submissions without one carry a null quality_score.
            fun submission(seconds: Int, status: String, at: Instant, score: Double? = null) = obj(
                "task_id" to "task-read-weather", "contributor_id" to id, "audio_path" to "a.wav", "duration_sec" to seconds,
                "status" to status, "quality_score" to score, "created_at" to at.toString(),
            )
            // 90 s under review and 600 s cancelled today, then 150 s and 210 s accepted two days
            // ago with scores 95 and 80.
            SupabaseStub.insert(
                "recording_submissions",
                submission(90, "under_review", now), submission(600, "cancelled", now),
                submission(150, "accepted", earlier, 95.0), submission(210, "accepted", earlier, 80.0),
            )
            // One delivered notification, which the unread badge on home reflects.
            SupabaseStub.insert("notifications", obj("user_id" to id, "category" to "news", "title_ar" to "خبر جديد", "title_fr" to "Nouvelle", "state" to "delivered"))
            signIn("home@example.com")
        },
        "appSettingsForceTheUpdateAndRefuseTasksInMaintenance" to {
            consentedUser("settings@example.com", completeProfile())
            runBlocking {
                // Goes through the real client to the stub and updates the existing default
                // settings row rather than inserting one.
                SupabaseProvider.client.from("app_settings").update({
                    set("maintenance_mode", true)
                    set("minimum_app_version", "1.15.0")
                }) { filter { eq("id", "default") } }
            }
            signIn("settings@example.com")
        },
        "frozenAccountKeepsOnlyTheProfile" to {
            // activity_frozen on the profile makes the start routing open the profile instead of
            // home.
            val id = consentedUser("frozen@example.com", completeProfile("activity_frozen" to true))
            // The notification has an explicit id so the intent in the test can name it.
            SupabaseStub.insert(
                "notifications",
                obj("id" to "n-task", "user_id" to id, "category" to "tasks", "title_ar" to "مهمة", "title_fr" to "Tâche",
                    "destination_type" to "task", "destination_id" to "task-read-weather", "state" to "delivered"),
            )
            signIn("frozen@example.com")
        },
        "languageSwitchesToFrenchAndIsStored" to {
            consentedUser("lang@example.com", completeProfile())
            signIn("lang@example.com")
        },
    )

    @Test
    fun homeShowsTheFiguresAndOpensNotificationsAndTasks() {
        // Waits for the greeting that carries the profile's full name.
        compose.waitForText("مرحبًا، Amina Test")
        // Points; today 90 s (the cancelled 600 s left out); 150 + 210 s accepted; 90 s in review.
        listOf("250", "40", "1.5 / 120", "6.0").forEach { compose.waitForText(it) }
        // Level 1 with the 150 s scoring at least 90; the score 87.5 rounds half to even.
        compose.waitForText("2.5 من 60.0 دقيقة متقدمة")
        // Half to even sends 87.5 to 88 because 88 is even, while 86.5 would give 86.
        compose.waitForText("درجة الجودة: 88")
        compose.waitForTag("home_unread_badge")
        compose.onNodeWithTag("home_notifications").performClick()
        compose.waitForText("خبر جديد")
        // The system back from the notifications screen returns to home.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForTag("home_open_tasks")
        // performScrollTo, because the tasks button can sit below the figures.
        compose.onNodeWithTag("home_open_tasks").performScrollTo().performClick()
        compose.waitForText("قائمة المهام الصوتية")
    }

    @Test
    fun appSettingsForceTheUpdateAndRefuseTasksInMaintenance() {
        // The required-update notice appears, yet the home tasks button is still reachable below.
        compose.waitForText("Mise à jour requise")
        compose.waitForTag("home_open_tasks")
        compose.onNodeWithTag("home_open_tasks").performScrollTo().performClick()
        // In maintenance, tapping tasks only posts a toast and home stays in place, as the next
        // line checks.
        assertEquals("التسجيلات متوقفة مؤقتًا للصيانة.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithTag("home_open_tasks").assertExists()
    }

    @Test
    fun frozenAccountKeepsOnlyTheProfile() {
        compose.waitForTag("profile_frozen_notice")
        compose.waitForTag("nav_profile")
        // Home's navigation item is not composed at all for a frozen account.
        assertEquals(0, compose.onAllNodesWithTag("nav_home").fetchSemanticsNodes().size)
        // a tapped task notification is opened, but a frozen account stays on its profile
        compose.activityRule.scenario.sendNewIntent(Intent(app.app, MainActivity::class.java).putExtra("notification_id", "n-task"))
        // The stub row turning "opened" shows that the app marked it; single holds because the
        // setup added one notification.
        compose.waitFor { SupabaseStub.rows("notifications").single().getValue("state").jsonPrimitive.content == "opened" }
        compose.waitForTag("profile_frozen_notice")
        // The task list title never appears, so the notification's task destination was not
        // followed.
        assertEquals(0, compose.onAllNodesWithText("قائمة المهام الصوتية").fetchSemanticsNodes().size)
    }

    @Test
    fun languageSwitchesToFrenchAndIsStored() {
        // The finally restores Arabic so the process-wide language manager does not carry French
        // into later tests.
        try {
            compose.waitForText("مرحبًا، Amina Test")
            compose.onNodeWithText("Français").performClick()
            compose.waitForText("Bonjour, Amina Test")
            // Polled, since the stored locale can lag behind the visible switch.
            compose.waitFor { runBlocking { NotificationRegistrationStore(app.app).storedLocale() } == "fr" }
            // a restart: the language manager starts afresh on the device default and reads the stored choice back
            AppLanguageManager::class.java.getDeclaredField("registrationStore").apply { isAccessible = true }.set(AppLanguageManager, null)
            compose.runOnUiThread { AppLanguageManager.setLanguage("ar") }
            // initialize must read French back from the store, and recreate rebuilds the activity,
            // which has to greet in French again.
            AppLanguageManager.initialize(app.app)
            compose.activityRule.scenario.recreate()
            compose.waitForText("Bonjour, Amina Test")
        } finally {
            AppLanguageManager.setLanguage("ar")
        }
    }
}
