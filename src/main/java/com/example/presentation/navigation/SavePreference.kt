package com.example.presentation.navigation

import com.example.core.di.AppContainer
import com.example.domain.model.NotificationPreference

/**
 * Any failure from setPreference is discarded; runCatching also swallows coroutine cancellation.
 */
internal suspend fun savePreference(container: AppContainer, preference: NotificationPreference) {
    runCatching { container.notificationRepository.setPreference(preference) }
}
