/*
 * Maps a notification's stored destination kind and id onto a closed set of in-app destinations.
 * The id must first match a short pattern of plain characters before any kind may use it. Every
 * unusable case ends at the notification's own detail.
 */
package com.example.domain.model

/** Where opening a notification may lead: only these kinds, never a link taken from the payload. */
sealed class TrustedNotificationDestination {
    data class Task(val taskId: String) : TrustedNotificationDestination()
    data class Gift(val entityId: String) : TrustedNotificationDestination()
    data class Support(val ticketId: String?) : TrustedNotificationDestination()
    data class General(val notificationId: String) : TrustedNotificationDestination()
    data object Profile : TrustedNotificationDestination()
    data object Rewards : TrustedNotificationDestination()
    data object Recordings : TrustedNotificationDestination()
}

// Ids end up inside routes, so only plain ids pass (no '/', '?', '&' ...).
private val trustedIdPattern = Regex("^[A-Za-z0-9_-]{1,64}$")

/** An unknown kind or an id that is not a plain id falls back to the notification's own detail. */
fun InboxNotification.toTrustedDestination(): TrustedNotificationDestination {
    // An id that is null, longer than 64 characters or holds any other character becomes null
    // here.
    val entityId = destinationId?.takeIf { trustedIdPattern.matches(it) }
    // Kinds that need an id fall back to General when the id was rejected; "support" goes on with
    // a null ticket id instead, and the kinds without an id ignore it.
    return when (destinationType) {
        "task" -> entityId?.let { TrustedNotificationDestination.Task(it) }
        "gift", "reward_request" -> entityId?.let { TrustedNotificationDestination.Gift(it) }
        "support" -> TrustedNotificationDestination.Support(entityId)
        "profile" -> TrustedNotificationDestination.Profile
        "rewards" -> TrustedNotificationDestination.Rewards
        "recordings" -> TrustedNotificationDestination.Recordings
        else -> null
    } ?: TrustedNotificationDestination.General(id)
}
