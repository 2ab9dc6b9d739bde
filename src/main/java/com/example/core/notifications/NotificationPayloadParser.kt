/*
 * Both entry points read the same key and pass it through one check, so intents and push data
 * accept exactly the same ids.
 */
package com.example.core.notifications

import android.content.Intent

/**
 * Reads the notification id from a push payload or from the tap intent (the "notification_id"
 * extra SystemNotificationPublisher sets). The payload is never shown: the inbox loads the
 * notification by this id.
 */
object NotificationPayloadParser {
    private const val KEY = "notification_id"
    /**
     * Accepts 1 to 64 ASCII letters, digits, '_' or '-'. For example, " ab-12 " is trimmed to
     * "ab-12" and accepted.
     */
    private val safeId = Regex("^[A-Za-z0-9_-]{1,64}$")

    fun fromIntent(intent: Intent?): String? = parse(intent?.getStringExtra(KEY))

    fun fromData(data: Map<String, String>): String? = parse(data[KEY])

    // Anything but a plain id (blank, too long, with '/', '?', ...) is no notification.
    private fun parse(value: String?): String? = value?.trim()?.takeIf { safeId.matches(it) }
}
