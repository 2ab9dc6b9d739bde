package com.example.domain.model

/**
 * A contributor's points. Accepted recordings add to [points]; a gift request moves its cost from
 * [points] to [heldPoints] until the request is handled.
 */
data class RewardWallet(
    val userId: String,
    val points: Int = 0,
    val heldPoints: Int = 0,
)
