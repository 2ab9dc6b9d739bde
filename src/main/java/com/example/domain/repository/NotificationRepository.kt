/*
 * Declares the inbox operations: per-user streams of notifications and preferences, a single
 * lookup by id, and writes that act on the signed-in user instead of a passed user id.
 */
package com.example.domain.repository

import com.example.domain.model.InboxNotification
import com.example.domain.model.NotificationLifecycleState
import com.example.domain.model.NotificationPreference
import kotlinx.coroutines.flow.Flow

/**
 * The signed-in user's notification inbox and per-category preferences.
 */
interface NotificationRepository {
    /** The user's notifications, newest first. */
    fun getInbox(userId: String): Flow<List<InboxNotification>>

    /** One entry per category; a category the user never set keeps its default. */
    fun getPreferences(userId: String): Flow<List<NotificationPreference>>

    /**
     * Looks up one notification by its own id; the result is null when none is found.
     */
    suspend fun getNotification(id: String): InboxNotification?

    suspend fun markState(id: String, state: NotificationLifecycleState)

    /** Marks every unread notification of the signed-in user as read. */
    suspend fun markAllRead()

    /** Saves the preference as given for the signed-in user. */
    suspend fun setPreference(preference: NotificationPreference)
}
