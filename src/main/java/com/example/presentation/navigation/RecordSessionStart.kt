/*
 * For a signed-in user with current consent, retries pending recording uploads and logs a session,
 * and a failure in one does not stop the other.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

internal suspend fun recordSessionStart(
    currentUserId: String?,
    container: AppContainer
) {
    val userId = currentUserId ?: return
    if (!hasCurrentConsent(container, userId)) return
    runCatching { container.recordingRepository.retryPendingUploads(userId) }
    runCatching { container.telemetryRepository.logSession() }
}
