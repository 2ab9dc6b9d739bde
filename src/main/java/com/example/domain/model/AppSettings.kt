package com.example.domain.model

/**
 * Server-side switches read by every client. The defaults apply until the settings row loads:
 * no maintenance and no minimum version.
 */
data class AppSettings(
    val maintenanceMode: Boolean = false,
    // Compared part by part with the installed version; blank means no forced update.
    val minimumAppVersion: String = "",
    val supportContact: String = "",
)
