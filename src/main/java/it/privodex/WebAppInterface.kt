/*
 * Exposes loginAppNotifichePush to JavaScript through a WebView, passing the page's JSON string
 * and the activity's Firebase token to subscribePush.
 */
package it.privodex

import android.util.Log
import android.webkit.JavascriptInterface

import org.json.JSONException
import org.json.JSONObject

class WebAppInterface(activity: MainActivity) {
    var mactivity: MainActivity
    @JavascriptInterface
    @Throws(JSONException::class)
    fun loginAppNotifichePush(json: String?) {
        Log.e("loginAppNotifichePush", json.toString())


        // Nothing happens without a JSON string or a token; malformed JSON makes the JSONObject
        // constructor throw JSONException.
        if (json != null && mactivity.tokenFirebase != null) {
            if ("efbet".contains("efbet")) {
                mactivity.subscribePush(mactivity.tokenFirebase, JSONObject(json))
            }
        }
    }

    /** Instantiate the interface and set the context  */
    init {
        mactivity = activity
    }
}
