package com.example.domain.repository

import com.example.domain.model.DeviceSessionMetadata

/**
 * Repository interface for anti-fraud device telemetry.
 */
interface TelemetryRepository {

    /**
     * Device and app metadata of the current session, with the installation id hashed.
     */
    fun currentMetadata(): DeviceSessionMetadata

    /**
     * Records a session start for the signed-in user with the current metadata.
     */
    suspend fun logSession()
}
