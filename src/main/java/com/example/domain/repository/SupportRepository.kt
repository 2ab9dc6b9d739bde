package com.example.domain.repository

import com.example.domain.model.SupportTicket
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for support tickets.
 */
interface SupportRepository {

    /**
     * Returns a reactive stream of the user's tickets, newest first.
     */
    fun getTickets(userId: String): Flow<List<SupportTicket>>

    /**
     * Opens a ticket for the user.
     */
    suspend fun submitTicket(userId: String, subject: String, body: String)
}
