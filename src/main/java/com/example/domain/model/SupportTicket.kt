package com.example.domain.model

/**
 * A message from a user to support. [status] is the server's string ("open", "answered", "closed").
 */
data class SupportTicket(
    val id: String,
    val subject: String,
    val message: String,
    val status: String,
)
