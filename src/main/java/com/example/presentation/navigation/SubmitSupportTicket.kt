/*
 * Sends a support ticket for the current user.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

internal suspend fun submitSupportTicket(
    currentUserId: String?,
    container: AppContainer,
    subject: String,
    body: String
) {
    // A null id throws IllegalStateException before the repository is called.
    val userId = currentUserId ?: error("Connexion requise")
    container.supportRepository.submitTicket(userId, subject, body)
}
