/*
 * Passes a gift request to the reward repository, with the phone or game id as delivery info, and
 * returns the repository's Boolean result.
 */
package com.example.presentation.navigation

import com.example.core.di.AppContainer

internal suspend fun requestGiftRemotely(
    container: AppContainer,
    userId: String,
    itemId: String,
    phoneOrGameId: String
): Boolean = container.rewardRepository.requestGift(
    userId = userId,
    rewardItemId = itemId,
    deliveryInfo = phoneOrGameId
)
