/*
 * A suspend test helper that reaches the push registration store's private DataStore by reflection
 * and clears every preference in one edit.
 */
package com.example.notifications

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.example.core.notifications.NotificationRegistrationStore

/**
 * Empties the app's push store. Its DataStore is a process-wide singleton, so what one test stored
 * would otherwise still be there in the next.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun clearPushStore(store: NotificationRegistrationStore) {
    // getDeclaredField throws NoSuchFieldException if the field is renamed, and the cast below
    // assumes a preferences DataStore.
    val field = NotificationRegistrationStore::class.java.getDeclaredField("dataStore").apply { isAccessible = true }
    (field.get(store) as DataStore<Preferences>).edit { it.clear() }
}
