/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * MainActivity. onMessageReceived passes the message to sendNotification. That method copies the
 * data payload's url_android and action entries into the launch Intent and wraps it in a
 * PendingIntent. It then builds a high-priority notification on channel push_notification01 from
 * the notification title and body, and posts it with id 0, so each new notification replaces the
 * one shown before.
 */
package it.privodex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Set from url_android on each message with a non-empty data payload and left unchanged by
     * messages without one.
     */
    var urlNotifica: String? = null
    var pendingUrlNotifica: PendingIntent? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        sendNotification(remoteMessage)
    }


    private fun sendNotification(remoteMessage: RemoteMessage) {
        Log.e("Notifica", remoteMessage.data.toString())
        val intent = Intent(
                applicationContext
                ,MainActivity::class.java)

        // With an empty data payload the Intent carries no extras; a missing key still puts a null
        // extra.
        if (remoteMessage.data.values.isNotEmpty()) {
            urlNotifica = remoteMessage.data["url_android"]
            var action = remoteMessage.data["action"]
            
            
            intent.putExtra(
                "url_android",
                urlNotifica
            )
            intent.putExtra("action", action)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            Log.e("URL Notifica", urlNotifica.toString())
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message and
        // overwrites its extras with the newest ones.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Title and body are null when the message has no notification part, leaving only the
        // icons.
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, "push_notification01")
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentText(remoteMessage.notification?.body)
            .setContentTitle(remoteMessage.notification?.title)
            .setSound(uri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        notificationBuilder.setContentIntent(pendingIntent)

        val manager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (remoteMessage.notification?.icon != null) {
            notificationBuilder
                .setLargeIcon(BitmapFactory.decodeResource(this.resources,R.mipmap.ic_launcher))

            // Creating a channel whose id already exists leaves it unchanged, so repeating this
            // per message just makes sure the channel exists before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        "push_notification01","push_notification",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
            manager.notify(0, notificationBuilder.build())

        }else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        "push_notification01","push_notification",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
            manager.notify(0, notificationBuilder.build())
        }

    }


}
