/*
 * Hosts a web app in a WebView and opens either its start page or a same-host deep link that
 * arrives in notification extras. startWebApp asks a remote app-info service for the web app's
 * details and, in parallel, fetches the Firebase token and registers it with a push subscription
 * service when it differs from the stored one. Activity results are either barcode scans, passed
 * into the page's JavaScript, or returns from Bluetooth device selection, after which the
 * companion's shared socket, stream and message are used to print. SharedPreferences under
 * PREFS_NAME holds the last registered token and the web app URL that isWebUrl checks hosts
 * against.
 */
package it.privodex

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieSyncManager

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.cloudpos.scanserver.aidl.IScanService
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.zxing.integration.android.IntentIntegrator

import java.io.IOException
import java.io.OutputStream

import kotlinx.android.synthetic.main.main_activity.*

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    var url:String=""
    var externalUrls:ArrayList<String> = ArrayList()
    val PREFS_NAME="MyPrefsFile"
    var tokenFirebase:String?=null
    var CHIAVE_TOKEN="token"
    var CHIAVE_URL="url"
    var CHIAVE_USER:String?=null
    var scanService: IScanService? = null
    var scanConn: ServiceConnection? = null
    private val TAG = MainActivity::getLocalClassName.toString()
    var urlNotifica:String?=null
    var actionNotification:String?=null
    var keyCode:Int?=null
    private var biometricManager: BiometricManager? = null
    /**
     * Created on first use only, so onDestroy can check isInitialized and avoid building a queue
     * just to stop it.
     */
    private val requestQueue = lazy { Volley.newRequestQueue(this) }
    /**
     * Only logs; the token is saved only on success, so a failed subscription is tried again at
     * the next start.
     */
    val subscribeErrorListener = Response.ErrorListener { error ->
        Log.e("RESP :ERROR SUBSCRIBE", "$error")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        web_container!!.addJavascriptInterface(WebAppInterface(this), "Android")

        // Interpolating a missing extra yields the text "null", so once extras exist
        // actionNotification is never null, and the first back press reloads the web app.
        if(intent.extras!=null){
            urlNotifica="${intent.extras!!.get("url_android")}"
            actionNotification="${intent.extras!!.get("action")}"
            // A deep link loads directly and skips startWebApp, so neither the app-info request
            // nor the token check runs on this launch.
            if(actionNotification=="DEEP_LINK" && isWebUrl(urlNotifica)){
                web_container!!.settings.javaScriptEnabled=true
                web_container!!.settings.allowFileAccess=true
                web_container!!.settings.loadWithOverviewMode=true
                web_container!!.settings.useWideViewPort=true
                web_container!!.settings.domStorageEnabled = true
                web_container!!.loadUrl("$urlNotifica")
            }else{
                startWebApp()
            }
        }else{
            startWebApp()
        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && intent.extras!=null) {
            checkNotification(intent)
        }
    }
    /**
     * Handles notifications that reach a running activity; a URL failing isWebUrl is ignored and
     * the current page stays.
     */
    fun checkNotification(myintent:Intent){
        if(myintent.extras!=null){
            urlNotifica="${myintent.extras!!.get("url_android")}"
            actionNotification="${myintent.extras!!.get("action")}"
            if(actionNotification=="DEEP_LINK" && isWebUrl(urlNotifica)){
                web_container!!.settings.javaScriptEnabled=true
                web_container!!.settings.loadWithOverviewMode=true
                web_container!!.settings.useWideViewPort=true
                web_container!!.settings.domStorageEnabled = true
                web_container!!.loadUrl("$urlNotifica")
            }
        }
    }

    /** An http(s) address on the host of the web app that the app-info service last gave. */
    private fun isWebUrl(value: String?): Boolean {
        if (value == null) return false
        val scheme = Uri.parse(value).scheme ?: return false
        val webAppHost = Uri.parse(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(CHIAVE_URL, "")).host ?: return false
        return (scheme.equals("https", ignoreCase = true) || scheme.equals("http", ignoreCase = true)) &&
                webAppHost.equals(Uri.parse(value).host, ignoreCase = true)
    }

    /**
     * Example: 200x100 to 100x50 gives scale factors 0.5 and 0.5. The source is recycled when a
     * new bitmap is returned, so callers must not use bm afterwards; if createBitmap hands back
     * the same instance, it is kept.
     */
    fun getResizedBitmap(bm:Bitmap, newWidth:Int, newHeight:Int): Bitmap? {
        val width = bm.getWidth()
        val height = bm.getHeight()
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false)
        if (resizedBitmap !== bm) bm.recycle()
        return resizedBitmap
    }
    /**
     * Copies the pixels into a new bitmap of the requested config at the same size; a null config
     * throws at the non-null assertion.
     */
    fun convert(bitmap:Bitmap, config:Bitmap.Config?): Bitmap {
        val convertedBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, config!!)
        val canvas = Canvas(convertedBitmap)
        val paint = Paint()
        paint.color = Color.BLACK
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint)
        return convertedBitmap
    }
    fun xs_barcodeSave(code:String) {
        // WebView calls must run on the UI thread, and quoting turns the scanned text into a
        // JavaScript string literal, so quotes or backslashes in a code cannot break the call.
        runOnUiThread(Runnable {
            // the scanned code is passed as an escaped JavaScript string literal
            web_container!!.evaluateJavascript("javascript: xs_barcodeSave(" + JSONObject.quote(code) + ")", null)
        })


    }

    fun getTokenFirebase_2() {


        // The list includes "efbet" itself, so this expression is true and the token check always
        // runs.
        var TOKEN_FIREBASE_ON = "efbet".contains("betclic")||
                "efbet".contains("scommettendo")||
                "efbet".contains("pinterbet")||
                "efbet".contains("macaowin")||
                "efbet".contains("betn1")||
                "efbet".contains("gs24")||
                "efbet".contains("betaland")||
                "efbet".contains("betbull")||
                "efbet".contains("bgame")||
                "efbet".contains("dngame")||
                "efbet".contains("mideporte")||
                "efbet".contains("minniebet")||
                "efbet".contains("topbet24")||
                "efbet".contains("bbet")||
                "efbet".contains("bet1960")||
                "efbet".contains("betshop375")||
                "efbet".contains("ioscommetto")||
                "efbet".contains("sirplay")||
                "efbet".contains("betall")||
                "efbet".contains("staryes")||
                "efbet".contains("casinosanremo")||
                "efbet".contains("efbet")||
                "efbet".contains("bountou1x2");
        if(TOKEN_FIREBASE_ON){
            val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
                        if (!task.isSuccessful) {
                            return@OnCompleteListener
                        }

                        // Get new Instance ID token
                        tokenFirebase = task.result?.token

                        // Subscribes only when the token differs from the last one saved, so an
                        // unchanged token causes no network call.
                        if(tokenFirebase!=settings.getString(CHIAVE_TOKEN, "")){
                            if(tokenFirebase!=null){
                                Log.e("TokenFIREBASE",tokenFirebase!!)
                                subscribePush(tokenFirebase, null)

                            }
                            else {
                                Log.e("TokenFIREBASE","ERRORE")
                            }
                        }
                    })
        }

    }
    /**
     * A null ConnectivityManager or no active network both give false.
     */
    internal fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val netInfo = cm?.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }
    fun subscribePush(tokenFirebase: String?, user: JSONObject?) {
        val queue = requestQueue.value
        var jsonObj = JSONObject();
        // The base address can be overridden by a system property; otherwise the default host is
        // used.
        val baseUrlApps2Push = System.getProperty("apps2push.url", "https://cloud.apps2push.it")
        Log.e("baseUrlApps2Push", baseUrlApps2Push)
        val subscribeUrl = "$baseUrlApps2Push/services/v1/recipients/subscribe"

        jsonObj.put("channel", "MOBILEPUSH")
        jsonObj.put("connector", "ANDROID")
        // The registration is the Firebase token; a user object is added only when given.
        jsonObj.put("registration", tokenFirebase)

        if (user != null) {
            jsonObj.put("user", user)
        }

        Log.e("jsonObj request", jsonObj.toString())


        val subscribeRequest = subscribePushRequest(this, subscribeUrl, jsonObj, tokenFirebase,Request.Method.POST, subscribeUrl, jsonObj, Response.Listener<JSONObject> { response ->

           saveTokenShared(tokenFirebase)
           Log.d("RESP :SUCCESS SUBSCRIBE", "$response")
        }, subscribeErrorListener)

        // 20 s timeout with a single retry.
        subscribeRequest.setRetryPolicy(DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))


        queue.add(subscribeRequest)

    }
    fun handleIntent(intent: Intent) {

        val action: String? = intent.getStringExtra("action")
        if (action!=null) {
            Log.d(TAG, action)
        }
    }

    fun getUrl_2() {

        val queue = requestQueue.value
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        // The query carries the OS, the installed versionName and the app name; the reply is
        // handled by the listeners built from this activity.
        val getInfoUrl = System.getProperty("appinfo.url", "https://www.bookmaker.example") + "/platform/api/v1/appinfo?os=" +
                "android" +
                "&version=" +
                info.versionName+
                "&name=" +
                "efbet"
        Log.e("URL", "---> "+getInfoUrl)

        val appInfoRequest = StringRequest(Request.Method.GET, getInfoUrl,getUrlResponseListener(this), getUrlErrorListener (this))
        appInfoRequest.setRetryPolicy(DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        queue.add(appInfoRequest)
    }

    override fun onBackPressed() {
        // After a notification was handled, back returns to the web app start instead of leaving
        // or going back in history.
        if(actionNotification!=null){
            actionNotification=null
            startWebApp()
        }else if (web_container!!.canGoBack()) {
            web_container!!.goBack()
        }else{
            super.onBackPressed()
        }
    }
    fun saveTokenShared(tokenFirebase:String?) {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(CHIAVE_TOKEN, tokenFirebase).apply()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null result means the request code is not the scanner's, so the else branch treats the
        // result as a return from Bluetooth device selection.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if (result != null) {
            // A cancelled scan has null contents and is ignored.
            if (result.contents != null) {
                try {

                    xs_barcodeSave(result.contents)

                } catch (exception: JSONException) {
                    exception.printStackTrace()
                    Log.e("Error", exception.message.toString())
                }

            }
        } else {
            try {
                // Reads the socket that DeviceList holds and keeps it in the companion for
                // printNewLine.
                btsocket= DeviceList.socket;
                if (btsocket!= null) {
                    var tmpStream: OutputStream? = null
                    try {
                        tmpStream = btsocket?.getOutputStream()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    outputStream = tmpStream
                    try{

                        try {
                            // Waits one second, then asks the socket for its stream again before
                            // writing.
                            Thread.sleep(1000)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                        outputStream = btsocket?.getOutputStream();

                        if (outputStream != null) {
                            // A null message throws at the assertion; the outer catch for
                            // Exception logs it and nothing is printed.
                            outputStream!!.write(message!!.toByteArray())
                        }


                        printNewLine()


                    }catch (e:IOException) {
                        e.printStackTrace();
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }
    }
    fun navigateToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // Copies this activity's extras so the login screen receives the same notification data;
        // finish removes this screen from the back stack.
        intent.putExtras(this.getIntent())
        startActivity(intent)
        finish()
    }
    override fun onDestroy() {
        // Unbinds only when a scan service is bound, then clears both references so the connection
        // is not reused.
        if (scanService != null) {

            unbindService(scanConn!!)
            scanService = null
            scanConn = null

        }
        if (requestQueue.isInitialized()) requestQueue.value.stop()

        super.onDestroy()

    }
    fun createIstanceCookie(context:Context){
        // Below Lollipop, cookie syncing needs this instance created first; newer versions skip
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context)

        }
    }
    fun startWebApp(){
        // With these values the printer branch is skipped and the second condition holds, so the
        // app-info request and the token check both run.
        var PRINT_OFF = "false"
        var TOKEN_FIREBASE_ON = "false"

        if(PRINT_OFF=="true"){

            PrinterSupport.init(this);


        }else if(TOKEN_FIREBASE_ON=="false"){
            getUrl_2()
            getTokenFirebase_2()
        }
    }
    companion object {
        /**
         * Companion fields are shared by every instance, so the socket, stream and message persist
         * across activity recreations.
         */
        var btsocket: BluetoothSocket? = null
        var outputStream: OutputStream? = null
        var message: String? = null

        fun printNewLine() {
            try {
                if (outputStream != null) {
                    // Writes a single line-feed byte; if no stream is open, nothing happens.
                    outputStream!!.write(0x0A)

                }
            } catch (e: IOException) {
                e.printStackTrace()
            }


        }
    }
}
