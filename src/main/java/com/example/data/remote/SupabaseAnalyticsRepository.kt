/*
 * Records analytics events as rows in analytics_events, each tagged with the signed-in user's id.
 */
package com.example.data.remote

import com.example.domain.repository.AnalyticsRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class SupabaseAnalyticsRepository(
    private val client: SupabaseClient,
) : AnalyticsRepository {

    /**
     * Inserts a contribution_started row into analytics_events for the signed-in user; without a
     * session nothing is recorded.
     */
    override suspend fun trackContributionStarted() {
        val userId = client.auth.currentUserOrNull()?.id ?: return
        // Insert failures propagate to the caller; nothing here catches them.
        client.from("analytics_events").insert(AnalyticsEventInsertDto(userId, "contribution_started"))
    }
}

/**
 * Only user_id and event_name are sent; no timestamp or payload is part of the body.
 */
@Serializable
data class AnalyticsEventInsertDto(
    @SerialName("user_id") val userId: String,
    @SerialName("event_name") val eventName: String,
)
