package com.example.domain.model

/**
 * A gift that points can buy. [deliveryType] tells what the request must carry: "phone" (a phone
 * number for a top-up) or "game_id" (a player id for game credit).
 */
data class GiftCatalogueItem(
    val id: String,
    val titleAr: String,
    val titleFr: String,
    val pointsCost: Int,
    val deliveryType: String,
)
