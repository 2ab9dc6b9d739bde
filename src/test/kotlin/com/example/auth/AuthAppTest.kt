/*
 * Drives MainActivity's authentication screen under Robolectric by typing into and tapping nodes
 * found by Compose test tags. AppRule is the outer rule, so its setup runs before the compose rule
 * launches the activity. SupabaseStub supplies users, emailed codes, the recorded request log and
 * the OAuth callback URL. Reaching the consent screen, together with the client's current user
 * email, counts as signed in. Expected messages go through tr, so they match whichever app
 * language is active.
 */
package com.example.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.core.utils.AppLanguageManager.tr
import com.example.data.remote.SupabaseProvider
import com.example.stub.SupabaseStub
import com.example.testing.AppRule
import com.example.testing.sendNewIntent
import com.example.testing.waitFor
import com.example.testing.waitForTag
import com.example.testing.waitForText
import io.github.jan.supabase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in, sign-up, password recovery and Google sign-in from the app's start against the Supabase stand-in; a signed-in user without consent lands on consent. */
@RunWith(RobolectricTestRunner::class)
class AuthAppTest {
    /**
     * Order 0 makes this the outermost rule, so it starts before the activity launches and
     * finishes after it closes.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * performTextReplacement replaces the whole field, so typing a second password overwrites the
     * first instead of appending to it.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performClick()
    /**
     * A freshly signed-in user has no consent yet, so the consent accept button appearing marks
     * the end of sign-in. The email check then confirms which account the client holds.
     */
    private fun awaitSignedIn(email: String) {
        compose.waitForTag("consent_accept_button")
        assertEquals(email, SupabaseProvider.client.auth.currentUserOrNull()?.email)
    }
    /**
     * Switches the form to sign-up and fills name, email and a password. It returns only once the
     * code field is shown, so callers can read the emailed code straight away.
     */
    private fun signUpUntilTheCode(email: String) {
        tap("auth_switch_mode")
        type("auth_full_name", "Ada Lovelace")
        type("auth_email", email)
        type("auth_password", "long-enough")
        tap("auth_submit")
        compose.waitForTag("auth_code")
    }
    /**
     * Opens password recovery for the given email and waits for the code field.
     */
    private fun askForARecoveryCode(email: String) {
        tap("auth_forgot_password")
        type("auth_email", email)
        tap("auth_send_code")
        compose.waitForTag("auth_code")
    }

    @Test
    fun wrongPasswordShowsTheErrorThenTheRightOneSignsIn() {
        SupabaseStub.createUser("ada@example.com")
        compose.waitForTag("auth_screen")
        type("auth_email", "ada@example.com")
        type("auth_password", "wrong-password")
        tap("auth_submit")
        // A wrong password must leave the user on the form with the localized credentials error.
        // The next submit on the same form must still work.
        compose.waitForText(tr("البريد الإلكتروني أو كلمة المرور غير صحيحة.", "Adresse e-mail ou mot de passe incorrect."))
        type("auth_password", SupabaseStub.PASSWORD)
        tap("auth_submit")
        awaitSignedIn("ada@example.com")
    }

    @Test
    fun emptyOrInvalidEmailBlocksTheRequestAndShowsWhy() {
        compose.waitForTag("auth_screen")
        tap("auth_submit")
        // Submitting with an empty email shows the required-field message. An address without a
        // top-level part shows the invalid-format message.
        compose.waitForText(tr("البريد الإلكتروني مطلوب.", "L’adresse e-mail est obligatoire."))
        type("auth_email", "ada@example")
        tap("auth_submit")
        compose.waitForText(tr("البريد الإلكتروني غير صالح.", "Adresse e-mail invalide."))
        // Neither rejected submit may reach the token endpoint, so validation happens in the app
        // before any request is made.
        assertTrue(SupabaseStub.requests.none { it.path.startsWith("/auth/v1/token") })
    }

    @Test
    fun signUpSendsACodeResendReplacesItAndTheNewOneSignsIn() {
        compose.waitForTag("auth_screen")
        signUpUntilTheCode("new@example.com")
        // May be null here; the assertion below checks both that it exists and that the resend
        // changed it.
        val first = SupabaseStub.emailCode("new@example.com")
        tap("auth_resend_code")
        compose.waitForText(tr("تم إرسال رمز جديد.", "Un nouveau code a été envoyé."))
        val second = SupabaseStub.emailCode("new@example.com")!!
        assertTrue(first != null && first != second)
        type("auth_code", second)
        tap("auth_verify_code")
        awaitSignedIn("new@example.com")
    }

    @Test
    fun recoveryCodeLeadsToTheNewPasswordWhichSignsIn() {
        SupabaseStub.createUser("lost@example.com")
        compose.waitForTag("auth_screen")
        askForARecoveryCode("lost@example.com")
        type("auth_code", SupabaseStub.emailCode("lost@example.com")!!)
        tap("auth_verify_code")
        // The recovery session does not leave the screen before the new password is saved.
        compose.waitForTag("auth_confirm_password")
        type("auth_password", "brand-new-pass")
        type("auth_confirm_password", "brand-new-pass")
        tap("auth_save_password")
        awaitSignedIn("lost@example.com")
        // Confirms that the new password actually travelled in a PUT to the user endpoint, not
        // only that the UI moved on.
        assertTrue(SupabaseStub.requests.any { it.method == "PUT" && it.path == "/auth/v1/user" && "brand-new-pass" in it.body })
    }

    @Test
    fun aRefusedRecoveryCodeDoesNotHoldBackTheNextSignUp() {
        SupabaseStub.createUser("lost@example.com")
        compose.waitForTag("auth_screen")
        askForARecoveryCode("lost@example.com")
        // Chooses whichever of two fixed codes differs from the real one, so the verification is
        // always refused.
        type("auth_code", if (SupabaseStub.emailCode("lost@example.com") == "123456") "654321" else "123456")
        tap("auth_verify_code")
        compose.waitForTag("auth_error")
        // After the refused code the user returns to login. The sign-up that follows must
        // complete, showing that the failed recovery left nothing behind.
        tap("auth_back_to_login")
        signUpUntilTheCode("new@example.com")
        type("auth_code", SupabaseStub.emailCode("new@example.com")!!)
        tap("auth_verify_code")
        awaitSignedIn("new@example.com")
    }

    @Test
    fun googleSignInReturnsThroughTheDeepLink() {
        compose.waitForTag("auth_screen")
        tap("auth_google")
        // Waits until the app has started an outside activity for the Google flow. peek does not
        // consume it, so the next line can still read it.
        compose.waitFor { shadowOf(app.app).peekNextStartedActivity() != null }
        // The started intent's URL goes to SupabaseStub.authorize, which returns the callback URL
        // the app expects back.
        val callback = SupabaseStub.authorize(shadowOf(app.app).nextStartedActivity.dataString!!)
        // Delivers the callback as an ACTION_VIEW intent to the running activity, the same way a
        // deep link arrives.
        compose.activityRule.scenario.sendNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        awaitSignedIn(SupabaseStub.googleEmail)
    }
}
