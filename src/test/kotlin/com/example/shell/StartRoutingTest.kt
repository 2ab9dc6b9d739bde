/*
 * Checks the start routing in two ways: authenticatedDestination called directly for four seeded
 * users, and a full app start for a new user without consent. The direct calls fix the order of
 * checks. A missing or outdated consent wins over everything, a freeze then sends the user to the
 * profile, and only after that does completeness choose between setup and home.
 */
package com.example.shell

import com.example.MainActivity
import com.example.TadwinApplication
import com.example.presentation.navigation.Screen
import com.example.presentation.navigation.authenticatedDestination
import com.example.stub.SupabaseStub
import com.example.stub.SupabaseStub.obj
import com.example.testing.AppRule
import com.example.testing.waitForText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartRoutingTest {
    /**
     * No setup block and no compose rule: the users are created inside the test and no activity is
     * launched.
     */
    @get:Rule(order = 0) val app = AppRule()

    @Test
    fun consentIsCheckedFirstThenTheFreezeThenTheProfile() = runBlocking {
        val container = (app.app as TadwinApplication).container
        val noConsent = SupabaseStub.createUser("a@example.com", profile = completeProfile())
        // Consent version 1.4 is older than the 1.5 the app saves, so it routes like no consent.
        val oldConsent = consentedUser("b@example.com", completeProfile(), version = "1.4")
        // A profile with only a name, so it is incomplete.
        val incomplete = consentedUser("c@example.com", obj("full_name" to "C"))
        val complete = consentedUser("d@example.com", completeProfile())
        // Even a frozen user goes to consent first when no consent row exists.
        assertEquals(Screen.OnboardingConsent.route, authenticatedDestination(container, noConsent, activityFrozen = true))
        assertEquals(Screen.OnboardingConsent.route, authenticatedDestination(container, oldConsent, activityFrozen = false))
        // The same incomplete user goes to the profile when frozen and to setup when not.
        assertEquals(Screen.Profile.route, authenticatedDestination(container, incomplete, activityFrozen = true))
        assertEquals(Screen.ProfileSetup.route, authenticatedDestination(container, incomplete, activityFrozen = false))
        assertEquals(Screen.Home.route, authenticatedDestination(container, complete, activityFrozen = false))
    }
}

@RunWith(RobolectricTestRunner::class)
class StartForNewUserTest {
    /**
     * A new user who is signed in with only a name and no consent row.
     */
    @get:Rule(order = 0) val app = AppRule { signInNewUser("new@example.com", profile = obj("full_name" to "New")) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedInUserWithoutConsentStartsOnTheConsentScreen() {
        compose.waitForText("الموافقة على المشاركة")
    }
}
