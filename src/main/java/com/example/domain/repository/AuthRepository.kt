/*
 * Declares the account operations, each a suspend call that throws on failure. Sign-up may need
 * verifySignupCode before a session exists. Recovery runs sendPasswordRecovery, then
 * verifyRecoveryCode, then updatePassword, in that order.
 */
package com.example.domain.repository

import com.example.domain.model.User
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for the account: e-mail and Google sign-in, sign-up codes, password
 * recovery, sign-out and the account deletion request. Failures are thrown to the caller.
 */
interface AuthRepository {

    /**
     * The signed-in user, or null while nobody is signed in.
     */
    val currentUser: Flow<User?>

    suspend fun signIn(email: String, password: String)

    /**
     * Creates the account. Returns true when it is signed in at once, false when the e-mailed
     * code must be verified first.
     */
    suspend fun signUp(fullName: String, email: String, password: String): Boolean

    /**
     * Needed only after signUp returned false; the code is the one e-mailed to email.
     */
    suspend fun verifySignupCode(email: String, code: String)

    /**
     * Sends the sign-up code to email again.
     */
    suspend fun resendSignupCode(email: String)

    /**
     * E-mails a recovery code for [email].
     */
    suspend fun sendPasswordRecovery(email: String)

    /**
     * Checks the recovery code; the user counts as signed in only once [updatePassword] succeeds.
     */
    suspend fun verifyRecoveryCode(email: String, code: String)

    /**
     * Sets a new password for the current session; in recovery, this is the step that completes
     * sign-in.
     */
    suspend fun updatePassword(password: String)

    /**
     * Opens Google's sign-in page; the session arrives later through the auth-callback deep link.
     */
    suspend fun signInWithGoogle()

    suspend fun logout()

    /**
     * Freezes the account's activity and opens a support ticket asking for its deletion.
     */
    suspend fun requestAccountDeletion()
}
