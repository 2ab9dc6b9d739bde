/*
 * Builds the app-wide dependency container at process start, then runs language setup and
 * notification-channel creation, each wrapped so that a failure is only logged.
 */
package com.example

import android.app.Application
import android.util.Log
import com.example.core.di.AppContainer
import com.example.core.utils.AppLanguageManager

class TadwinApplication : Application() {
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        runCatching {
            AppLanguageManager.initialize(this)
        }.onFailure { error ->
            Log.w("TadwinStartup", "Language initialization unavailable (${error.javaClass.simpleName}).")
        }
        runCatching {
            container.systemNotificationPublisher.createChannel()
        }.onFailure { error ->
            Log.w("TadwinStartup", "Notification channel unavailable (${error.javaClass.simpleName}).")
        }
    }
}
