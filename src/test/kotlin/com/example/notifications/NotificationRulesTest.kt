/*
 * Tests the notification rules without going through the UI. It checks the notification id read
 * from push data and intents, the trusted destination built from a row's kind and id, and the
 * route chosen when the account is frozen. It also checks the registration store's consent and
 * locale values. Robolectric supplies the intents and the context the store needs.
 */
package com.example.notifications

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.core.notifications.LocalPushConsent
import com.example.core.notifications.NotificationPayloadParser
import com.example.core.notifications.NotificationRegistrationStore
import com.example.domain.model.InboxNotification
import com.example.domain.model.NotificationCategory
import com.example.domain.model.NotificationLifecycleState
import com.example.domain.model.TrustedNotificationDestination
import com.example.domain.model.toTrustedDestination
import com.example.presentation.navigation.Screen
import com.example.presentation.navigation.notificationDestinationRoute
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {
    /**
     * Only the destination kind and id vary; the row's own id is always n1, which is what General
     * falls back to.
     */
    private fun notification(type: String?, id: String?) = InboxNotification(
        "n1", NotificationCategory.NEWS, "", "", "", "", type, id, NotificationLifecycleState.DELIVERED, 0,
    )

    @Test
    fun payloadGivesOnlyAPlainNotificationId() {
        // Surrounding spaces are trimmed; letters, digits, hyphens and underscores are kept.
        assertEquals("3f2a-b_9", NotificationPayloadParser.fromData(mapOf("notification_id" to " 3f2a-b_9 ")))
        // Empty, blank, path-like and query-like values are rejected, and so is a value of 65
        // characters.
        listOf("", " ", "../inbox", "a/b", "x?y=1", "x".repeat(65)).forEach {
            assertNull(it, NotificationPayloadParser.fromData(mapOf("notification_id" to it)))
        }
        // Only the notification_id key is read.
        assertNull(NotificationPayloadParser.fromData(mapOf("id" to "n1")))
        assertEquals("n1", NotificationPayloadParser.fromIntent(Intent().putExtra("notification_id", "n1")))
        assertNull(NotificationPayloadParser.fromIntent(null))
    }

    @Test
    fun destinationsComeOnlyFromKnownKindsAndPlainIds() {
        assertEquals(TrustedNotificationDestination.Task("t1"), notification("task", "t1").toTrustedDestination())
        assertEquals(TrustedNotificationDestination.Gift("g1"), notification("reward_request", "g1").toTrustedDestination())
        // A known kind with an unusable id keeps its kind but drops the id.
        assertEquals(TrustedNotificationDestination.Support(null), notification("support", "s/1").toTrustedDestination())
        assertEquals(TrustedNotificationDestination.Rewards, notification("rewards", null).toTrustedDestination())
        // An id with a query character or an unknown kind falls back to General with the
        // notification's own id.
        assertEquals(TrustedNotificationDestination.General("n1"), notification("task", "t1?x").toTrustedDestination())
        assertEquals(TrustedNotificationDestination.General("n1"), notification("https://example.com", "t1").toTrustedDestination())
    }

    @Test
    fun frozenAccountIsSentToProfileUnlessSupportOrGeneral() {
        assertEquals(Screen.TaskNotification.createRoute("t1"), notificationDestinationRoute(notification("task", "t1"), false))
        // For a frozen account, task and gift destinations go to Profile instead.
        assertEquals(Screen.Profile.route, notificationDestinationRoute(notification("task", "t1"), true))
        assertEquals(Screen.Profile.route, notificationDestinationRoute(notification("gift", "g1"), true))
        // Support and general destinations still open their own screens when the account is
        // frozen.
        assertEquals(Screen.SupportNotification.createRoute("s1"), notificationDestinationRoute(notification("support", "s1"), true))
        assertEquals(Screen.NotificationDetail.createRoute("n1"), notificationDestinationRoute(notification(null, null), true))
    }

    @Test
    fun storeConsentStartsUnknownAndLocaleKeepsOnlyArabicOrFrench() = runBlocking {
        val store = NotificationRegistrationStore(ApplicationProvider.getApplicationContext())
        // Starts from an empty store, so the first consent read is UNKNOWN.
        clearPushStore(store)
        assertEquals(LocalPushConsent.UNKNOWN, store.currentConsent())
        // The operating system's answer overrides consent both ways, from false to DENIED and from
        // true to GRANTED.
        store.markOsResult(false)
        assertEquals(LocalPushConsent.DENIED, store.currentConsent())
        store.markOsResult(true)
        assertEquals(LocalPushConsent.GRANTED, store.currentConsent())
        assertEquals("ar", store.currentLocale())
        // An unsupported locale is ignored: the current locale stays the Arabic default and
        // nothing is stored. French is then kept.
        store.setLocale("de")
        assertEquals("ar", store.currentLocale())
        assertNull(store.storedLocale())
        store.setLocale("fr")
        assertEquals("fr", store.currentLocale())
    }
}
