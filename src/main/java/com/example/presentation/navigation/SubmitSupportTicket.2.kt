package com.example.presentation.navigation

import com.example.core.di.AppContainer

private suspend fun submitSupportTicket(
    currentUserId: String?,
    container: AppContainer,
    subject: String,
    body: String,
) {
    // Unlike announceGiftRequest, a missing user throws IllegalStateException, which the caller
    // must handle.
    val userId = currentUserId ?: error("Connexion requise")
    container.supportRepository.submitTicket(userId, subject, body)
}
