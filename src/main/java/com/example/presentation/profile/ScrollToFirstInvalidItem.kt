package com.example.presentation.profile

import androidx.compose.foundation.lazy.LazyListState

/* Scrolls the profile list to the first item that failed validation. */
suspend fun scrollToFirstInvalidItem(listState: LazyListState, firstInvalidItem: Int) {
    // Suspends until the animated scroll finishes or the calling coroutine is cancelled.
    listState.animateScrollToItem(firstInvalidItem)
}
