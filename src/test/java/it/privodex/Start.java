package it.privodex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would: SplashActivity from the launcher (with the
 * url_android and action given as -D properties), then the MainActivity it asks for, against the
 * replacement server in stubs/. With a deep link, a first start without it lets the app learn the web
 * app's host, which deep links must be on. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        server.apps.put("efbet", AppTest.WEB_APP);
        System.setProperty("appinfo.url", server.base());
        System.setProperty("apps2push.url", server.base());

        // The launcher category, as a home screen sends it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("url_android");
        if (url != null) {
            AppTest.startWebAppOnce();
            launch.putExtra("url_android", url).putExtra("action", System.getProperty("action"));
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // One second is the splash delay that AppTest checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric only records the start request, so the MainActivity it names is built by
        // hand.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        // waitFor gives up silently after 10 s, so the lines below print the state even then.
        AppTest.waitFor(() -> AppTest.web(main).getLastLoadedUrl() != null
                && (main.getActionNotification() != null || !server.recipients.isEmpty()));
        System.out.println("WebView loaded: " + AppTest.web(main).getLastLoadedUrl());
        System.out.println("Push recipients: " + server.recipients);
        server.stop();
    }
}
