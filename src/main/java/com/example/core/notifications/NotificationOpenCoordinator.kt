/*
 * Carries a tapped notification's id from the tap handler to navigation. submit stores it,
 * observers of pendingNotificationId open it, and consume then clears it.
 */
package com.example.core.notifications

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Holds the id of a tapped notification until the navigation has opened it. */
class NotificationOpenCoordinator {
    private val pending = MutableStateFlow<String?>(null)
    val pendingNotificationId: StateFlow<String?> = pending.asStateFlow()

    /**
     * Replaces any id not yet consumed, so only the latest tap is kept.
     */
    fun submit(notificationId: String) { pending.value = notificationId }

    // A newer tap submitted meanwhile stays pending.
    fun consume(notificationId: String) = pending.update { if (it == notificationId) null else it }
}
