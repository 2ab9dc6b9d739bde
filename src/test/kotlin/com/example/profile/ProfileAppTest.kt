/*
 * Robolectric tests that seed the Supabase stub, start MainActivity signed in, drive the Compose
 * UI by test tags and then read the stub's tables to check what the app wrote. The rules run in
 * order: TestName first, so AppRule's block can look up the current method's seed in setUps, then
 * the app with its data, then the compose rule that launches the activity. Setups that need it
 * store the user id, and the assertions match rows against it.
 */
package com.example.profile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.TadwinApplication
import com.example.presentation.navigation.hasCurrentConsent
import com.example.shell.completeProfile
import com.example.shell.consentedUser
import com.example.stub.SupabaseStub
import com.example.testing.AppRule
import com.example.testing.waitFor
import com.example.testing.waitForTag
import com.example.testing.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Consent, profile setup and the profile screen from the app's start against the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileAppTest {
    /**
     * Order 0, so the method name is known by the time AppRule's setup block runs.
     */
    @get:Rule(order = 0) val name = TestName()
    /**
     * getValue throws for a test method with no entry in setUps, so every new test needs one;
     * `this` is the AppRule, which each setup lambda takes as its receiver.
     */
    @get:Rule(order = 1) val app = AppRule { setUps.getValue(name.methodName)(this) }
    /**
     * Innermost rule, so the activity launches only after the seeded data and sign-in are in
     * place.
     */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Only the setups for the consent and setup tests assign it; profileRow is used only where it
     * is set.
     */
    private var userId = ""
    private val setUps: Map<String, AppRule.() -> Unit> = mapOf(
        "acceptingTheConsentSavesVersion15AndOpensProfileSetup" to { userId = signInNewUser("consent@example.com") },
        // Everything but the gender is on file, so the form opens with one issue left.
        "setupScrollsToTheMissingGenderThenSavesAndOpensHome" to {
            // consentedUser returns the new user's id, which profileRow later matches.
            userId = consentedUser("setup@example.com", completeProfile("gender" to null))
            signIn("setup@example.com")
        },
        "editingFromTheProfileReturnsThereWithTheNewName" to {
            consentedUser("edit@example.com", completeProfile())
            signIn("edit@example.com")
        },
        "profileLinksReachTheirScreensDeletionAndSignOut" to {
            consentedUser("links@example.com", completeProfile())
            signIn("links@example.com")
        },
    )

    /**
     * single throws unless exactly one profiles row has this id, so a missing or duplicated
     * profile fails here.
     */
    private fun profileRow() = SupabaseStub.rows("profiles").single { it["id"]?.jsonPrimitive?.content == userId }

    @Test
    fun acceptingTheConsentSavesVersion15AndOpensProfileSetup() {
        // Waits until the consent screen is composed, since clicking before that would find no
        // node.
        compose.waitForTag("consent_accept_button")
        compose.onNodeWithTag("consent_accept_button").performClick()
        // The setup list appearing shows that accepting routes to profile setup.
        compose.waitForTag("profile_setup_list")
        // single also proves that accepting wrote exactly one consent row.
        val consent = SupabaseStub.rows("consents").single()
        assertEquals(userId, consent["user_id"]?.jsonPrimitive?.content)
        assertEquals("1.5", consent["privacy_policy_version"]?.jsonPrimitive?.content)
        // The start check reads the same record, so the next start skips the consent screen.
        assertTrue(runBlocking { hasCurrentConsent((app.app as TadwinApplication).container, userId) })
    }

    @Test
    fun setupScrollsToTheMissingGenderThenSavesAndOpensHome() {
        // The first save runs with the gender still empty, so it fails validation and scrolls to
        // the gender item instead of saving.
        compose.waitForTag("save_profile_button_sticky")
        compose.onNodeWithTag("save_profile_button_sticky").performClick()
        // Item 8 is composed only once the list has scrolled to it.
        compose.waitForText("اختر الجنس لإكمال الملف.")
        // The label clicked and the stored gender value asserted below differ, so the save maps
        // the shown option to its stored text.
        compose.onNodeWithText("أنثى").performClick()
        compose.onNodeWithTag("save_profile_button_sticky").performClick()
        // The home tasks button appearing shows that the second save passed and navigated home.
        compose.waitForTag("home_open_tasks")
        val row = profileRow()
        assertEquals("أنثى (Femme)", row["gender"]?.jsonPrimitive?.content)
        // birth_year is the fixture's value, showing that the save kept the fields already on
        // file.
        assertEquals("1990", row["birth_year"]?.jsonPrimitive?.content)
    }

    @Test
    fun editingFromTheProfileReturnsThereWithTheNewName() {
        compose.waitForTag("nav_profile")
        compose.onNodeWithTag("nav_profile").performClick()
        compose.waitForTag("profile_edit_button")
        // performScrollTo first, because the button can lie below the visible part of the profile
        // screen.
        compose.onNodeWithTag("profile_edit_button").performScrollTo().performClick()
        compose.waitForTag("profile_full_name_input")
        // performTextReplacement replaces the whole field, so the fixture's name is not kept in
        // front of the new one.
        compose.onNodeWithTag("profile_full_name_input").performTextReplacement("Amina Nouveau")
        compose.onNodeWithTag("save_profile_button_sticky").performClick()
        // After saving, the edit flow goes back to the profile summary rather than home.
        compose.waitForTag("profile_summary")
        compose.waitForText("Amina Nouveau")
        assertEquals("تم حفظ بيانات الملف الشخصي بنجاح!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun profileLinksReachTheirScreensDeletionAndSignOut() {
        compose.waitForTag("nav_profile")
        compose.onNodeWithTag("nav_profile").performClick()
        compose.waitForTag("profile_terms_link")
        // The terms link opens a legal screen whose own back button returns to the profile.
        compose.onNodeWithTag("profile_terms_link").performScrollTo().performClick()
        compose.waitForTag("legal_terms")
        compose.onNodeWithTag("legal_back").performClick()
        compose.waitForTag("profile_support_button")
        compose.onNodeWithTag("profile_support_button").performScrollTo().performClick()
        compose.waitForTag("support_send")
        // The support screen is left through the activity's back dispatcher instead, as a system
        // back would.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForTag("profile_delete_account_button")
        compose.onNodeWithTag("profile_delete_account_button").performScrollTo().performClick()
        // Confirming deletion keeps the user signed in, with the account shown as frozen.
        compose.onNodeWithTag("profile_delete_confirm").performClick()
        compose.waitForTag("profile_frozen_notice")
        // Sign-out is still offered on the frozen profile and ends on the auth screen.
        compose.onNodeWithTag("profile_sign_out_button").performScrollTo().performClick()
        compose.waitForTag("auth_screen")
    }
}
