/*
 * Renders one lazy-list entry by fetching the notification at the given position and passing it,
 * with the open callback, to NotificationRow.
 */
package com.example.presentation.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.domain.model.InboxNotification

class NotificationItemContent(
    private val items: List<InboxNotification>,
    private val onOpenNotification: (InboxNotification) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val notification = items[index]
        NotificationRow(notification, onOpenNotification)
    }
}
