/*
 * Wraps Supabase auth for e-mail, Google and code-based flows, and turns the session into a User
 * built from the profiles row. currentUser combines the session status with two local flows:
 * profileVersion is bumped after this class edits the profile, and recoveryPending hides an
 * authenticated session during password recovery. Every entry point that starts a normal session
 * clears recoveryPending first. verifyRecoveryCode sets it and updatePassword clears it, so the
 * recovery code and the new password must be sent in that order.
 */
package com.example.data.remote

import com.example.core.utils.AppLanguageManager
import com.example.domain.model.Role
import com.example.domain.model.User
import com.example.domain.repository.AuthRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SupabaseAuthRepository(
    private val client: SupabaseClient,
) : AuthRepository {
    // Bumped after the profile row changes, so currentUser reloads it.
    private val profileVersion = MutableStateFlow(0)
    // True between a verified recovery code and the new password: the recovery session must not
    // send the user on before the password is saved.
    private val recoveryPending = MutableStateFlow(false)

    override val currentUser: Flow<User?> =
        combine(client.auth.sessionStatus, profileVersion, recoveryPending) { status, _, recovering ->
            val info = (status as? SessionStatus.Authenticated)?.session?.user
            // Any emission of the three flows reruns this block, so a profile bump reloads the
            // profile even when the session is unchanged. While recovering, the result is null
            // although a session exists.
            if (info == null || recovering) null else loadUser(info)
        }

    private suspend fun loadUser(info: UserInfo): User {
        // A failed profile read keeps the user signed in with the defaults.
        val profile = runCatching {
            client.from("profiles")
                .select { filter { eq("id", info.id) } }
                .decodeList<AuthProfileDto>()
                .firstOrNull()
        }.getOrNull()
        // Role is matched case-insensitively against the enum names, and a missing or unknown role
        // becomes CONTRIBUTOR. A missing profile also gives an empty phone and activityFrozen
        // false.
        return User(
            id = info.id,
            // The name typed at sign-up stays in the auth metadata until the profile has one.
            fullName = profile?.fullName?.takeIf { it.isNotBlank() }
                ?: info.userMetadata?.get("full_name")?.jsonPrimitive?.contentOrNull.orEmpty(),
            phone = profile?.phone.orEmpty(),
            role = Role.entries.firstOrNull { it.name.equals(profile?.role, ignoreCase = true) }
                ?: Role.CONTRIBUTOR,
            activityFrozen = profile?.activityFrozen == true,
        )
    }

    override suspend fun signIn(email: String, password: String) {
        // Clearing the flag here means a recovery left unfinished never hides a later ordinary
        // sign-in.
        recoveryPending.value = false
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    /**
     * The boolean tells the caller which path follows: true means the user is already signed in,
     * and false means verifySignupCode must be called with the e-mailed code.
     */
    override suspend fun signUp(fullName: String, email: String, password: String): Boolean {
        client.auth.signUpWith(Email) {
            this.email = email
            this.password = password
            data = buildJsonObject { put("full_name", fullName) }
        }
        // Without a session the server waits for the e-mailed code.
        return client.auth.currentSessionOrNull() != null
    }

    override suspend fun verifySignupCode(email: String, code: String) {
        recoveryPending.value = false
        client.auth.verifyEmailOtp(type = OtpType.Email.SIGNUP, email = email, token = code)
    }

    override suspend fun resendSignupCode(email: String) {
        client.auth.resendEmail(OtpType.Email.SIGNUP, email)
    }

    override suspend fun sendPasswordRecovery(email: String) {
        client.auth.resetPasswordForEmail(email)
    }

    override suspend fun verifyRecoveryCode(email: String, code: String) {
        // The flag is raised before verification so that the session it creates is already masked
        // in currentUser. On failure the flag is lowered again and the exception is rethrown.
        recoveryPending.value = true
        runCatching { client.auth.verifyEmailOtp(type = OtpType.Email.RECOVERY, email = email, token = code) }
            .onFailure { recoveryPending.value = false }.getOrThrow()
    }

    override suspend fun updatePassword(password: String) {
        // The flag is lowered only after updateUser returns, so if saving the password throws,
        // currentUser keeps showing no user.
        client.auth.updateUser { this.password = password }
        recoveryPending.value = false
    }

    override suspend fun signInWithGoogle() {
        recoveryPending.value = false
        client.auth.signInWith(Google)
    }

    override suspend fun logout() {
        client.auth.signOut()
        recoveryPending.value = false
    }

    override suspend fun requestAccountDeletion() {
        // requireNotNull throws IllegalArgumentException when no user is signed in, before
        // anything is written.
        val userId = requireNotNull(client.auth.currentUserOrNull()).id
        // The ticket goes first, so a frozen account always has its request on file.
        client.from("support_tickets").insert(SupportTicketInsertDto(
            userId = userId,
            subject = AppLanguageManager.tr("طلب حذف الحساب", "Demande de suppression du compte"),
            message = AppLanguageManager.tr("أطلب حذف حسابي وبياناتي.", "Je demande la suppression de mon compte et de mes données."),
            status = "open",
        ))
        client.from("profiles").update({ set("activity_frozen", true) }) {
            filter { eq("id", userId) }
        }
        // The bump makes currentUser reload the profile, so the emitted User shows activityFrozen
        // as true.
        profileVersion.value++
    }
}

@Serializable
private data class AuthProfileDto(
    @SerialName("full_name") val fullName: String? = null,
    val phone: String? = null,
    val role: String? = null,
    @SerialName("activity_frozen") val activityFrozen: Boolean = false,
)
