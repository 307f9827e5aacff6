/*
 * Builds the two Volley callbacks for the app-info request. On success, the JSON answer's url is
 * stored on the activity and in its private preferences, and the WebView gets script, file and DOM
 * storage access before loading it. On failure, the error is logged and a long toast shown.
 */
package it.privodex

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.volley.Response
import kotlinx.android.synthetic.main.main_activity.*
import org.json.JSONObject

/** Opens and keeps the web app address that the app-info service answers. */
fun getUrlResponseListener(activity: MainActivity) = Response.Listener<String> { response ->
    activity.url = JSONObject(response).getString("url")
    activity.getSharedPreferences(activity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(activity.CHIAVE_URL, activity.url).apply()
    with(activity.web_container!!.settings) {
        javaScriptEnabled = true
        allowFileAccess = true
        loadWithOverviewMode = true
        useWideViewPort = true
        domStorageEnabled = true
    }
    activity.web_container!!.loadUrl(activity.url)
}

/**
 * No load happens on this path, so the WebView stays empty.
 */
fun getUrlErrorListener(activity: MainActivity) = Response.ErrorListener { error ->
    Log.e("URL", "app info request failed: $error")
    Toast.makeText(activity, R.string.appinfo_error, Toast.LENGTH_LONG).show()
}
