/*
 * Builds a session metadata record for fraud checks. It creates a random installation ID once,
 * keeps it in private shared preferences and sends only its SHA-256 hash. The hash is combined
 * with build, OS, device, locale and time zone values. A separate function turns counts of
 * accepted records into a tier label.
 */
package com.example.core.utils

import android.content.Context
import android.os.Build
import com.example.BuildConfig
import com.example.domain.model.DeviceSessionMetadata
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Collects non-sensitive anti-fraud device session telemetry.
 */
object AntiFraudTelemetryHelper {

    private const val preferencesName = "tadwin_privacy_safe_telemetry"
    private const val installationKey = "installation_id"

    /**
     * Collects and compiles session device metadata.
     */
    fun collect(context: Context): DeviceSessionMetadata {
        val prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        var installationId = prefs.getString(installationKey, null)

        // A missing value on the first run, or after the preferences are cleared, gets a new
        // random UUID. The write is asynchronous, so this call uses the local value.
        if (installationId == null) {
            installationId = UUID.randomUUID().toString()
            prefs.edit().putString(installationKey, installationId).apply()
        }

        return DeviceSessionMetadata(
            installationIdHash = sha256(installationId),
            appVersion = BuildConfig.VERSION_NAME,
            appBuild = BuildConfig.VERSION_CODE,
            osVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            deviceModel = Build.MODEL ?: "",
            deviceManufacturer = Build.MANUFACTURER ?: "",
            locale = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id
        )
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Each byte is written as two lowercase hex digits, with negative bytes taken as unsigned,
        // giving a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Computes the quality tier from the share of accepted records.
     * Options: TOP_CONTRIBUTORS, HIGH_QUALITY_USERS, ALL_USERS
     */
    fun evaluateUserQualityTier(acceptedCount: Int = 5, totalCount: Int = 5): String {
        // A zero total counts as a perfect rate. For example, 9 of 10 gives TOP_CONTRIBUTORS, 8 of
        // 9 gives HIGH_QUALITY_USERS because the total is under 10, and 2 of 4 gives ALL_USERS.
        val rate = if (totalCount > 0) acceptedCount.toDouble() / totalCount else 1.0
        return when {
            totalCount >= 10 && rate >= 0.90 -> "TOP_CONTRIBUTORS"
            rate >= 0.75 -> "HIGH_QUALITY_USERS"
            else -> "ALL_USERS"
        }
    }
}
