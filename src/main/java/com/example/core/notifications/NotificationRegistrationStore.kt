/*
 * Persists push-notification registration state (consent, a registration id, the user that id is
 * bound to, and a locale) in a preferences DataStore. It exposes that state both as flows and as
 * one-shot suspend reads. Every read goes through safePreferences, so an IOException while reading
 * yields empty preferences and therefore the defaults. Every write is a single dataStore.edit
 * transaction, so a read that starts after an edit completes sees the new value.
 */
package com.example.core.notifications

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A file that cannot be parsed is replaced with empty preferences, so readers get defaults instead
 * of an exception; the top-level delegate keeps one DataStore for this file name.
 */
private val Context.notificationRegistrationDataStore by preferencesDataStore(
    name = "notification_registration",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

class NotificationRegistrationStore(context: Context) {
    companion object { internal val PUSH_CONSENT = stringPreferencesKey("push_consent"); internal val REGISTRATION_ID = stringPreferencesKey("firebase_installation_id"); internal val BOUND_USER_ID = stringPreferencesKey("bound_user_id"); internal val LOCALE = stringPreferencesKey("locale"); private val LEGACY_PROMPTED = booleanPreferencesKey("permission_prompted") }
    // The application context is used so the store does not keep a shorter-lived context alive.
    private val dataStore: DataStore<Preferences> = context.applicationContext.notificationRegistrationDataStore
    // Read errors from disk fall back to empty preferences; anything else propagates.
    private val safePreferences = dataStore.data.catch { error -> if (error is IOException) emit(emptyPreferences()) else throw error }
    // A missing or unrecognised stored name falls back to the first enum entry, so renaming an
    // entry makes older stored values read as that default.
    val pushConsent: Flow<LocalPushConsent> = safePreferences.map { prefs -> LocalPushConsent.entries.firstOrNull { it.name == prefs[PUSH_CONSENT] } ?: LocalPushConsent.entries.first() }
    // Only "ar" and "fr" are accepted, so a stored "en" or no value at all reads as "ar".
    val locale: Flow<String> = safePreferences.map { prefs -> prefs[LOCALE]?.takeIf { it in setOf("ar", "fr") } ?: "ar" }
    suspend fun currentConsent(): LocalPushConsent = pushConsent.first()
    suspend fun currentLocale(): String = locale.first()
    // Unlike currentLocale, this returns null when no valid locale is stored, so callers can tell
    // an explicit choice from the default.
    suspend fun storedLocale(): String? = safePreferences.first()[LOCALE]?.takeIf { it in setOf("ar", "fr") }
    suspend fun registrationId(): String? = safePreferences.first()[REGISTRATION_ID]
    suspend fun boundUserId(): String? = safePreferences.first()[BOUND_USER_ID]
    suspend fun setPushConsent(consent: LocalPushConsent) { dataStore.edit { it[PUSH_CONSENT] = consent.name } }
    // The value is stored unchecked; readers filter it, so setLocale("en") later reads back as
    // "ar" from currentLocale and as null from storedLocale.
    suspend fun setLocale(language: String) { dataStore.edit { it[LOCALE] = language } }
    // Both keys change in one edit, and a null userId removes any earlier binding so the new id is
    // never paired with a previous user.
    suspend fun setRegistration(id: String, userId: String?) { dataStore.edit { it[REGISTRATION_ID] = id; if (userId != null) it[BOUND_USER_ID] = userId else it.remove(BOUND_USER_ID) } }
    suspend fun bindToUser(userId: String) { dataStore.edit { it[BOUND_USER_ID] = userId } }
    suspend fun clearRegistration() { dataStore.edit { it.remove(REGISTRATION_ID); it.remove(BOUND_USER_ID) } }
    // The OS permission answer becomes the stored consent.
    suspend fun markOsResult(granted: Boolean) = setPushConsent(if (granted) LocalPushConsent.GRANTED else LocalPushConsent.DENIED)
}
