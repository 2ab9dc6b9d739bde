/*
 * Posts one localized, generic notification that opens MainActivity when tapped. showGeneric
 * checks permission first, makes sure the channel exists, then picks Arabic or French strings from
 * the locale. It uses notificationId.hashCode() as both the PendingIntent request code and the
 * notification id, so posting the same id replaces the earlier notification and its intent extra.
 */
package com.example.core.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R

class SystemNotificationPublisher(private val context: Context) {
    companion object { const val CHANNEL_ID = "tadwin_updates" }

    fun createChannel() {
        val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = context.getString(R.string.notification_channel_description)
            setShowBadge(true)
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Below Android 13 there is no runtime notification permission, so only the app-level enabled
     * switch decides; from 13 on, both checks must pass.
     */
    fun canPostNotifications(): Boolean = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun showGeneric(notificationId: String, locale: String) {
        if (!canPostNotifications()) return
        // Creating a channel that already exists is harmless, so calling it before every post
        // guarantees the channel is there.
        createChannel()
        // Any locale other than "fr" gets the Arabic strings.
        val french = locale == "fr"
        val title = context.getString(if (french) R.string.notification_generic_title_fr else R.string.notification_generic_title_ar)
        val body = context.getString(if (french) R.string.notification_generic_body_fr else R.string.notification_generic_body_ar)
        val intent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP plus SINGLE_TOP, a running MainActivity on top receives this intent
            // through onNewIntent instead of a new instance starting.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notification_id", notificationId)
        }
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing PendingIntent with the same
        // request code; two ids whose hashes collide share one PendingIntent and one notification
        // slot.
        val pendingIntent = PendingIntent.getActivity(context, notificationId.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(pendingIntent).setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_DEFAULT).build()
        try { NotificationManagerCompat.from(context).notify(notificationId.hashCode(), notification) } catch (_: SecurityException) { /* Konsent/OS zaman nrup qbl l-check; ma kan crash f process. */ }
    }
}
