package com.example.shell

import com.example.stub.SupabaseStub
import com.example.stub.SupabaseStub.obj
import kotlinx.serialization.json.JsonObject

/** A profile that passes isContributorProfileComplete, with [extra] columns. */
internal fun completeProfile(vararg extra: Pair<String, Any?>): JsonObject = obj(
    "full_name" to "Amina Test", "birth_wilaya" to "16 - Alger (الجزائر)", "residence_wilaya" to "31 - Oran (وهران)",
    "gender" to "أنثى (Femme)", "birth_year" to 1990, *extra,
)

/** A confirmed user with [profile] and a consent row of [version]; returns its id. */
internal fun consentedUser(email: String, profile: JsonObject, version: String = "1.5"): String =
    SupabaseStub.createUser(email, profile = profile).also { id ->
        SupabaseStub.insert(
            "consents",
            obj(
                "id" to "consent-$id", "user_id" to id, "privacy_policy_version" to version, "terms_of_service_version" to "1.2",
                "cookies_policy_version" to "1.5", "accepted_at" to 0, "app_version" to "1.14.0", "language" to "ar",
            ),
        )
    }
