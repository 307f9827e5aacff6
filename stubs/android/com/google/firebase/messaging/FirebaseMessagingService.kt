// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging is not served
// here): the Service that the push service starts for each message; a subclass overrides onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
