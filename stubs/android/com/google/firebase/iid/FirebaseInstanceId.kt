// Stand-in for Firebase's FirebaseInstanceId and InstanceIdResult (not served here): a token generated
// once on the device, handed out as a completed Task of play-services-tasks.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    /**
     * Already complete and never failing, unlike Firebase's asynchronous task.
     */
    val instanceId: Task<InstanceIdResult> = Tasks.forResult(object : InstanceIdResult {
        override val token = UUID.randomUUID().toString()
    })

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface InstanceIdResult {
    val token: String
}
