/*
 * Bridges push-service callbacks into the app: registration and unregistration are forwarded to
 * the registration manager, and an incoming message whose data parses to a notification id is
 * shown as a generic system notification only while stored consent is granted. Each callback
 * launches its work on the application-wide coroutine scope, so the callback returns before that
 * work runs, and any non-cancellation exception is discarded.
 */
package com.example.core.notifications

import com.example.TadwinApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class TadwinFirebaseMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) {
        val container = (application as TadwinApplication).container
        container.applicationScope.launch {
            try {
                container.notificationRegistrationManager.onRegistered(installationId)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the application scope ends the coroutine instead of
                // being swallowed by the generic catch below.
                throw e
            } catch (e: Exception) {
                // Failures are ignored; only cancellation propagates.
            }
        }
    }

    override fun onUnregistered(installationId: String) {
        val container = (application as TadwinApplication).container
        container.applicationScope.launch {
            try {
                container.notificationRegistrationManager.onUnregistered(installationId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are ignored; only cancellation propagates.
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Parsing happens before any coroutine is launched, so data that yields null drops the
        // message without touching the container.
        val notificationId = NotificationPayloadParser.fromData(message.data) ?: return
        val container = (application as TadwinApplication).container
        container.applicationScope.launch {
            try {
                // Consent and locale are read when the coroutine runs, not when the message
                // arrived.
                val consent = container.notificationRegistrationStore.currentConsent()
                if (consent != LocalPushConsent.GRANTED) return@launch
                container.systemNotificationPublisher.showGeneric(
                    notificationId = notificationId,
                    locale = container.notificationRegistrationStore.currentLocale(),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are ignored; only cancellation propagates.
            }
        }
    }
}
