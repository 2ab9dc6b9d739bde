package com.example.presentation.navigation

import com.example.core.di.AppContainer
import com.example.domain.model.NotificationPreference

/**
 * A failure from setPreference is only logged; coroutine cancellation propagates.
 */
internal suspend fun savePreference(container: AppContainer, preference: NotificationPreference) {
    guardedRemoteCall { container.notificationRepository.setPreference(preference) }
        .onFailure { logRemoteFailure("notification preference save", it) }
}
