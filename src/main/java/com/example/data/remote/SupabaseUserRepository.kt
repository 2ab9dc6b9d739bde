/*
 * Loads and stores a contributor's profile in the profiles table, converting between the row shape
 * ProfileDto and ContributorProfile. Reads turn null columns into empty strings. Writes go back
 * through toDto and an upsert keyed on id, so the domain model sees nulls only for birth year and
 * quality score.
 */
package com.example.data.remote

import com.example.domain.model.ContributorProfile
import com.example.domain.repository.UserRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Profiles live in the `profiles` table, one row per auth user (id = auth user id).
 */
class SupabaseUserRepository(private val client: SupabaseClient) : UserRepository {

    /**
     * Filtering on id can match only the user's own row; when no row matches, the result is null
     * rather than a profile.
     */
    override suspend fun getProfile(userId: String): ContributorProfile? =
        client.from("profiles")
            .select { filter { eq("id", userId) } }
            .decodeSingleOrNull<ProfileDto>()
            ?.toDomain()

    // Upsert on id: columns the form does not own (role, quality score, ...) keep their values,
    // because null fields of the DTO are left out of the request.
    override suspend fun saveProfile(profile: ContributorProfile) {
        // toDto copies the form's non-null strings as they are, so blank fields are written as
        // blanks; only birth year, quality score and the older wilaya column can be null.
        client.from("profiles").upsert(profile.toDto())
    }
}

/** A `profiles` row; also read by SupabaseRecordingRepository for the submission metadata. */
@Serializable
internal data class ProfileDto(
    val id: String = "",
    @SerialName("full_name") val fullName: String? = null,
    val phone: String? = null,
    val address: String? = null,
    @SerialName("birth_wilaya") val birthWilaya: String? = null,
    @SerialName("residence_wilaya") val residenceWilaya: String? = null,
    // Older rows hold the residence here only.
    val wilaya: String? = null,
    val gender: String? = null,
    @SerialName("age_range") val ageRange: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("primary_language") val primaryLanguage: String? = null,
    @SerialName("other_languages") val otherLanguages: List<String> = emptyList(),
    @SerialName("accent_description") val accentDescription: String? = null,
    @SerialName("french_use_frequency") val frenchUseFrequency: String? = null,
    @SerialName("preferred_gift_type") val preferredGiftType: String? = null,
    @SerialName("education_level") val educationLevel: String? = null,
    @SerialName("lycee_name") val lyceeName: String? = null,
    @SerialName("university_name") val universityName: String? = null,
    @SerialName("quality_tier") val qualityTier: String? = null,
    @SerialName("quality_score") val qualityScore: Double? = null,
) {
    /**
     * The residence takes residence_wilaya first, then wilaya: a row with residence_wilaya null
     * and wilaya "X" gives "X", and both null give "". A null quality tier takes the tier of a
     * default ContributorProfile.
     */
    fun toDomain() = ContributorProfile(
        userId = id,
        fullName = fullName.orEmpty(),
        phone = phone.orEmpty(),
        address = address.orEmpty(),
        grownUpWilaya = birthWilaya.orEmpty(),
        currentWilaya = residenceWilaya ?: wilaya.orEmpty(),
        gender = gender.orEmpty(),
        ageRange = ageRange.orEmpty(),
        birthYear = birthYear,
        primaryLanguage = primaryLanguage.orEmpty(),
        frenchUseFrequency = frenchUseFrequency.orEmpty(),
        accentDescription = accentDescription.orEmpty(),
        preferredGiftType = preferredGiftType.orEmpty(),
        educationLevel = educationLevel.orEmpty(),
        lyceeName = lyceeName.orEmpty(),
        universityName = universityName.orEmpty(),
        qualityTier = qualityTier ?: ContributorProfile().qualityTier,
        qualityScore = qualityScore,
    )
}

/**
 * Renames grownUpWilaya to birth_wilaya and currentWilaya to residence_wilaya; the fields not
 * named here, wilaya and otherLanguages, keep their DTO defaults.
 */
private fun ContributorProfile.toDto() = ProfileDto(
    id = userId,
    fullName = fullName,
    phone = phone,
    address = address,
    birthWilaya = grownUpWilaya,
    residenceWilaya = currentWilaya,
    gender = gender,
    ageRange = ageRange,
    birthYear = birthYear,
    primaryLanguage = primaryLanguage,
    frenchUseFrequency = frenchUseFrequency,
    accentDescription = accentDescription,
    preferredGiftType = preferredGiftType,
    educationLevel = educationLevel,
    lyceeName = lyceeName,
    universityName = universityName,
    qualityTier = qualityTier,
    qualityScore = qualityScore,
)
