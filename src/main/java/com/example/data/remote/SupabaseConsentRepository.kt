/*
 * Reads and writes a user's consent record in the consents table, mapping field by field between
 * ConsentRecord and a private DTO.
 */
package com.example.data.remote

import com.example.domain.model.ConsentRecord
import com.example.domain.repository.ConsentRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Consents live in the `consents` table; a record's id is per user, so accepting again replaces
 * the earlier row.
 */
class SupabaseConsentRepository(private val client: SupabaseClient) : ConsentRepository {

    /**
     * A user with no consent row reads as null.
     */
    override suspend fun getConsent(userId: String): ConsentRecord? =
        client.from("consents")
            .select { filter { eq("user_id", userId) } }
            .decodeSingleOrNull<ConsentDto>()
            ?.toDomain()

    override suspend fun saveConsent(record: ConsentRecord) {
        client.from("consents").upsert(record.toDto())
    }
}

@Serializable
private data class ConsentDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("privacy_policy_version") val privacyPolicyVersion: String,
    @SerialName("terms_of_service_version") val termsOfServiceVersion: String,
    @SerialName("cookies_policy_version") val cookiesPolicyVersion: String,
    // Epoch millis.
    @SerialName("accepted_at") val acceptedAt: Long,
    @SerialName("app_version") val appVersion: String,
    val language: String,
) {
    fun toDomain() = ConsentRecord(id, userId, privacyPolicyVersion, termsOfServiceVersion, cookiesPolicyVersion, acceptedAt, appVersion, language)
}

/**
 * Both mappings pass arguments by position, so the field order of ConsentDto and ConsentRecord
 * must stay aligned. Several fields are Strings, so a swap would still compile and would silently
 * move values between columns.
 */
private fun ConsentRecord.toDto() =
    ConsentDto(id, userId, privacyPolicyVersion, termsOfServiceVersion, cookiesPolicyVersion, acceptedAt, appVersion, language)
