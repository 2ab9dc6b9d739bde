package com.example.domain.repository

import com.example.domain.model.AppSettings
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for the app-wide settings (maintenance mode, minimum version).
 */
interface AppSettingsRepository {

    /**
     * Returns a reactive stream of the current settings.
     */
    val settings: Flow<AppSettings>
}
