package com.example.testing

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText

/**
 * Waits for the app: network calls run on other threads while Compose's waitUntil keeps the main looper and frames
 * going. Timeouts are wall-clock; the defaults leave room for a cold Robolectric start.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000, substring: Boolean = true) =
    waitUntil("text \"$text\" shown", timeoutMs) {
        onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 15_000) =
    waitUntil("tag \"$tag\" shown", timeoutMs) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [condition] holds (e.g. a stand-in table got the row: `waitFor { SupabaseStub.rows("x").isNotEmpty() }`). */
fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) = waitUntil("condition", timeoutMs, condition)
