/*
 * Launches galleria under Robolectric as a hand-run tool driven by system properties, and reports
 * what happened on standard output. When a cookie is given, it first starts a GalleriaServer from
 * stubs/notifications.txt, sets the cookie in the WebView cookie store and takes one activity
 * through its whole life. It then launches MainActivity from the launcher, or with a NOTIFY extra,
 * prints the loaded URL and renders the window into target/screen.png. With a server, it finally
 * runs the most recently started AlarmService once and prints the poll count and the ticker of
 * each recorded notification.
 */
package com.bravivo.galleria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import server.GalleriaServer;

/**
 * Starts galleria on Robolectric, its host here, as the phone would: `mvn -q test -Dtest=Launch`,
 * with -Dnotify=3 for a notification tap and -Dcookie=LK=VALUE for a signed-in earlier visit.
 * Prints the URL the WebView loaded and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launch.RecordingNotificationManager.class)
public class Launch {

    /** Keeps every notification posted, where the notification manager keeps only the last of an id. */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        /**
         * Static, because Robolectric creates the shadow itself and the test reaches the list only
         * through the class. The list is copy-on-write so that the test thread can iterate it
         * while another thread adds to it.
         */
        static final List<Notification> sPosted = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void notify(int id, Notification notification) {
            sPosted.add(notification);
            // Passing the call on keeps the normal per-id record, which getNotification and size
            // still read.
            super.notify(id, notification);
        }
    }

    @Test
    public void launch() throws Exception {
        String cookie = System.getProperty("cookie");
        GalleriaServer server = null;
        if (cookie != null) {
            server = new GalleriaServer(URI.create(Common.BASE_URL).getPort(), Paths.get("stubs/notifications.txt"));
            CookieManager.getInstance().setCookie(Common.COOKIE_DOMAIN, cookie);
            // Destroying this first activity is what stores the cookie in preferences (see
            // MainActivityTest), so the second launch hands the login to the service.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("notify") != null) {
            // Replaces the launcher intent. For example, -Dnotify=3 gives NOTIFY 3, which opens
            // the notification list. A value that is not a number makes Integer.parseInt throw.
            intent = new Intent().putExtra("NOTIFY", Integer.parseInt(System.getProperty("notify")));
        }
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the tasks queued on the main looper, so the first page load has started before its
        // URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("loaded: " + shadowOf(activity.mFragment.mWebView).getLastLoadedUrl());

        View window = activity.getWindow().getDecorView();
        // The window already has its size from the layout pass done by setup, so the bitmap
        // matches it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        if (server != null) {
            // The phone's part: the service that MainActivity started last runs with its intent.
            Application app = RuntimeEnvironment.getApplication();
            Intent service = null;
            // Drains the queue of started services and keeps the last one. That is the intent from
            // the most recent launch, which carries the stored cookie.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                service = next;
            }
            Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
            // Waits up to 10 s for the first request, checking every 50 ms, and goes on even when
            // none came.
            for (long end = System.currentTimeMillis() + 10000; server.requests.get() == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            // The notifications of one poll follow its reply at once.
            Thread.sleep(1000);
            System.out.println("polls: " + server.requests.get());
            // Lists every notification posted, not only the last one per id.
            for (Notification notification : RecordingNotificationManager.sPosted) {
                System.out.println("notification: " + notification.tickerText);
            }
            server.stop();
        }
    }
}
