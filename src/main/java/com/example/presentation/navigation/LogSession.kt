/*
 * Passes a session log call to the telemetry repository.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

private suspend fun logSession(container: AppContainer) {
    container.telemetryRepository.logSession()
}
