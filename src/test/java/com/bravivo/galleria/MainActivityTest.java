package com.bravivo.galleria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTopAndStartsService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.mFragment.mWebView;
        assertEquals(Common.BASE_URL + "/s/TopV.jsp", shadowOf(webView).getLastLoadedUrl());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        assertEquals("", service.getStringExtra("COOKIE"));
    }
}
