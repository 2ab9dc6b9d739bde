/*
 * Gathers device and app details and records them as a session_logs row for the signed-in user.
 * currentMetadata builds a fresh DeviceSessionMetadata from the context on each call. logSession
 * reuses it and copies every field into SessionLogInsertDto next to the user id.
 */
package com.example.data.remote

import android.content.Context
import com.example.core.utils.AntiFraudTelemetryHelper
import com.example.domain.model.DeviceSessionMetadata
import com.example.domain.repository.TelemetryRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class SupabaseTelemetryRepository(
    private val client: SupabaseClient,
    private val context: Context,
) : TelemetryRepository {

    /**
     * Built anew on every call, since nothing here caches it.
     */
    override fun currentMetadata(): DeviceSessionMetadata = AntiFraudTelemetryHelper.collect(context)

    /**
     * Inserts one session_logs row for the signed-in user; without a session nothing is logged.
     */
    override suspend fun logSession() {
        // Checked before any metadata is gathered, so a call while signed out does no work and
        // sends nothing.
        val userId = client.auth.currentUserOrNull()?.id ?: return
        val metadata = currentMetadata()
        // A failed insert throws out of logSession to its caller.
        client.from("session_logs").insert(
            SessionLogInsertDto(
                userId = userId,
                installationIdHash = metadata.installationIdHash,
                appVersion = metadata.appVersion,
                appBuild = metadata.appBuild,
                platform = metadata.platform,
                osVersion = metadata.osVersion,
                deviceModel = metadata.deviceModel,
                deviceManufacturer = metadata.deviceManufacturer,
                locale = metadata.locale,
                timezone = metadata.timezone,
            )
        )
    }
}

/**
 * Columns without SerialName use the property name as it stands: platform, locale and timezone.
 */
@Serializable
data class SessionLogInsertDto(
    @SerialName("user_id") val userId: String,
    @SerialName("installation_id_hash") val installationIdHash: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("app_build") val appBuild: Int,
    val platform: String,
    @SerialName("os_version") val osVersion: String,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("device_manufacturer") val deviceManufacturer: String,
    val locale: String,
    val timezone: String,
)
