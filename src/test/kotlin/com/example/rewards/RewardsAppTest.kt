/*
 * Robolectric tests that seed a consented user with a 450-point wallet and two submissions by
 * another contributor, sign in, launch MainActivity and drive the rewards, support and review
 * screens through test tags. Each test then reads the Supabase stub's tables to check the rows the
 * app wrote. Test methods whose names start with "review" get the reviewer role in the profile,
 * and the others get no extra column.
 */
package com.example.rewards

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import com.example.shell.completeProfile
import com.example.shell.consentedUser
import com.example.stub.SupabaseStub
import com.example.stub.SupabaseStub.obj
import com.example.testing.AppRule
import com.example.testing.waitFor
import com.example.testing.waitForTag
import com.example.testing.waitForText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Rewards, support and the reviewer dashboard from the app's start, signed in as Amina. */
@RunWith(RobolectricTestRunner::class)
class RewardsAppTest {
    @get:Rule(order = 0) val name = TestName()
    /**
     * This block runs before MainActivity launches, because the compose rule at order 2 is the
     * inner one.
     */
    @get:Rule(order = 1) val app = AppRule {
        val reviewer = name.methodName.startsWith("review")
        // The spread passes either one extra pair or none to completeProfile's vararg.
        userId = consentedUser("amina@example.com", completeProfile(*if (reviewer) arrayOf("role" to "reviewer") else arrayOf()))
        SupabaseStub.insert("reward_wallets", obj("user_id" to userId, "points" to 450))
        // Both submissions start under review and name another contributor, so the review test
        // begins with two cards.
        fun submission(id: String) = obj("id" to id, "task_id" to "task-$id", "contributor_id" to "someone-else",
            "audio_path" to "a.wav", "duration_sec" to 42, "status" to "under_review")
        SupabaseStub.insert("recording_submissions", submission("sub-1"), submission("sub-2"))
        signIn("amina@example.com")
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Assigned by the setup block before each test body runs.
     */
    private var userId = ""

    /**
     * getValue throws on a missing key, and content turns numbers and booleans into text, so the
     * comparisons are against strings such as "50" or "false".
     */
    private fun JsonObject.columns(vararg keys: String) = keys.map { getValue(it).jsonPrimitive.content }

    private fun requestGift(itemId: String, deliveryInfo: String) {
        // onNode needs exactly one scrollable node on screen; scrolling to the button composes it
        // before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("gift_request_$itemId"))
        compose.onNodeWithTag("gift_request_$itemId").performClick()
        compose.onNodeWithTag("gift_delivery_info").performTextInput(deliveryInfo)
        compose.onNodeWithTag("gift_request_send").performClick()
    }

    @Test
    fun giftRequestNeedsEnoughPointsAndIsListed() {
        compose.waitForTag("nav_rewards")
        compose.onNodeWithTag("nav_rewards").performClick()
        // Waits for the catalogue and the 450 balance before any request is made.
        compose.waitForText("تعبئة موبيليس 200 دج")
        compose.waitForText("450")

        // This request is refused with a toast, and no gift_requests row is written.
        requestGift("gift-djezzy-500", "0555000000")
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "النقاط المتاحة غير كافية." }
        assertEquals(emptyList<JsonObject>(), SupabaseStub.rows("gift_requests"))

        // This one succeeds: the wallet goes from 450 to 50 available with 400 held, as asserted
        // at the end.
        requestGift("gift-freefire-310", "987654321")
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "تم تقديم طلب التعبئة بنجاح! سيتم مراجعته يدويًا." }
        // The list reloads after the request; scroll down to it once it is there.
        compose.waitFor { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("987654321 · 400")) }.isSuccess }
        // The status label of the new request appears once the list has reloaded.
        compose.waitForText("قيد المعالجة")
        val request = SupabaseStub.rows("gift_requests").single()
        assertEquals(listOf(userId, "gift-freefire-310", "pending"), request.columns("user_id", "reward_item_id", "status"))
        val wallet = SupabaseStub.rows("reward_wallets").single()
        // 450 - 400 = 50 stays spendable, and the 400 is held rather than removed while the
        // request is pending.
        assertEquals(listOf("50", "400"), wallet.columns("points", "held_points"))
    }

    @Test
    fun sentSupportTicketIsListed() {
        compose.waitForTag("nav_profile")
        compose.onNodeWithTag("nav_profile").performClick()
        compose.waitForTag("profile_support_button")
        // Support is reached from the profile; after sending, both the confirmation and the new
        // subject in the list must appear.
        compose.onNodeWithTag("profile_support_button").performClick()
        compose.waitForTag("support_send")
        compose.onNodeWithTag("support_subject").performTextInput("Paiement en retard")
        compose.onNodeWithTag("support_message").performTextInput("Ma recharge n’est pas arrivée.")
        compose.onNodeWithTag("support_send").performClick()
        compose.waitForText("تم إرسال رسالتك إلى الدعم.")
        compose.waitForText("Paiement en retard")
        val ticket = SupabaseStub.rows("support_tickets").single()
        // The ticket is stored as open for the signed-in user.
        assertEquals(listOf(userId, "Paiement en retard", "open"), ticket.columns("user_id", "subject", "status"))
    }

    @Test
    fun reviewLeavesTheQueueAndIsRecorded() {
        compose.waitForTag("nav_reviewer")
        compose.onNodeWithTag("nav_reviewer").performClick()
        // Waiting for the second card makes sure both cards are composed before the first is
        // rejected.
        compose.waitForTag("review_card_sub-2")
        compose.onNodeWithTag("review_reject_sub-1").performClick()
        // onAllNodesWithTag with fetchSemanticsNodes returns an empty list instead of failing when
        // the card is gone, so the wait can poll for its removal.
        compose.waitFor { compose.onAllNodesWithTag("review_card_sub-1").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("review_card_sub-2").assertExists()
        val review = SupabaseStub.rows("recording_reviews").single()
        // accepted is false for a rejection, and the reviewer is the signed-in user.
        assertEquals(listOf("sub-1", userId, "false"), review.columns("submission_id", "reviewer_id", "accepted"))
    }
}
