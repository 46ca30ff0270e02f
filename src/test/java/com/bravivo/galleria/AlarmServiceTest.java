/*
 * Runs AlarmService under Robolectric against a local HTTP server on the port of Common.BASE_URL,
 * and checks what one poll of /f/CheckNotifyF.jsp leads to. serve starts a GalleriaServer from a
 * temporary data file of unread notifications. start builds the service and delivers a COOKIE
 * extra to it. await spins until the service's timer thread has acted. stopServer runs after every
 * test so that the next test can bind the same port again. The third test runs its own HttpServer
 * instead, so that it can send a reply the data file could not produce.
 */
package com.bravivo.galleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import server.GalleriaServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    /**
     * Taken from the app's own base URL, so that the service's requests reach the local server
     * rather than the network; URI.getPort gives -1 if BASE_URL names no port.
     */
    private static final int PORT = URI.create(Common.BASE_URL).getPort();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's record of posted notifications, read later by id through getNotification.
     */
    private final ShadowNotificationManager mNotifications = shadowOf(mApp.getSystemService(NotificationManager.class));
    private GalleriaServer mServer = null;

    /**
     * Each argument becomes one line of the form "<LK value> <kind>", such as "sakura heart". The
     * server totals these lines per LK value and per kind.
     */
    private void serve(String... unread) throws Exception {
        Path data = mFolder.newFile().toPath();
        Files.write(data, List.of(unread));
        mServer = new GalleriaServer(PORT, data);
    }

    @After
    public void stopServer() {
        // Null when the test never called serve, as in replyMissingACounterPostsNothing, which
        // runs its own server.
        if (mServer != null) {
            mServer.stop();
        }
    }

    private static ServiceController<AlarmService> start(String cookie) {
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, as the system does
        // for a first start, and hands over the cookie in the "COOKIE" extra.
        return Robolectric.buildService(AlarmService.class, new Intent().putExtra("COOKIE", cookie)).create().startCommand(0, 1);
    }

    /** Waits for the timer's run, at most 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Returns as soon as the condition holds, or after 10 s, checking every 20 ms. It does not
        // fail on timeout, so the assertions that follow report a service that never acted.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    @Test
    public void pollPostsTheLastPositiveCounterThatOpensTheNotificationList() throws Exception {
        // For LK=sakura the server answers comment 1, follow 0, heart 1, bookmark 0, message 0;
        // kaede's message belongs to another session. Heart is the last positive counter in that
        // order, so its text is the one expected.
        serve("sakura comment", "sakura heart", "kaede message");
        ServiceController<AlarmService> controller = start("SID=1; LK=sakura");
        // Waits on the text as well as the presence, because the notification under
        // R.string.app_name is only complete once it carries the heart text.
        await(() -> mNotifications.getNotification(R.string.app_name) != null
                && "ハートが届きました".equals(mNotifications.getNotification(R.string.app_name).tickerText));
        // A count of exactly 1 shows that the service polled once within the wait and did not
        // retry.
        assertEquals(1, mServer.requests.get());
        // Only one notification remains because all of them are posted under R.string.app_name,
        // and a later post replaces an earlier one with the same id.
        assertEquals(1, mNotifications.size());
        Notification notification = mNotifications.getNotification(R.string.app_name);
        assertEquals("ハートが届きました", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("galleria", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.notify_small_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // The tap intent saved in the PendingIntent opens MainActivity with NOTIFY 3, which
        // MainActivityTest shows loads the notification list.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getIntExtra("NOTIFY", -1));

        // Stopping the service cancels its timer.
        Timer timer = ReflectionHelpers.getField(controller.get(), "mTimer");
        controller.destroy();
        // Timer.schedule throws IllegalStateException only once the timer has been cancelled, so
        // this proves that destroy cancelled mTimer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void noRequestWithoutLkOrOfflineAndNoTimerWithoutIntent() throws Exception {
        // Three starts follow that must each send nothing: a cookie without LK, a start with no
        // active network, and a start with a null intent.
        serve("sakura comment");
        start("SID=sakura");
        // With no active network info the device counts as offline for every start made after this
        // line.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start("LK=sakura");
        AlarmService restarted = Robolectric.buildService(AlarmService.class).create().get();
        // A null intent, as the system can pass when it restarts a service.
        restarted.onStartCommand(null, 0, 1);
        // A fixed wait is used because there is no event to await; any request made in this second
        // would show up in the count.
        Thread.sleep(1000);
        assertEquals(0, mServer.requests.get());
        assertNull(ReflectionHelpers.getField(restarted, "mTimer"));
    }

    @Test
    public void replyMissingACounterPostsNothing() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Binds the shared PORT directly, because GalleriaServer always writes all five counters
        // and so could not produce this reply.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/f/CheckNotifyF.jsp", exchange -> {
            // The reply lacks notify_message. The service must treat the incomplete reply as no
            // news and post nothing.
            byte[] body = "{\"notify_comment\":1,\"notify_follow\":1,\"notify_heart\":1,\"notify_bookmark\":1}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the reply has been closed, so await returns once the service has
            // its answer.
            requests.incrementAndGet();
        });
        server.start();
        try {
            start("LK=sakura");
            await(() -> requests.get() > 0);
            // The extra second gives the service time to handle the reply, and also time for a
            // second poll to show up in the count.
            Thread.sleep(1000);
            assertEquals(1, requests.get());
            assertEquals(0, mNotifications.size());
        } finally {
            server.stop(0);
        }
    }
}
