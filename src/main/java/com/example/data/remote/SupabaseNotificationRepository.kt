/*
 * Serves the user's inbox and notification preferences as polled flows, and writes state changes
 * and preference choices. Each flow is built under refresh.flatMapLatest, so incrementing the
 * refresh counter cancels the running poll and starts a fresh one. Every write method ends with
 * that increment. Reads map rows to domain objects and fall back to defaults for unknown values.
 */
package com.example.data.remote

import com.example.domain.model.InboxNotification
import com.example.domain.model.NotificationCategory
import com.example.domain.model.NotificationLifecycleState
import com.example.domain.model.NotificationPreference
import com.example.domain.model.NotificationPreferenceDefaults
import com.example.domain.repository.NotificationRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import java.time.OffsetDateTime
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Inbox rows in `notifications` (one per user and notification, state stored as the lowercase
 * enum name) and choices in `notification_preferences` (one row per user and category). Every
 * write refreshes the flows at once instead of waiting for the next poll.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SupabaseNotificationRepository(private val client: SupabaseClient) : NotificationRepository {
    /**
     * Its value is never read; only the change matters, because each increment restarts the flows
     * built from it.
     */
    private val refresh = MutableStateFlow(0)

    override fun getInbox(userId: String): Flow<List<InboxNotification>> = refresh.flatMapLatest {
        pollingFlow(emptyList()) {
            client.from("notifications")
                .select {
                    filter { eq("user_id", userId) }
                    order("created_at", Order.DESCENDING)
                }
                .decodeList<NotificationDto>()
                .map(NotificationDto::toDomain)
        }
    }

    override fun getPreferences(userId: String): Flow<List<NotificationPreference>> = refresh.flatMapLatest {
        pollingFlow(NotificationPreferenceDefaults.all()) {
            val saved = client.from("notification_preferences")
                .select { filter { eq("user_id", userId) } }
                .decodeList<NotificationPreferenceDto>()
                .associate { it.category to it.enabled }
            // The result always follows the defaults list, and saved rows override only enabled.
            // With saved {"news": false}, the NEWS entry comes back disabled and every other
            // category keeps its default. A saved category with no default entry is dropped.
            NotificationPreferenceDefaults.all().map { default ->
                saved[default.category.name.lowercase()]?.let { default.copy(enabled = it) } ?: default
            }
        }
    }

    /**
     * A one-off read outside the flows: it returns null when no row has this id, and it triggers
     * no refresh.
     */
    override suspend fun getNotification(id: String): InboxNotification? =
        client.from("notifications")
            .select { filter { eq("id", id) } }
            .decodeList<NotificationDto>()
            .firstOrNull()
            ?.toDomain()

    override suspend fun markState(id: String, state: NotificationLifecycleState) {
        client.from("notifications").update({ set("state", state.name.lowercase()) }) {
            filter { eq("id", id) }
        }
        refresh.value++
    }

    /**
     * Only DELIVERED rows move to READ; rows in any other state keep it. Without a signed-in user
     * the call returns without writing or refreshing.
     */
    override suspend fun markAllRead() {
        val userId = client.auth.currentUserOrNull()?.id ?: return
        client.from("notifications").update({ set("state", NotificationLifecycleState.READ.name.lowercase()) }) {
            filter {
                eq("user_id", userId)
                eq("state", NotificationLifecycleState.DELIVERED.name.lowercase())
            }
        }
        refresh.value++
    }

    override suspend fun setPreference(preference: NotificationPreference) {
        // error throws IllegalStateException when signed out, so nothing is written.
        val userId = client.auth.currentUserOrNull()?.id ?: error("Connexion requise")
        // onConflict on user_id and category turns a second choice for the same category into an
        // update of the one existing row. getPreferences relies on this when it associates saved
        // rows by category.
        client.from("notification_preferences").upsert(
            NotificationPreferenceDto(userId, preference.category.name.lowercase(), preference.enabled)
        ) { onConflict = "user_id,category" }
        refresh.value++
    }
}

@Serializable
internal data class NotificationDto(
    @SerialName("id") val id: String,
    @SerialName("category") val category: String,
    @SerialName("title_ar") val titleAr: String = "",
    @SerialName("title_fr") val titleFr: String = "",
    @SerialName("body_ar") val bodyAr: String = "",
    @SerialName("body_fr") val bodyFr: String = "",
    @SerialName("destination_type") val destinationType: String? = null,
    @SerialName("destination_id") val destinationId: String? = null,
    @SerialName("state") val state: String,
    @SerialName("created_at") val createdAt: String,
) {
    // An unknown category or state falls back to NEWS / DELIVERED rather than dropping the row.
    fun toDomain() = InboxNotification(
        id = id,
        category = NotificationCategory.entries.firstOrNull { it.name.lowercase() == category } ?: NotificationCategory.NEWS,
        titleAr = titleAr,
        titleFr = titleFr,
        bodyAr = bodyAr,
        bodyFr = bodyFr,
        destinationType = destinationType,
        destinationId = destinationId,
        state = NotificationLifecycleState.entries.firstOrNull { it.name.lowercase() == state } ?: NotificationLifecycleState.DELIVERED,
        createdAt = OffsetDateTime.parse(createdAt).toInstant().toEpochMilli(),
    )
}

@Serializable
internal data class NotificationPreferenceDto(
    @SerialName("user_id") val userId: String,
    @SerialName("category") val category: String,
    @SerialName("enabled") val enabled: Boolean,
)
