/*
 * Shows a launch screen for one second, then starts MainActivity and closes itself, forwarding
 * url_android and action extras only when action is DEEP_LINK.
 */
package it.privodex

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class SplashActivity : Activity() {
    private val splashTimeOut: Long = 1000
    /**
     * Bound to the main looper so the delayed start runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        //Controllo che stia a forma **PUSH**
        val intentForMainActivity = Intent(this, MainActivity::class.java)
        if (intent.extras != null) {
            // toString on a missing extra yields the text null, so url is never a Kotlin null.
            var url = intent.extras!!["url_android"].toString()
            var action = intent.extras!!["action"].toString()
            if(action=="DEEP_LINK"){
                intentForMainActivity.putExtra(
                    "url_android",
                    url
                )
                intentForMainActivity.putExtra("action", action)

            }


        }

        handler.postDelayed({
            startActivity(intentForMainActivity)
            finish()
        }, splashTimeOut)
    }

    // Back during the wait leaves the app: MainActivity no longer opens.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
