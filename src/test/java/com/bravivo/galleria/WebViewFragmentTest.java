/*
 * Checks WebViewFragment's pull-to-refresh, loading dialog, link handling, slide animations and
 * its bridge to the image picker under Robolectric. Every test starts from a MainActivity that is
 * already set up, whose mFragment shows the first page. The tests call the fragment's
 * WebViewClient and WebChromeClient, read back from the WebView's shadow, just as the WebView
 * itself would. push stacks a second page the way the site's transitions do, and ParentFragment
 * records picker requests so that a nested page can be checked.
 */
package com.bravivo.galleria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh activity.
     */
    private final MainActivity mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private static WebViewClient client(WebViewFragment fragment) {
        return shadowOf(fragment.mWebView).getWebViewClient();
    }

    private static WebChromeClient chrome(WebViewFragment fragment) {
        return shadowOf(fragment.mWebView).getWebChromeClient();
    }

    /** Opens a second page over the first, as the site's pages do. */
    private WebViewFragment push() {
        // Lets the first page's queued work finish before it is replaced.
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment fragment = WebViewFragment.newInstance(Common.BASE_URL + "/s/TopV.jsp", false);
        // addToBackStack leaves exactly one entry to pop, and TRANSIT_FRAGMENT_OPEN makes the
        // fragment build its slide animators.
        mActivity.getFragmentManager().beginTransaction().replace(R.id.content, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
        mActivity.getFragmentManager().executePendingTransactions();
        // Runs the clock on by a second so that the opening slide can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return fragment;
    }

    /**
     * Checks the x position at the start and at the end of the animator, in pixels.
     */
    private static void assertSlide(Animator animator, View view, float from, float to) {
        ((ObjectAnimator) animator).setCurrentFraction(0);
        assertEquals(from, view.getX(), 0);
        ((ObjectAnimator) animator).setCurrentFraction(1);
        assertEquals(to, view.getX(), 0);
    }

    @Test
    public void refreshReloadsAndPageFinishStopsSpinner() {
        WebViewFragment fragment = mActivity.mFragment;
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mActivity.findViewById(R.id.swipelayout);
        swipe.setRefreshing(true);
        // The listener is read by reflection and called just as a swipe gesture would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(1, shadowOf(fragment.mWebView).getReloadInvocations());
        // A finished page must stop the refresh spinner.
        client(fragment).onPageFinished(fragment.mWebView, fragment.m_strUrl);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void loadingDialogClosesPastSixtyOrWhenPageFinishes() {
        WebViewFragment fragment = mActivity.mFragment;
        // At 60 the dialog stays open and at 61 it closes, so it closes only once progress is
        // above 60.
        chrome(fragment).onProgressChanged(fragment.mWebView, 60);
        assertTrue(fragment.mProgressDialog.isShowing());
        chrome(fragment).onProgressChanged(fragment.mWebView, 61);
        assertFalse(fragment.mProgressDialog.isShowing());

        // Shown again, so that closing on page finish is checked apart from progress.
        fragment.mProgressDialog.show();
        client(fragment).onPageFinished(fragment.mWebView, fragment.m_strUrl);
        assertFalse(fragment.mProgressDialog.isShowing());
    }

    @Test
    public void backSchemePopsBackStackOtherLinksLoad() {
        WebViewFragment page = push();
        FragmentManager fm = mActivity.getFragmentManager();
        // An ordinary link returns false, which lets the WebView load it and leaves the back stack
        // alone.
        assertFalse(client(page).shouldOverrideUrlLoading(page.mWebView, Common.BASE_URL + "/s/TopV.jsp"));
        assertEquals(1, fm.getBackStackEntryCount());
        assertTrue(client(page).shouldOverrideUrlLoading(page.mWebView, "myurlscheme://back"));
        assertEquals(0, fm.getBackStackEntryCount());
    }

    @Test
    public void slidesByContainerWidth() {
        WebViewFragment page = push();
        View view = page.getView();
        float width = mActivity.findViewById(R.id.content).getWidth();
        assertTrue(width > 0);
        // An opening page slides in from the right, from width to 0.
        assertSlide(page.onCreateAnimator(FragmentTransaction.TRANSIT_FRAGMENT_OPEN, true, 0), view, width, 0);
        // The page being covered leaves to the left, from 0 to -width.
        assertSlide(page.onCreateAnimator(FragmentTransaction.TRANSIT_FRAGMENT_OPEN, false, 0), view, 0, -width);
        // On close, the page coming back enters from the left.
        assertSlide(page.onCreateAnimator(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE, true, 0), view, -width, 0);
        // The page that closes leaves to the right.
        assertSlide(page.onCreateAnimator(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE, false, 0), view, 0, width);
        // Other transits get null, so no slide is made.
        assertNull(page.onCreateAnimator(FragmentTransaction.TRANSIT_FRAGMENT_FADE, true, 0));
    }

    @Test
    public void fileInputPicksAnImageOnBothPaths() {
        WebViewFragment fragment = mActivity.mFragment;
        ShadowActivity activity = shadowOf(mActivity);
        Uri picked = Uri.parse("content://media/external/images/1");
        List<Uri[]> uris = new ArrayList<>();
        // Returning true means the fragment has taken the callback and will answer it once the
        // picker ends.
        assertTrue(chrome(fragment).onShowFileChooser(fragment.mWebView, uris::add, null));
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals(Common.TYPE_IMAGE, started.intent.getType());
        assertEquals(Common.RESULT_PICK_IMAGEFILE, started.requestCode);
        // A picked image reaches the callback as a one-element array.
        activity.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, uris.get(0));

        // Before Android 5.0, WebView calls openFileChooser and takes a single Uri.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        List<Uri> uri = new ArrayList<>();
        ((WebViewFragment.myWebChromeClient) chrome(fragment)).openFileChooser(uri::add);
        started = activity.getNextStartedActivityForResult();
        assertEquals(Common.TYPE_IMAGE, started.intent.getType());
        // What the activity hands on; Robolectric's receiveResult can't dispatch with an older SDK_INT.
        fragment.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        // On the older path the callback gets the Uri itself rather than an array.
        assertEquals(List.of(picked), uri);
    }

    @Test
    public void cancelGivesNullAndOtherRequestCodesAreNotTaken() {
        WebViewFragment fragment = mActivity.mFragment;
        List<Uri[]> first = new ArrayList<>();
        chrome(fragment).onShowFileChooser(fragment.mWebView, first::add, null);
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        // Cancelling answers the callback once, with null.
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // The next chooser starts fresh: the ended request is not answered again.
        List<Uri[]> second = new ArrayList<>();
        chrome(fragment).onShowFileChooser(fragment.mWebView, second::add, null);
        assertEquals(1, first.size());
        // A result under any other request code is ignored, so the second callback stays
        // unanswered.
        fragment.onActivityResult(Common.RESULT_PICK_IMAGEFILE + 1, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/2")));
        assertTrue(second.isEmpty());
    }

    /** A page shown inside another fragment, which then starts the picker. */
    public static class ParentFragment extends Fragment {
        final List<Integer> mRequests = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout view = new FrameLayout(getActivity());
            // Given the id R.id.webview, so a child page can be added into this view.
            view.setId(R.id.webview);
            return view;
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Records the request code instead of starting an activity.
            mRequests.add(requestCode);
        }
    }

    @Test
    public void nestedPageLetsItsParentStartThePicker() {
        ParentFragment parent = new ParentFragment();
        mActivity.getFragmentManager().beginTransaction().replace(R.id.content, parent).commitNow();
        WebViewFragment page = WebViewFragment.newInstance(Common.BASE_URL + "/s/TopV.jsp", false);
        parent.getChildFragmentManager().beginTransaction().add(R.id.webview, page).commitNow();
        chrome(page).onShowFileChooser(page.mWebView, uris -> { }, null);
        // The page started the picker through its parent fragment, so the result comes back to the
        // parent and not straight to the activity.
        assertEquals(List.of(Common.RESULT_PICK_IMAGEFILE), parent.mRequests);
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
    }
}
