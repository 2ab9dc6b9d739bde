package com.example.domain.repository

import com.example.domain.model.ConsentRecord

/**
 * Repository interface for the consents users accepted.
 */
interface ConsentRepository {

    /**
     * The consent [userId] accepted, or null when there is none.
     */
    suspend fun getConsent(userId: String): ConsentRecord?

    /**
     * Stores [record], replacing an earlier one with the same id.
     */
    suspend fun saveConsent(record: ConsentRecord)
}
