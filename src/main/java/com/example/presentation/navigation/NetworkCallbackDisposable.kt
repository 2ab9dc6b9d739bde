/*
 * Unregisters the network availability callback when the owning effect is disposed, and skips the
 * call when registered is false.
 */
package com.example.presentation.navigation

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class NetworkCallbackDisposable(
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val connectivityManager: ConnectivityManager,
    private val callback: NetworkAvailabilityCallback
) : DisposableEffectResult {
    override fun dispose() {
        if (registered) {
            // runCatching captures any exception thrown by unregisterNetworkCallback, so dispose
            // does not rethrow it.
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }
}
