package com.example.domain.model

/**
 * A contributor's request for a [GiftCatalogueItem]. [deliveryInfo] is the phone number or game id;
 * [status] is the server's string ("pending", "approved", "rejected", "delivered").
 */
data class GiftRequest(
    val id: String,
    val rewardItemId: String,
    val deliveryInfo: String,
    val pointsCost: Int,
    val status: String,
)
