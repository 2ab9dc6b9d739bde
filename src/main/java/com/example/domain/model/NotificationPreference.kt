/*
 * Defines the notification categories, a per-category switch and the default list with every
 * switch on.
 */
package com.example.domain.model

/** A mandatory category (account and support messages) cannot be switched off. */
enum class NotificationCategory(val isMandatory: Boolean) {
    ACCOUNT(true),
    SUPPORT(true),
    TASKS(false),
    REWARDS(false),
    NEWS(false),
}

data class NotificationPreference(val category: NotificationCategory, val enabled: Boolean)

/** Every category switched on: what a user has before saving any choice. */
object NotificationPreferenceDefaults {
    /**
     * Follows the enum's declaration order and includes the mandatory categories.
     */
    fun all(): List<NotificationPreference> = NotificationCategory.entries.map { NotificationPreference(it, enabled = true) }
}
