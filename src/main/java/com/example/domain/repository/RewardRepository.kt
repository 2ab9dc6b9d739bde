package com.example.domain.repository

import com.example.domain.model.GiftCatalogueItem
import com.example.domain.model.GiftRequest
import com.example.domain.model.RewardWallet
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for points, the gift catalogue and gift requests.
 */
interface RewardRepository {

    /**
     * Returns a reactive stream of the user's wallet (zero points while the user has none).
     */
    fun getWallet(userId: String): Flow<RewardWallet>

    /**
     * The gifts that can be requested.
     */
    val giftCatalogue: Flow<List<GiftCatalogueItem>>

    /**
     * The signed-in user's gift requests, newest first.
     */
    val giftRequests: Flow<List<GiftRequest>>

    /**
     * Requests a gift delivered to [deliveryInfo] (phone number or game id). Returns false, sending
     * nothing, when the wallet holds fewer points than the gift costs.
     */
    suspend fun requestGift(userId: String, rewardItemId: String, deliveryInfo: String): Boolean
}
