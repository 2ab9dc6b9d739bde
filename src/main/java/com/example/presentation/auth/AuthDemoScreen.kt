/*
 * Runs the whole sign-in flow on one screen as a small state machine over AuthStep, where the
 * current step chooses the title, fields and buttons. Each submit checks that step's fields
 * locally first. Only then does it launch the step's action object or helper, handing over the
 * shared state holders so the action can change step and show errors or notices. Google sign-in
 * skips the field checks and instead sets a flag that starts waiting on onAuthenticated.
 */
package com.example.presentation.auth

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.core.utils.AppLanguageManager
import com.example.core.utils.tr
import com.example.ui.theme.Lime
import com.example.ui.theme.LimeInk
import kotlinx.coroutines.launch

/**
 * The sign-in screen: e-mail sign-in and sign-up, Google, the e-mailed sign-up code and the
 * password recovery. Every callback throws on failure; the actions turn that into a message.
 * [onAuthenticated] suspends until a user is signed in, then leaves the screen.
 */
@Composable
fun AuthDemoScreen(
    onSignIn: suspend (email: String, password: String) -> Unit,
    onSignUp: suspend (fullName: String, email: String, password: String) -> Boolean,
    onGoogleSignIn: suspend () -> Unit,
    onForgotPassword: suspend (email: String) -> Unit,
    onResendSignupCode: suspend (email: String) -> Unit,
    onVerifySignupCode: suspend (email: String, code: String) -> Unit,
    onVerifyRecoveryCode: suspend (email: String, code: String) -> Unit,
    onUpdatePassword: suspend (password: String) -> Unit,
    onAuthenticated: suspend () -> Unit,
) {
    // The step and the non-secret inputs use rememberSaveable, so they survive configuration
    // changes and process recreation. An e-mail typed on an earlier step is therefore still there
    // for the code steps, which do not show the field.
    val step = rememberSaveable { mutableStateOf(AuthStep.SIGN_IN) }
    val fullName = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    // Passwords use plain remember, so they are never written into saved instance state and come
    // back empty after recreation.
    val password = remember { mutableStateOf("") }
    val confirmationPassword = remember { mutableStateOf("") }
    // goTo hands both messages, together with validationAttempted, to clearMessages before
    // changing step.
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    // Stays false until a submit fails its checks, so field errors never show before the first
    // attempt.
    val validationAttempted = remember { mutableStateOf(false) }
    // Passed to AuthGoogleSignInAction; once it becomes true, the effect below starts waiting for
    // the session.
    val googleFlowStarted = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The label, icon and button-content lambdas used below all come from this object.
    val slots = AuthDemoScreenSingletons

    // Google's page hands the session back through the deep link; this waits for it.
    LaunchedEffect(googleFlowStarted.value) {
        // The key makes the effect restart on every change: nothing runs while it is false, and a
        // change back to false cancels a pending wait.
        if (googleFlowStarted.value) onAuthenticated()
    }

    val current = step.value
    // Recomputed on every recomposition from the current field values, so fixing a field removes
    // its message at once.
    val issues = stepFieldIssues(current, fullName.value, email.value, password.value)
    // Only the new-password step compares the two passwords; on every other step this is false.
    val passwordsDiffer = current == AuthStep.NEW_PASSWORD && password.value != confirmationPassword.value
    // Returns the message of the first listed kind that is present, in argument order, so if both
    // e-mail issues were present the required message would win.
    fun issueText(vararg kinds: RegistrationFieldIssue): String? =
        kinds.firstOrNull { validationAttempted.value && it in issues }?.let(::fieldIssueMessage)
    // The request goes out only when this step's fields pass their checks; otherwise they show.
    fun submit(action: suspend () -> Unit) {
        // A blocked submit only sets the flag; no request goes out and isLoading is left as it
        // was.
        if (issues.isNotEmpty() || passwordsDiffer) validationAttempted.value = true
        else scope.launch { action() }
    }
    // Used by the link-style buttons; the action objects receive step and change it themselves.
    fun goTo(target: AuthStep) {
        clearMessages(error, notice, validationAttempted)
        step.setStep(target)
    }

    // imePadding adds room for the keyboard, so the lower fields and buttons can still be scrolled
    // into view above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(24.dp)
            .testTag("auth_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(stepTitle(current), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        error.value?.let { Text(it, Modifier.testTag("auth_error"), MaterialTheme.colorScheme.error) }
        notice.value?.let { Text(it, Modifier.testTag("auth_notice"), MaterialTheme.colorScheme.primary) }

        // Fields by step: the name only on sign-up; the e-mail on sign-in, sign-up and
        // forgot-password; the password on sign-in, sign-up and new password; the confirmation
        // only on new password; the code only on the two code steps.
        if (current == AuthStep.SIGN_UP) {
            AuthField(fullName, slots.fullNameLabel, slots.personIcon, "auth_full_name",
                issueText(RegistrationFieldIssue.FULL_NAME_REQUIRED, RegistrationFieldIssue.FULL_NAME_TOO_SHORT))
        }
        if (current == AuthStep.SIGN_IN || current == AuthStep.SIGN_UP || current == AuthStep.FORGOT_PASSWORD) {
            AuthField(email, slots.emailLabel, slots.emailIcon, "auth_email",
                issueText(RegistrationFieldIssue.EMAIL_REQUIRED, RegistrationFieldIssue.EMAIL_INVALID),
                KeyboardType.Email)
        }
        if (current == AuthStep.SIGN_IN || current == AuthStep.SIGN_UP || current == AuthStep.NEW_PASSWORD) {
            // The same password state backs sign-in, sign-up and the new-password step.
            AuthField(password, { Text(tr("كلمة المرور *", "Mot de passe *")) }, slots.lockIcon, "auth_password",
                issueText(RegistrationFieldIssue.PASSWORD_REQUIRED, RegistrationFieldIssue.PASSWORD_TOO_SHORT),
                KeyboardType.Password, secret = true)
        }
        if (current == AuthStep.NEW_PASSWORD) {
            // Its error shows only after an attempt, and only while the two values differ.
            AuthField(confirmationPassword, { Text(tr("تأكيد كلمة المرور *", "Confirmer le mot de passe *")) },
                slots.lockIcon, "auth_confirm_password",
                tr("كلمتا المرور غير متطابقتين.", "Les mots de passe ne correspondent pas.")
                    .takeIf { validationAttempted.value && passwordsDiffer },
                KeyboardType.Password, secret = true)
        }
        if (current == AuthStep.SIGN_UP || current == AuthStep.NEW_PASSWORD) slots.passwordTips()
        if (current == AuthStep.SIGNUP_CODE || current == AuthStep.RECOVERY_CODE) {
            // No inline issue is ever passed here, since the code steps run no field checks.
            AuthField(code, slots.verificationCodeLabel, slots.passwordIcon, "auth_code", null, KeyboardType.NumberPassword)
        }

        val primary = ButtonDefaults.buttonColors(containerColor = Lime, contentColor = LimeInk)
        val wide = Modifier.fillMaxWidth()
        // The when covers every AuthStep with no else branch, so a new step needs its own buttons
        // here and a title in stepTitle.
        when (current) {
            AuthStep.SIGN_IN, AuthStep.SIGN_UP -> {
                Button(
                    onClick = {
                        submit {
                            // One action serves both sign-in and sign-up; it receives both
                            // callbacks and the step state.
                            AuthSignInAction(isLoading, error, notice, validationAttempted, onSignUp, onAuthenticated,
                                onSignIn, step, fullName, email, password, code).execute()
                        }
                    },
                    modifier = wide.testTag("auth_submit"), enabled = !isLoading.value, colors = primary
                ) {
                    Text(if (current == AuthStep.SIGN_UP) tr("إنشاء الحساب", "Créer le compte") else tr("تسجيل الدخول", "Se connecter"))
                }
                // Not wrapped in submit, so Google sign-in runs without any field checks.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            AuthGoogleSignInAction(isLoading, error, notice, validationAttempted, onGoogleSignIn,
                                googleFlowStarted, step).execute()
                        }
                    },
                    modifier = wide.testTag("auth_google"), enabled = !isLoading.value,
                    content = slots.continueWithGoogleContent
                )
                if (current == AuthStep.SIGN_IN) {
                    TextButton({ goTo(AuthStep.FORGOT_PASSWORD) }, Modifier.testTag("auth_forgot_password"),
                        content = slots.forgotPasswordContent)
                }
                // Switches between sign-in and sign-up; the typed name and e-mail stay, because
                // goTo does not touch them.
                TextButton(
                    { goTo(if (current == AuthStep.SIGN_IN) AuthStep.SIGN_UP else AuthStep.SIGN_IN) },
                    Modifier.testTag("auth_switch_mode")
                ) {
                    Text(if (current == AuthStep.SIGN_IN) tr("ليس لديك حساب؟ أنشئ حسابًا", "Pas de compte ? Créez-en un")
                    else tr("لديك حساب؟ سجّل الدخول", "Déjà inscrit ? Connectez-vous"))
                }
            }
            AuthStep.FORGOT_PASSWORD -> Button(
                onClick = {
                    submit {
                        AuthForgotPasswordAction(isLoading, error, notice, validationAttempted, onForgotPassword,
                            email, code, step).execute()
                    }
                },
                modifier = wide.testTag("auth_send_code"), enabled = !isLoading.value, colors = primary,
                content = slots.sendCodeContent
            )
            AuthStep.SIGNUP_CODE, AuthStep.RECOVERY_CODE -> {
                Button(
                    onClick = {
                        submit {
                            // The same button and helper serve both code steps; the helper gets
                            // both verify callbacks and the new-password fields.
                            verifyCodeAndContinue(isLoading, error, notice, validationAttempted, onVerifySignupCode,
                                onAuthenticated, onVerifyRecoveryCode, step, email, code, password, confirmationPassword)
                        }
                    },
                    modifier = wide.testTag("auth_verify_code"), enabled = !isLoading.value, colors = primary,
                    content = slots.verifyCodeContent
                )
                TextButton(
                    onClick = {
                        submit {
                            // Goes through submit, but the code steps have no checks, so it always
                            // launches.
                            resendCodeOrForgotPassword(isLoading, error, notice, validationAttempted, onResendSignupCode,
                                onForgotPassword, step, email)
                        }
                    },
                    modifier = Modifier.testTag("auth_resend_code"), enabled = !isLoading.value,
                    content = slots.resendCodeContent
                )
            }
            AuthStep.NEW_PASSWORD -> Button(
                onClick = {
                    submit {
                        // Launches only when both password checks pass and the confirmation
                        // matches.
                        updatePasswordAndContinue(isLoading, error, notice, validationAttempted, onUpdatePassword,
                            onAuthenticated, password, step)
                    }
                },
                modifier = wide.testTag("auth_save_password"), enabled = !isLoading.value, colors = primary,
                content = slots.savePasswordContent
            )
        }
        // Every step except sign-in and sign-up offers a way back to sign-in.
        if (current != AuthStep.SIGN_IN && current != AuthStep.SIGN_UP) {
            TextButton({ goTo(AuthStep.SIGN_IN) }, Modifier.testTag("auth_back_to_login"),
                content = slots.backToLoginContent)
        }
        // The action buttons take !isLoading as their enabled flag, while the navigation links
        // stay enabled.
        if (isLoading.value) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
    }
}

/** The checks each step runs before its request; the code steps have none. */
private fun stepFieldIssues(step: AuthStep, fullName: String, email: String, password: String) = when (step) {
    AuthStep.SIGN_UP -> registrationFieldIssues(fullName, email, password)
    AuthStep.SIGN_IN, AuthStep.FORGOT_PASSWORD -> emailFieldIssues(email)
    // Runs the full registration checks, then keeps only the issues whose enum names start with
    // PASSWORD; renaming those constants would silently drop them from this step.
    AuthStep.NEW_PASSWORD -> registrationFieldIssues(fullName, email, password)
        .filterTo(mutableSetOf()) { it.name.startsWith("PASSWORD") }
    else -> emptySet()
}

/**
 * An exhaustive when over RegistrationFieldIssue; it is not composable, so it calls
 * AppLanguageManager.tr directly.
 */
private fun fieldIssueMessage(issue: RegistrationFieldIssue): String = when (issue) {
    RegistrationFieldIssue.FULL_NAME_REQUIRED -> AppLanguageManager.tr("الاسم الكامل مطلوب.", "Le nom complet est obligatoire.")
    RegistrationFieldIssue.FULL_NAME_TOO_SHORT -> AppLanguageManager.tr("الاسم قصير جدًا.", "Le nom est trop court.")
    RegistrationFieldIssue.EMAIL_REQUIRED -> AppLanguageManager.tr("البريد الإلكتروني مطلوب.", "L’adresse e-mail est obligatoire.")
    RegistrationFieldIssue.EMAIL_INVALID -> AppLanguageManager.tr("البريد الإلكتروني غير صالح.", "Adresse e-mail invalide.")
    RegistrationFieldIssue.PASSWORD_REQUIRED -> AppLanguageManager.tr("كلمة المرور مطلوبة.", "Le mot de passe est obligatoire.")
    RegistrationFieldIssue.PASSWORD_TOO_SHORT -> AppLanguageManager.tr("استعمل 8 أحرف على الأقل.", "Utilisez au moins 8 caractères.")
}

@Composable
private fun stepTitle(step: AuthStep): String = when (step) {
    AuthStep.SIGN_IN -> tr("تسجيل الدخول", "Connexion")
    AuthStep.SIGN_UP -> tr("إنشاء حساب", "Créer un compte")
    AuthStep.SIGNUP_CODE -> tr("تأكيد البريد الإلكتروني", "Confirmer votre adresse e-mail")
    AuthStep.FORGOT_PASSWORD -> tr("استرجاع كلمة المرور", "Récupérer le mot de passe")
    AuthStep.RECOVERY_CODE -> tr("رمز الاسترجاع", "Code de récupération")
    AuthStep.NEW_PASSWORD -> tr("كلمة مرور جديدة", "Nouveau mot de passe")
}

/** A one-line field that shows [issue] under it and scrolls into view when focused. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AuthField(
    state: MutableState<String>,
    label: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    tag: String,
    issue: String?,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    // Each field has its own requester, kept across recompositions.
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // onFocusEvent fires on focus changes, and each time the field gains focus a coroutine is
    // launched to keep it in view. supportingText is null when there is no issue, so the field
    // shows no supporting text at all.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .bringIntoViewRequester(requester)
            .onFocusEvent { if (it.isFocused) scope.launch { keepVisibleWhileTyping(requester) } },
        label = label,
        leadingIcon = icon,
        supportingText = issue?.let { { Text(it) } },
        isError = issue != null,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
    )
}
