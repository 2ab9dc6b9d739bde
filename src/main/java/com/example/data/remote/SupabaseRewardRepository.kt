/*
 * Exposes the user's wallet, the gift catalogue and the signed-in user's gift requests as polled
 * flows, and places gift requests. requestGift reads the wallet and the item, checks the balance,
 * inserts the request, then moves the cost from points to held_points and finally bumps refresh so
 * the wallet and request flows restart. The catalogue does not listen to refresh and changes only
 * through its own polling.
 */
package com.example.data.remote

import com.example.domain.model.GiftCatalogueItem
import com.example.domain.model.GiftRequest
import com.example.domain.model.RewardWallet
import com.example.domain.repository.RewardRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wallets (`reward_wallets`, one row per user), the gift catalogue (`gift_catalogue`) and gift
 * requests (`gift_requests`). Each reloads every 30 s; the wallet and the requests also at once after a request.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SupabaseRewardRepository(private val client: SupabaseClient) : RewardRepository {
    private val refresh = MutableStateFlow(0)

    /**
     * Starts from RewardWallet(userId) and restarts on every refresh bump.
     */
    override fun getWallet(userId: String): Flow<RewardWallet> =
        refresh.flatMapLatest { pollingFlow(RewardWallet(userId = userId)) { loadWallet(userId) } }

    override val giftCatalogue: Flow<List<GiftCatalogueItem>> = pollingFlow(emptyList()) {
        // Ordered by points_cost ascending, so the cheapest gift comes first.
        client.from("gift_catalogue")
            .select { order("points_cost", Order.ASCENDING) }
            .decodeList<GiftCatalogueItemDto>()
            .map(GiftCatalogueItemDto::toDomain)
    }

    // Keyed on the session too, so signing in or out reloads the list for that user.
    override val giftRequests: Flow<List<GiftRequest>> =
        combine(refresh, client.auth.sessionStatus) { _, _ -> }.flatMapLatest {
            pollingFlow(emptyList()) {
                // When signed out, the list is empty. The session key in combine makes the next
                // sign-in start a fresh poll for the new user.
                val userId = client.auth.currentUserOrNull()?.id ?: return@pollingFlow emptyList()
                client.from("gift_requests")
                    .select {
                        filter { eq("user_id", userId) }
                        order("created_at", Order.DESCENDING)
                    }
                    .decodeList<GiftRequestDto>()
                    .map(GiftRequestDto::toDomain)
            }
        }

    override suspend fun requestGift(userId: String, rewardItemId: String, deliveryInfo: String): Boolean {
        val wallet = loadWallet(userId)
        val item = client.from("gift_catalogue")
            .select { filter { eq("id", rewardItemId) } }
            .decodeSingle<GiftCatalogueItemDto>()
        // Returns false before any write when points fall short. Example: 80 points against a cost
        // of 100 returns false, while 150 points against 100 inserts a pending request and leaves
        // points at 50 with held_points raised by 100.
        if (wallet.points < item.pointsCost) return false
        client.from("gift_requests").insert(
            GiftRequestInsertDto(userId, rewardItemId, deliveryInfo, item.pointsCost, "pending")
        )
        // The cost stays held until the request is handled.
        client.from("reward_wallets").update({
            set("points", wallet.points - item.pointsCost)
            set("held_points", wallet.heldPoints + item.pointsCost)
        }) { filter { eq("user_id", userId) } }
        refresh.value++
        return true
    }

    /**
     * A user with no wallet row reads as RewardWallet(userId) with its defaults, and columns
     * missing from a row decode to 0 through the DTO defaults.
     */
    private suspend fun loadWallet(userId: String): RewardWallet =
        client.from("reward_wallets")
            .select { filter { eq("user_id", userId) } }
            .decodeList<RewardWalletDto>()
            .firstOrNull()
            ?.let { RewardWallet(userId = userId, points = it.points, heldPoints = it.heldPoints) }
            ?: RewardWallet(userId = userId)
}

@Serializable
internal data class RewardWalletDto(
    @SerialName("points") val points: Int = 0,
    @SerialName("held_points") val heldPoints: Int = 0,
)

@Serializable
internal data class GiftCatalogueItemDto(
    @SerialName("id") val id: String,
    @SerialName("title_ar") val titleAr: String,
    @SerialName("title_fr") val titleFr: String,
    @SerialName("points_cost") val pointsCost: Int,
    @SerialName("delivery_type") val deliveryType: String,
) {
    /**
     * Arguments are passed by position, so the field order must match GiftCatalogueItem's
     * constructor.
     */
    fun toDomain() = GiftCatalogueItem(id, titleAr, titleFr, pointsCost, deliveryType)
}

@Serializable
internal data class GiftRequestDto(
    @SerialName("id") val id: String,
    @SerialName("reward_item_id") val rewardItemId: String,
    @SerialName("delivery_info") val deliveryInfo: String,
    @SerialName("points_cost") val pointsCost: Int,
    @SerialName("status") val status: String,
) {
    fun toDomain() = GiftRequest(id, rewardItemId, deliveryInfo, pointsCost, status)
}

/**
 * Insert body. pointsCost is copied from the catalogue item at request time, so the request
 * records the price it was made at.
 */
@Serializable
internal data class GiftRequestInsertDto(
    @SerialName("user_id") val userId: String,
    @SerialName("reward_item_id") val rewardItemId: String,
    @SerialName("delivery_info") val deliveryInfo: String,
    @SerialName("points_cost") val pointsCost: Int,
    @SerialName("status") val status: String,
)
