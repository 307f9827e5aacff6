package it.privodex

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/** The push service's subscription: sends the JSON body to the URL with the given method (POST). */
class subscribePushRequest(
        context: Context, url: String, body: JSONObject, tokenFirebase: String?, method: Int,
        requestUrl: String, jsonRequest: JSONObject,
        listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : JsonObjectRequest(method, requestUrl, jsonRequest, listener, errorListener)
