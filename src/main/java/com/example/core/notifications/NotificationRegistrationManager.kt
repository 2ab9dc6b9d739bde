/*
 * Mirrors push registration between the local NotificationRegistrationStore and the remote
 * push_registrations table. Calls come from Firebase callbacks, the permission prompt, sign-in and
 * sign-out. Each one first updates the store, then either upserts an active row or marks the
 * existing row inactive with a reason. A row is written as active only for a bound user whose
 * stored consent is GRANTED. Deactivation keeps the row and changes only its active flag and
 * reason.
 */
package com.example.core.notifications

import com.example.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialised with the column names of push_registrations; platform is always "android".
 */
@Serializable
private data class PushRegistrationDto(
    @SerialName("installation_id") val installationId: String,
    @SerialName("user_id") val userId: String,
    val locale: String,
    val platform: String,
    val active: Boolean,
)

/**
 * Keeps this device's Firebase Installation ID (FID) and its remote row in push_registrations
 * bound to the signed-in user, as far as the local push consent allows. The FID comes only from
 * TadwinFirebaseMessagingService.onRegistered.
 */
class NotificationRegistrationManager(
    private val client: SupabaseClient,
    private val store: NotificationRegistrationStore,
) {
    fun isFirebaseReady(): Boolean = BuildConfig.FIREBASE_CONFIGURED

    // The new id keeps the current binding; the row is written only for a bound, consenting user.
    suspend fun onRegistered(installationId: String) {
        val userId = store.boundUserId()
        store.setRegistration(installationId, userId)
        // Before any user is bound, the FID is only stored; a later syncForAuthenticatedUser sends
        // it.
        if (userId != null && store.currentConsent() == LocalPushConsent.GRANTED) upsert(installationId, userId, store.currentLocale())
    }

    // An id other than the stored one is stale news and changes nothing.
    suspend fun onUnregistered(installationId: String) {
        if (installationId != store.registrationId()) return
        store.clearRegistration()
        deactivate(installationId, "unregistered")
    }

    suspend fun onPermissionDecision(allowed: Boolean, userId: String, language: String) {
        store.markOsResult(allowed)
        store.setLocale(language)
        // A denial, or a build without Firebase, deactivates the stored FID's row instead of
        // deleting it.
        if (allowed && isFirebaseReady()) syncForAuthenticatedUser(userId, language)
        else store.registrationId()?.let { deactivate(it, "permission_denied") }
    }

    // Without GRANTED consent nothing is bound or sent.
    suspend fun syncForAuthenticatedUser(userId: String, language: String) {
        if (store.currentConsent() != LocalPushConsent.GRANTED || !isFirebaseReady()) return
        // Binding comes before the upsert, so a later onRegistered keeps this user.
        store.bindToUser(userId)
        store.setLocale(language)
        store.registrationId()?.let { upsert(it, userId, language) }
    }

    suspend fun declineInitialPrompt() {
        store.setPushConsent(LocalPushConsent.DENIED)
        store.registrationId()?.let { deactivate(it, "prompt_declined") }
    }

    /** Runs while still signed in. Clearing keeps the FID but drops the user it was bound to. */
    suspend fun deactivateBeforeLogout(reason: String, clearPreparedMessaging: Boolean) {
        val installationId = store.registrationId()
        if (installationId != null) deactivate(installationId, reason)
        if (clearPreparedMessaging) {
            // If an FID exists, it stays registered but unbound; if not, the stored registration
            // is cleared entirely.
            if (installationId != null) store.setRegistration(installationId, null) else store.clearRegistration()
        }
    }

    private suspend fun upsert(installationId: String, userId: String, locale: String) {
        client.from("push_registrations").upsert(PushRegistrationDto(installationId, userId, locale, "android", active = true)) {
            // Conflicts on installation_id keep one row per FID, so signing in as another user
            // rebinds that same row.
            onConflict = "installation_id"
        }
    }

    private suspend fun deactivate(installationId: String, reason: String) {
        // Only rows with this FID change, and nothing is deleted.
        client.from("push_registrations").update({
            set("active", false)
            set("deactivation_reason", reason)
        }) { filter { eq("installation_id", installationId) } }
    }
}
