/*
 * Holds one inbox entry as the app reads it, with texts in both languages and a lifecycle state.
 */
package com.example.domain.model

/**
 * One row of the user's inbox. The destination is stored as a kind and an id and only becomes a
 * route through [toTrustedDestination].
 */
data class InboxNotification(
    val id: String,
    val category: NotificationCategory,
    val titleAr: String,
    val titleFr: String,
    val bodyAr: String,
    val bodyFr: String,
    val destinationType: String?,
    val destinationId: String?,
    val state: NotificationLifecycleState,
    val createdAt: Long,
) {
    /**
     * READ and OPENED both count as read; only DELIVERED is unread.
     */
    val isUnread: Boolean get() = state == NotificationLifecycleState.DELIVERED
}
