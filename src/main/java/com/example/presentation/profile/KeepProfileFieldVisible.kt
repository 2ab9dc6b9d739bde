package com.example.presentation.profile

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

import kotlinx.coroutines.delay

/* Waits briefly, then brings the field into view. */
@OptIn(ExperimentalFoundationApi::class)
suspend fun keepProfileFieldVisible(requester: BringIntoViewRequester) {
    // If the caller is cancelled during these 180 ms, no bring-into-view request is made.
    delay(180)
    requester.bringIntoView()
}
