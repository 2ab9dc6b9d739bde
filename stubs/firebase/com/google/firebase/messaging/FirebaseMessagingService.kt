// Stand-in for com.google.firebase:firebase-messaging (not served here): only the members the app
// calls, with the real package and names. The real service receives FCM events from Google Play
// services; here nothing calls these callbacks but the code (or a test) that plays that part.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    /** The Firebase Installation ID this app instance now receives messages on (FID mode, 25.1+). */
    open fun onRegistered(installationId: String) {}

    /** The installation ID no longer receives messages. */
    open fun onUnregistered(installationId: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
