/*
 * Robolectric tests that drive the splash, main and login screens, the push service and the
 * JavaScript bridge against a StubServer on the loopback address. Each test gets a fresh server
 * whose base address is written into the appinfo.url and apps2push.url properties before any
 * activity starts. Volley answers come from other threads and reach the app through the main
 * looper, which waitFor idles in short steps until a condition holds. Results are read back from
 * shadows: the WebView's last load, toasts, tagged logs, started intents and the recipients the
 * server recorded.
 */
package it.privodex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import org.robolectric.RuntimeEnvironment;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.integration.android.IntentIntegrator;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The address the server returns for the name efbet; tests expect the app to load it.
     */
    static final String WEB_APP = "https://app.example/efbet";
    /**
     * This is on the same host as WEB_APP, so deep-link checks accept it; promo.example serves
     * where a different host is wanted.
     */
    static final String PROMO = "https://app.example/offer";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced before each test, so apps and recipients start empty.
     */
    StubServer server;

    /** Idles the main looper until done holds, for at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of up to 50 ms give the 10 s bound. On timeout the loop just returns, so the
        // assertion that follows is what reports the failure.
        for (int i = 0; i < 200; i++) {
            // Idling runs the callbacks that network threads have posted to the main thread, such
            // as the listeners in GetUrlListeners.
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The sleep gives those threads real time, which idling alone does not.
            Thread.sleep(50);
        }
    }

    @Before
    public void startServer() throws Exception {
        // The server binds a free port, so base() differs in each test and must be read after
        // this.
        server = new StubServer();
        server.apps.put("efbet", WEB_APP);
        // Set before any activity is built; one server serves both services because their paths
        // differ.
        System.setProperty("appinfo.url", server.base());
        System.setProperty("apps2push.url", server.base());
    }

    @After
    public void stopServer() throws InterruptedException {
        Thread.sleep(200); // lets the answers still on their way reach this test's activity
        // Running the late callbacks now keeps them from firing after the server stops or during
        // the next test.
        shadowOf(getMainLooper()).idle();
        server.stop();
    }

    /**
     * These are the extras a notification tap carries: url_android holds the address and action
     * DEEP_LINK marks it.
     */
    Intent deepLink(String url) {
        return new Intent(context, MainActivity.class).putExtra("url_android", url).putExtra("action", "DEEP_LINK");
    }

    static MainActivity start(Intent intent) {
        // setup() runs create, start and resume, so the app's requests are already sent when this
        // returns; their answers still need waitFor.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** A first start, after which the app knows the web app's host that deep links must be on. */
    static void startWebAppOnce() throws InterruptedException {
        // A null intent is a plain launch; the first load shows the app-info answer has arrived
        // and been kept.
        MainActivity first = start(null);
        waitFor(() -> web(first).getLastLoadedUrl() != null);
    }

    static ShadowWebView web(Activity activity) {
        // The shadow records loads, evaluated JavaScript, back calls and registered bridges.
        return shadowOf((WebView) activity.findViewById(R.id.web_container));
    }

    /** The subscriptions that the app has sent so far. */
    static int posts() {
        // This reads the app's own log under this tag, not the server's recipients list.
        return ShadowLog.getLogsForTag("jsonObj request").size();
    }

    String savedToken() {
        // Mode 0 is MODE_PRIVATE; the empty default means no token has been saved.
        return context.getSharedPreferences("MyPrefsFile", 0).getString("token", "");
    }

    // 1. Start
    @Test
    public void splashOpensMainActivityWithTheDeepLinkAfterOneSecond() throws Exception {
        // A deep link is followed only once the web app's host is known, so a plain start comes
        // first.
        startWebAppOnce();
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("url_android", PROMO).putExtra("action", "DEEP_LINK");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // After 900 ms of fake time nothing may be started yet; the next 100 ms, reaching one
        // second, must start MainActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Unlike peekNextStartedActivity above, this consumes the started intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Starting MainActivity with the forwarded intent loads PROMO directly, which shows the
        // extras survived.
        assertEquals(PROMO, web(start(next)).getLastLoadedUrl());
    }

    @Test
    public void splashPassesNoExtrasWithoutADeepLink() {
        // Same url_android, but action OPEN instead of DEEP_LINK.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("url_android", PROMO).putExtra("action", "OPEN");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nothing is forwarded: the extras bundle is null, not merely lacking the url.
        assertNull(shadowOf(splash).getNextStartedActivity().getExtras());
    }

    // 2. Web app
    @Test
    public void webAppOpensTheAddressThatTheAppInfoServiceGives() throws Exception {
        MainActivity activity = start(null);
        // The address appears only after the app-info answer has passed through the success
        // listener.
        waitFor(() -> web(activity).getLastLoadedUrl() != null);
        assertEquals(WEB_APP, web(activity).getLastLoadedUrl());
        assertEquals(WEB_APP, activity.getUrl());
    }

    @Test
    public void appInfoErrorShowsAToastAndLoadsNothing() throws Exception {
        // With no app names known, the server answers 404, which reaches the error listener.
        server.apps.clear();
        MainActivity activity = start(null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.appinfo_error), ShadowToast.getTextOfLatestToast());
        // No load confirms the error path never calls loadUrl.
        assertNull(web(activity).getLastLoadedUrl());
    }

    // 3. Push registration
    @Test
    public void pushRegistrationPostsTheTokenOnceAndSavesIt() throws Exception {
        MainActivity activity = start(null);
        // The token is saved only once the push service accepts the subscription, so a non-empty
        // value means the answer came back.
        waitFor(() -> !savedToken().isEmpty());
        // These are the body fields the server requires before it records a recipient.
        JSONObject recipient = server.recipients.get(0);
        assertEquals("MOBILEPUSH", recipient.getString("channel"));
        assertEquals("ANDROID", recipient.getString("connector"));
        assertEquals(activity.getTokenFirebase(), recipient.getString("registration"));
        assertEquals(activity.getTokenFirebase(), savedToken());

        // A second start with the token already saved must not subscribe again, so posts() stays
        // at one.
        start(null);
        assertEquals(1, posts());
    }

    @Test
    public void refusedSubscriptionLeavesTheTokenUnsaved() throws Exception {
        // Moves the push address under /refused, where the server has no handler for the
        // subscription path.
        System.setProperty("apps2push.url", server.base() + "/refused");
        start(null);
        waitFor(() -> !ShadowLog.getLogsForTag("RESP :ERROR SUBSCRIBE").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("RESP :ERROR SUBSCRIBE").isEmpty());
        // The refusal is logged under the error tag, and the preference keeps its empty default.
        assertEquals("", savedToken());
    }

    // 4. JavaScript login
    @Test
    public void javascriptLoginSubscribesWithTheUser() throws Exception {
        MainActivity activity = start(null);
        // Waiting for the start-up subscription makes the next recipient the login's.
        waitFor(() -> server.recipients.size() == 1);
        // The bridge is registered on the WebView under the name Android, which pages reach as
        // window.Android.
        WebAppInterface page = (WebAppInterface) web(activity).getJavascriptInterface("Android");
        page.loginAppNotifichePush("{\"id\":7}");
        waitFor(() -> server.recipients.size() == 2);
        assertEquals(activity.getTokenFirebase(), server.recipients.get(1).getString("registration"));
        // The login JSON becomes the recipient's user object, next to the same device token.
        assertEquals(7, server.recipients.get(1).getJSONObject("user").getInt("id"));
    }

    @Test
    public void javascriptLoginBeforeTheTokenPostsNothingAndRefusesBadJson() throws Exception {
        MainActivity activity = start(null);
        waitFor(() -> server.recipients.size() == 1);
        WebAppInterface page = (WebAppInterface) web(activity).getJavascriptInterface("Android");
        String token = activity.getTokenFirebase();
        // Clearing the token imitates a page login before Firebase has answered; the call must
        // post nothing.
        activity.setTokenFirebase(null);
        page.loginAppNotifichePush("{\"id\":7}");
        assertEquals(1, posts());
        activity.setTokenFirebase(token);
        // With the token restored, malformed input throws JSONException out of the bridge call
        // instead of being ignored.
        assertThrows(JSONException.class, () -> page.loginAppNotifichePush("not json"));
    }

    // 5. Deep link
    @Test
    public void redeliveredDeepLinkLoadsItsAddress() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> web(controller.get()).getLastLoadedUrl() != null);
        // newIntent redelivers to the running activity, and the link loads at once, so no waiting
        // is needed.
        controller.newIntent(deepLink(PROMO));
        assertEquals(PROMO, web(controller.get()).getLastLoadedUrl());
        // A link on another host is ignored, so the last load stays at PROMO.
        controller.newIntent(deepLink("https://promo.example/offer"));
        assertEquals(PROMO, web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void deepLinkThatIsNotOnTheWebAppsHostStartsTheWebApp() throws Exception {
        startWebAppOnce();
        // A javascript: URL and an address on another host are both refused; each start falls back
        // to the app-info answer and loads WEB_APP.
        for (String url : new String[] {"javascript:alert(1)", "https://promo.example/offer"}) {
            MainActivity activity = start(deepLink(url));
            waitFor(() -> web(activity).getLastLoadedUrl() != null);
            assertEquals(WEB_APP, web(activity).getLastLoadedUrl());
        }
    }

    // 6. Push message
    Notification receive(Map<String, String> data) {
        // create() is enough, because the message is handed straight to onMessageReceived.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("Offer", "Tonight only", null)));
        // Reads back the notification posted with id 0.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void pushMessagePostsANotificationThatOpensItsDeepLink() {
        Notification notification = receive(Map.of("url_android", PROMO, "action", "DEEP_LINK"));
        assertEquals("push_notification01", notification.getChannelId());
        assertEquals("Offer", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tonight only", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the intent inside the PendingIntent, that is, what a tap would
        // start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(PROMO, tap.getStringExtra("url_android"));
        assertEquals("DEEP_LINK", tap.getStringExtra("action"));
    }

    @Test
    public void dataMessageWithoutActionStillPostsItsNotification() {
        // Without an action extra, the message is still shown and its url still travels with the
        // tap.
        Notification notification = receive(Map.of("url_android", PROMO));
        assertEquals(PROMO, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url_android"));
    }

    // 7. Back
    @Test
    public void backGoesBackInTheWebViewThenCloses() throws Exception {
        MainActivity activity = start(null);
        // With history faked, back calls goBack once and the activity stays open; without history,
        // back finishes it.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterADeepLinkAsksForTheAppInfoAgain() throws Exception {
        startWebAppOnce();
        MainActivity activity = start(deepLink(PROMO));
        assertEquals(PROMO, web(activity).getLastLoadedUrl());
        // After a deep link, back asks for the app info again, and WEB_APP loads when the answer
        // arrives.
        activity.onBackPressed();
        waitFor(() -> WEB_APP.equals(web(activity).getLastLoadedUrl()));
        assertEquals(WEB_APP, web(activity).getLastLoadedUrl());
    }

    // 8. Barcode
    @Test
    public void barcodeResultGoesToThePage() {
        MainActivity activity = start(deepLink(PROMO));
        // The result contains a double quote to exercise escaping.
        Intent scan = new Intent().putExtra("SCAN_RESULT", "80\"12");
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan);
        // The result is passed as a quoted string literal, so 80"12 arrives as "80\"12" and the
        // quote cannot end the argument early.
        assertEquals("javascript: xs_barcodeSave(\"80\\\"12\")", web(activity).getLastEvaluatedJavascript());
    }

    // 9. Print
    @Test
    public void printWritesTheMessageAndANewLineToTheSocket() throws Exception {
        // Its shadow captures everything written to the socket's output stream.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Both values live in companion objects, so they are set here, outside any activity,
        // before the result is delivered.
        DeviceList.Companion.setSocket(socket);
        MainActivity.Companion.setMessage("TOTAL 5");
        // Request code 1 with RESULT_OK prints the message on that socket.
        start(deepLink(PROMO)).onActivityResult(1, Activity.RESULT_OK, null);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The 7 characters of TOTAL 5 plus one newline make 8 bytes, and available() reads exactly
        // those.
        assertEquals("TOTAL 5\n", new String(sink.readNBytes(sink.available())));
    }

    // 10. Login screen
    @Test
    public void navigateToLoginOpensLoginWithTheExtras() {
        MainActivity activity = start(deepLink(PROMO));
        // Login receives the current intent's extras, and MainActivity finishes.
        activity.navigateToLogin();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PROMO, next.getStringExtra("url_android"));
        assertTrue(activity.isFinishing());
        // Building LoginActivity from that intent checks that it can start.
        assertNotNull(Robolectric.buildActivity(LoginActivity.class, next).setup().get());
    }

    // 11. Bitmaps
    @Test
    public void bitmapsAreResizedAndConverted() {
        MainActivity activity = start(deepLink(PROMO));
        // 40x20 becomes 10x5, both sides shrinking by a factor of 4.
        Bitmap resized = activity.getResizedBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 10, 5);
        assertEquals(10, resized.getWidth());
        assertEquals(5, resized.getHeight());
        // Converting changes the pixel format but keeps the 10-pixel width.
        Bitmap converted = activity.convert(resized, Bitmap.Config.RGB_565);
        assertEquals(Bitmap.Config.RGB_565, converted.getConfig());
        assertEquals(10, converted.getWidth());
    }
}
