/*
 * Reads the single app_settings row through pollingFlow and maps it to AppSettings, so subscribers
 * get the defaults first and the server values once a poll succeeds.
 */
package com.example.data.remote

import com.example.domain.model.AppSettings
import com.example.domain.repository.AppSettingsRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class SupabaseAppSettingsRepository(
    private val client: SupabaseClient,
) : AppSettingsRepository {

    /**
     * Polled, starting from the defaults; the table holds one row, and an empty table reads as
     * the defaults.
     */
    override val settings: Flow<AppSettings> = pollingFlow(AppSettings()) {
        client.from("app_settings")
            .select()
            .decodeList<AppSettingsDto>()
            .firstOrNull()
            ?.toDomain()
            ?: AppSettings()
    }
}

@Serializable
internal data class AppSettingsDto(
    @SerialName("maintenance_mode") val maintenanceMode: Boolean = false,
    @SerialName("minimum_app_version") val minimumAppVersion: String? = null,
    @SerialName("support_contact") val supportContact: String? = null,
) {
    /**
     * Null text columns become empty strings, so AppSettings always carries non-null values;
     * absent columns first decode to false or null through the DTO defaults.
     */
    fun toDomain() = AppSettings(
        maintenanceMode = maintenanceMode,
        minimumAppVersion = minimumAppVersion.orEmpty(),
        supportContact = supportContact.orEmpty(),
    )
}
