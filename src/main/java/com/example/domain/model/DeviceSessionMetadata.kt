package com.example.domain.model

/**
 * Non-sensitive device and app details attached to a session log and to each submission. The
 * installation id is only ever present as its SHA-256 hash.
 */
data class DeviceSessionMetadata(
    val installationIdHash: String,
    val appVersion: String,
    val appBuild: Int,
    val platform: String = "android",
    val osVersion: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val locale: String,
    val timezone: String,
)
