/*
 * Wraps ComposeTestRule.waitUntil so that every poll first runs Robolectric's main looper and then
 * checks the condition. waitForText and waitForTag turn a node query into such a condition, and
 * the description becomes the message of the timeout failure.
 */
package com.example.testing

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.Shadows.shadowOf

/**
 * Waits for the app: network calls run on other threads while Compose's waitUntil keeps the main looper and frames
 * going. Timeouts are wall-clock; the defaults leave room for a cold Robolectric start.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000, substring: Boolean = true) =
    pumpUntil("text \"$text\" shown", timeoutMs) {
        // Searches the unmerged tree, so text inside merged nodes such as buttons is found; with
        // substring true, "31s" matches any text that contains it.
        onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 15_000) =
    pumpUntil("tag \"$tag\" shown", timeoutMs) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits until [condition] holds (e.g. a stand-in table got the row: `waitFor { SupabaseStub.rows("x").isNotEmpty() }`),
 * running the main looper in between: effects resumed after a network call wait there (see AppRule).
 */
fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) = pumpUntil("condition", timeoutMs, condition)

private fun ComposeTestRule.pumpUntil(description: String, timeoutMs: Long, condition: () -> Boolean) =
    waitUntil(description, timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }
