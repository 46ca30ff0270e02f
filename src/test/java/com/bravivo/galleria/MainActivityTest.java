/*
 * Checks MainActivity and its WebViewFragment under Robolectric. It covers which URL the WebView
 * loads for a plain launch, a NOTIFY extra or an offline start, and how the back key behaves. It
 * also follows the LK login cookie from the WebView cookie store into shared preferences and on to
 * AlarmService's COOKIE extra. The helpers read the last loaded URL from the WebView's shadow,
 * drain the started-service queue down to its last intent, and read the snackbar text once the
 * main looper has run.
 */
package com.bravivo.galleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    private static String loaded(MainActivity activity) {
        // The last URL passed to the WebView, or null if nothing was loaded.
        return shadowOf(activity.mFragment.mWebView).getLastLoadedUrl();
    }

    /** The COOKIE extra of the service that the activities started last. */
    private String serviceCookie() {
        Intent service = null;
        // Services started by earlier activities in the same test sit earlier in the queue, so
        // only the last one is kept. The call below throws if no service was started at all.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service = next;
        }
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        return service.getStringExtra("COOKIE");
    }

    private static String snackText(MainActivity activity) {
        // The snackbar is shown through posted work, so the looper must run before its view
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private SharedPreferences prefs() {
        return mApp.getSharedPreferences(Common.PREF_KEY, Context.MODE_PRIVATE);
    }

    @Test
    public void launchLoadsTopAndStartsService() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        // The page fills the screen with the action bar hidden.
        assertFalse(activity.getSupportActionBar().isShowing());
        WebView webView = activity.mFragment.mWebView;
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getUserAgentString().endsWith("PipaTegaki"));
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals("UTF-8", settings.getDefaultTextEncodingName());
        assertTrue(settings.getUseWideViewPort() && settings.getLoadWithOverviewMode());
        assertEquals(Common.BASE_URL + "/s/TopV.jsp", loaded(activity));
        assertTrue(activity.mFragment.mProgressDialog.isShowing());
        // With no cookie anywhere the service gets "". AlarmServiceTest shows that such a cookie
        // leads to no request.
        assertEquals("", serviceCookie());

        // Destroying the activity must destroy the WebView and detach both clients, which the
        // shadow records.
        controller.destroy();
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(shadow.wasDestroyCalled());
        assertNull(shadow.getWebViewClient());
        assertNull(shadow.getWebChromeClient());
    }

    @Test
    public void notifyThreeOpensNotificationList() {
        NotificationManager notificationManager = mApp.getSystemService(NotificationManager.class);
        // A notification posted beforehand under the service's id, so the test can show that
        // opening with NOTIFY 3 cancels it.
        notificationManager.notify(R.string.app_name, new Notification());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("NOTIFY", 3)).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.mFragment.mWebView;
        assertEquals(Common.BASE_URL + "/s/MyNotificationListV.jsp", loaded(activity));
        assertEquals(0, shadowOf(notificationManager).size());

        // A new intent reloads in the same activity and WebView. NOTIFY 1 gives the top page, so
        // among these values only 3 selects the list.
        controller.newIntent(new Intent().putExtra("NOTIFY", 1));
        assertEquals(Common.BASE_URL + "/s/TopV.jsp", loaded(activity));
        controller.newIntent(new Intent().putExtra("NOTIFY", 3));
        assertSame(webView, activity.mFragment.mWebView);
        assertEquals(Common.BASE_URL + "/s/MyNotificationListV.jsp", loaded(activity));
    }

    @Test
    public void offlineLoadsNothingAndSaysSoThenRefreshLoadsOnceOnline() {
        ConnectivityManager connectivity = mApp.getSystemService(ConnectivityManager.class);
        // Kept so that the default network can be restored later in the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(loaded(activity));
        assertEquals(activity.getString(R.string.error_network_disconnect), snackText(activity));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A refresh retries the load that was skipped while offline.
        activity.mFragment.onRefresh();
        assertEquals(Common.BASE_URL + "/s/TopV.jsp", loaded(activity));
    }

    @Test
    public void backGoesBackThenFinishesOnSecondPressWithinTwoSeconds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.mFragment.mWebView);
        // With history, back goes back in the WebView and neither shows a message nor finishes.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());

        webView.setCanGoBack(false);
        activity.onBackPressed();
        // The first press with no history only shows the message. A second press within two
        // seconds is needed to finish.
        assertEquals(activity.getString(R.string.finish_message), snackText(activity));
        assertFalse(activity.isFinishing());
        // After 2 s a press counts as a first one again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginCookieIsStoredAndHandedToTheServiceAtNextLaunch() {
        CookieManager.getInstance().setCookie(Common.COOKIE_DOMAIN, "LK=sakura");
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // The cookie is saved under ANALOGICO_LK when the activity is destroyed.
        assertEquals("LK=sakura", prefs().getString(Common.ANALOGICO_LK, null));

        // Clearing the WebView cookies shows that the next launch takes the cookie from
        // preferences.
        CookieManager.getInstance().removeAllCookies(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("LK=sakura", serviceCookie());
    }

    @Test
    public void cookieWithoutLkCountsAsLoggedOut() {
        // A stored value without "LK" reaches the service as "".
        prefs().edit().putString(Common.ANALOGICO_LK, "SID=1").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("", serviceCookie());

        // A WebView cookie without "LK" clears only the in-memory cookie.
        prefs().edit().putString(Common.ANALOGICO_LK, "LK=old").commit();
        CookieManager.getInstance().setCookie(Common.COOKIE_DOMAIN, "SID=2");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The stored "LK=old" reaches the service even though the WebView holds a cookie without
        // LK.
        assertEquals("LK=old", serviceCookie());
        controller.destroy();
        // The in-memory cookie is emptied, but the stored login stays in preferences, as checked
        // next.
        assertEquals("", controller.get().mCookie);
        assertEquals("LK=old", prefs().getString(Common.ANALOGICO_LK, null));
    }
}
