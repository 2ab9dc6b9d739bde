/*
 * Each time the system reports an available network, launches a coroutine in the given scope that
 * retries this user's pending recording uploads, but only when hasCurrentConsent returns true.
 */
package com.example.presentation.navigation

import android.net.ConnectivityManager
import android.net.Network

import com.example.core.di.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NetworkAvailabilityCallback(
    private val coroutineScope: CoroutineScope,
    private val container: AppContainer,
    private val userId: String
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        coroutineScope.launch {
            if (hasCurrentConsent(container, userId)) {
                // runCatching captures any exception from the retry and discards it.
                runCatching { container.recordingRepository.retryPendingUploads(userId) }
            }
        }
    }
}
