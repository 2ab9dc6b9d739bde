/*
 * Reads and writes a user's support tickets in the support_tickets table. getTickets runs a
 * polling query inside flatMapLatest over a shared counter, and submitTicket bumps that counter
 * after its insert. Each bump cancels every running poll and starts a new one at once, so a new
 * ticket appears without waiting for the next interval.
 */
package com.example.data.remote

import com.example.domain.model.SupportTicket
import com.example.domain.repository.SupportRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tickets in `support_tickets`. The list reloads every 30 s, and at once after a ticket is sent.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SupabaseSupportRepository(private val client: SupabaseClient) : SupportRepository {
    /**
     * Shared by every getTickets stream of this instance; only its changes matter, never its
     * value.
     */
    private val refresh = MutableStateFlow(0)

    override fun getTickets(userId: String): Flow<List<SupportTicket>> = refresh.flatMapLatest {
        pollingFlow(emptyList()) {
            client.from("support_tickets")
                .select {
                    filter { eq("user_id", userId) }
                    order("created_at", Order.DESCENDING)
                }
                .decodeList<SupportTicketDto>()
                .map(SupportTicketDto::toDomain)
        }
    }

    override suspend fun submitTicket(userId: String, subject: String, body: String) {
        client.from("support_tickets").insert(SupportTicketInsertDto(userId, subject, body, "open"))
        // Runs only after the insert returns; if the insert throws, no reload starts and the
        // exception reaches the caller.
        refresh.value++
    }
}

@Serializable
internal data class SupportTicketDto(
    @SerialName("id") val id: String,
    @SerialName("subject") val subject: String,
    @SerialName("message") val message: String,
    @SerialName("status") val status: String,
) {
    /**
     * The positional arguments follow SupportTicket's order: id, subject, message, status.
     */
    fun toDomain() = SupportTicket(id, subject, message, status)
}

@Serializable
internal data class SupportTicketInsertDto(
    @SerialName("user_id") val userId: String,
    @SerialName("subject") val subject: String,
    @SerialName("message") val message: String,
    @SerialName("status") val status: String,
)
