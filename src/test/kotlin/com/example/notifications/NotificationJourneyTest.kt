/*
 * Runs the notifications inbox, the permission prompt, the preferences and push handling inside
 * the full app. AppRule clears the local push store, creates a consented user with a complete
 * profile and then signs in. Between those steps it runs any extra setup that setUps holds for the
 * current test name. Notification rows are seeded in SupabaseStub, and their state is read back
 * from its tables. Push is driven through TadwinFirebaseMessagingService built by Robolectric.
 */
package com.example.notifications

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.core.notifications.LocalPushConsent
import com.example.core.notifications.NotificationRegistrationStore
import com.example.core.notifications.TadwinFirebaseMessagingService
import com.example.core.utils.AppLanguageManager
import com.example.shell.completeProfile
import com.example.shell.consentedUser
import com.example.stub.SupabaseStub
import com.example.stub.SupabaseStub.obj
import com.example.testing.AppRule
import com.example.testing.sendNewIntent
import com.example.testing.waitFor
import com.example.testing.waitForTag
import com.example.testing.waitForText
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The notifications inbox, preferences and push from the app's start, signed in as a consented user with a complete profile. */
@RunWith(RobolectricTestRunner::class)
class NotificationJourneyTest {
    /**
     * Order 0 gives TestName its method name before AppRule's setup looks it up.
     */
    @get:Rule(order = 0) val name = TestName()
    @get:Rule(order = 1) val app = AppRule {
        // Consent or a registration left over from an earlier test would change which prompt
        // appears, so the store is emptied first.
        runBlocking { clearPushStore(store) }
        userId = consentedUser("push@example.com", completeProfile())
        // Runs after the user exists but before sign-in, so seeded rows, permissions and language
        // are in place when the signed-in app starts.
        setUps[name.methodName]?.invoke(this)
        signIn("push@example.com")
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var userId: String
    /**
     * Built on first use inside the rule, not while the test instance is constructed.
     */
    private val store: NotificationRegistrationStore by lazy { NotificationRegistrationStore(ApplicationProvider.getApplicationContext()) }

    /**
     * Uses the same text for Arabic and French, so whichever language is shown reads the same.
     */
    private fun notification(id: String, title: String, body: String, type: String? = null, target: String? = null) = obj(
        "id" to id, "user_id" to userId, "category" to "news", "title_ar" to title, "title_fr" to title,
        "body_ar" to body, "body_fr" to body, "destination_type" to type, "destination_id" to target, "state" to "delivered",
    )

    /**
     * Gives null for a missing key or a non-primitive value. A JSON null becomes the text "null",
     * because JsonNull is a JsonPrimitive.
     */
    private fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.content
    private fun state(id: String) = SupabaseStub.rows("notifications").first { it.text("id") == id }.text("state")
    private fun registration(fid: String) = SupabaseStub.rows("push_registrations").firstOrNull { it.text("installation_id") == fid }
    /**
     * Waits for the node to appear before clicking it, since screens load asynchronously.
     */
    private fun tap(tag: String) = compose.waitForTag(tag).also { compose.onNodeWithTag(tag).performClick() }
    private fun grantOsPermission() = shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Keys must match the test method names exactly; a test without a key gets only the common
     * setup.
     */
    private val setUps: Map<String, AppRule.() -> Unit> = mapOf(
        "inboxOpensToTrustedDestinationsAndMarksState" to {
            SupabaseStub.insert(
                "notifications",
                notification("n-info", "إعلان", "النص الكامل للإعلان"),
                notification("n-task", "مهمة جديدة", "سجّل مهمة الطقس", "task", "task-read-weather"),
                notification("n-old", "قديم", "إشعار قديم"),
            )
        },
        "promptAllowSyncsTheRegistration" to {
            grantOsPermission()
            runBlocking { store.setRegistration("fid-allow", null) }
        },
        "pushIsBoundShownOnlyWithConsentInTheLanguageAndOpensTheApp" to {
            grantOsPermission()
            runBlocking { store.setPushConsent(LocalPushConsent.GRANTED) }
            // Switches the app to French; the test restores Arabic in its finally block.
            AppLanguageManager.setLanguage("fr")
            SupabaseStub.insert("notifications", notification("n-push", "Cadeau envoyé", "Votre recharge est partie."))
        },
    )

    @Test
    fun inboxOpensToTrustedDestinationsAndMarksState() {
        tap("home_notifications")
        // Opening a plain row shows its full body and marks it read.
        tap("notification_row_n-info")
        compose.waitForText("النص الكامل للإعلان")
        compose.waitFor { state("n-info") == "read" }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // A row with a task destination opens the task list screen and marks the row opened rather
        // than read.
        tap("notification_row_n-task")
        compose.waitForText("قائمة المهام الصوتية")
        compose.waitFor { state("n-task") == "opened" }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Marking everything read also covers the row that was never opened.
        tap("notifications_mark_all_read")
        compose.waitFor { state("n-old") == "read" }
    }

    @Test
    fun promptDeclineIsRecordedAndPreferencesToggle() {
        // Declining the prompt is stored as DENIED consent.
        tap("notification_prompt_decline")
        compose.waitFor { runBlocking { store.currentConsent() } == LocalPushConsent.DENIED }
        tap("home_notifications")
        tap("notifications_preferences")
        tap("notification_preference_tasks")
        // The account category cannot be switched off.
        compose.onNodeWithTag("notification_preference_account").assertIsNotEnabled()
        // Toggling tasks must reach the server as a disabled preference row for this user.
        compose.waitFor {
            SupabaseStub.rows("notification_preferences").any {
                it.text("user_id") == userId && it.text("category") == "tasks" && it.text("enabled") == "false"
            }
        }
    }

    @Test
    fun promptAllowSyncsTheRegistration() {
        // Allowing the prompt binds the stored installation to this user, records GRANTED and
        // marks the registration active.
        tap("notification_prompt_allow")
        compose.waitFor { registration("fid-allow")?.text("user_id") == userId }
        assertEquals(LocalPushConsent.GRANTED, runBlocking { store.currentConsent() })
        assertEquals("true", registration("fid-allow")?.text("active"))
    }

    @Test
    fun pushIsBoundShownOnlyWithConsentInTheLanguageAndOpensTheApp() {
        try {
            // Waits until the store has bound the signed-in user, so the new registration is tied
            // to that user.
            compose.waitFor { runBlocking { store.boundUserId() } == userId }
            val service = Robolectric.buildService(TadwinFirebaseMessagingService::class.java).create().get()
            service.onRegistered("fid-push")
            compose.waitFor { registration("fid-push")?.text("user_id") == userId }
            // The registration carries the app language chosen during setup.
            assertEquals("fr", registration("fid-push")?.text("locale"))

            val notifications = shadowOf(app.app.getSystemService(NotificationManager::class.java))
            runBlocking { store.setPushConsent(LocalPushConsent.DENIED) }
            service.onMessageReceived(RemoteMessage(bundleOf("notification_id" to "n-denied")))
            // With consent denied nothing should appear; the pause gives any asynchronous display
            // time to happen before the count is checked.
            Thread.sleep(500)
            assertEquals(0, notifications.allNotifications.size)
            runBlocking { store.setPushConsent(LocalPushConsent.GRANTED) }
            service.onMessageReceived(RemoteMessage(bundleOf("notification_id" to "n-push")))
            compose.waitFor { notifications.allNotifications.size == 1 }
            val shown = notifications.allNotifications.single()
            // The shown title is a generic French title, not the notification's own title.
            assertEquals("Nouvelle notification", shown.extras.getString("android.title"))

            // Takes the intent saved in the notification's PendingIntent and delivers it to the
            // activity, as a tap would. The detail then opens and the row is marked read.
            val tap = shadowOf(shown.contentIntent).savedIntent
            compose.activityRule.scenario.sendNewIntent(tap)
            compose.waitForText("Votre recharge est partie.")
            compose.waitFor { state("n-push") == "read" }
        } finally {
            AppLanguageManager.setLanguage("ar")
        }
    }
}
