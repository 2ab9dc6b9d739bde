package com.example.presentation.auth

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/**
 * Brings the field into view after a short delay.
 */
@OptIn(ExperimentalFoundationApi::class)
suspend fun keepVisibleWhileTyping(requester: BringIntoViewRequester) {
    // Suspends 180 ms first, so cancelling the calling coroutine meanwhile skips the scroll.
    delay(180)
    requester.bringIntoView()
}
