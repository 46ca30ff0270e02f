package com.bravivo.galleria;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static final String ARGS_URL = "url";
    private static final String ARGS_SEARCH_BAR = "search_bar";

    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    /**
     * Inflated view kept across onCreateView calls, so the same WebView instance is returned when
     * the view is recreated.
     */
    View mContent = null;
    SearchView mSearchView = null;
    WebView mWebView = null;
    // 表示しているURL
    String m_strUrl = Common.BASE_URL;

    boolean mShowMenu = false;
    /**
     * Container width in pixels, used as the slide distance in onCreateAnimator; -1 until
     * onCreateView sets it.
     */
    private int mContainerWidth = -1;
    // ファイル選択
    private ValueCallback mUploadMessage;
    /**
     * At most one chooser callback per path is held at a time: mUploadMessage for the pre-5.0
     * path, this one for onShowFileChooser. onActivityResult answers and clears whichever one
     * matches the device SDK.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    //プログレスダイアログ
    public ProgressDialog mProgressDialog = null;

    public WebViewFragment() {
    }

    /**
     * Arguments survive re-creation of the fragment by the system, unlike constructor parameters,
     * which is why the URL and flag go into a Bundle.
     */
    public static WebViewFragment newInstance(String url, boolean showSearchBar) {

        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);
        args.putBoolean(ARGS_SEARCH_BAR, showSearchBar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRefresh() {
        if (mWebView != null) {
            // A WebView that has never loaded (opened offline) has no page to reload.
            if (mWebView.getUrl() == null) {
                mWebView.loadUrl(m_strUrl);
            } else {
                mWebView.reload();
            }
        } else {

            // mWebView is null when onViewCreated has not configured it or onDestroy has destroyed
            // it; this branch repeats the setup on the WebView in mContent and loads m_strUrl.
            mWebView = (WebView) mContent.findViewById(R.id.webview);
            String ua = mWebView.getSettings().getUserAgentString();
            // The app token is appended with no separator, so a default agent ending in
            // Safari/537.36 becomes Safari/537.36PipaTegaki.
            mWebView.getSettings().setUserAgentString(ua + Common.USER_AGENT);
            mWebView.getSettings().setJavaScriptEnabled(true);

            mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            mWebView.setWebViewClient(new myWebViewClient());
            mWebView.setWebChromeClient(new myWebChromeClient());
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);

            mWebView.loadUrl(m_strUrl);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only once keeps the WebView and its loaded page when the fragment's view is
        // recreated, for example on returning from the back stack.
        if (mContent == null) {
            mContent = inflater.inflate(R.layout.fragment_web_view, container, false);
        }

        mContainerWidth = container.getWidth();

        return mContent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("WebViewFrag", "onViewCreated");

        Bundle args = getArguments();
        // Replaces the default base URL with the one given to newInstance.
        m_strUrl = args.getString(ARGS_URL);
       mShowMenu = args.getBoolean(ARGS_SEARCH_BAR);
        // The search-bar flag only decides whether the fragment contributes to the options menu.
        setHasOptionsMenu(mShowMenu);

        /**
         * プログレスダイアログ作成
         * true:キャンセルが可能
         */
        if (mProgressDialog == null) {
            // Created once and reused; the clients dismiss it when progress passes 60 or a page
            // finishes, and the user can also cancel it.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("");
            mProgressDialog.setMessage("loading...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
        }

        // The null check keeps an already configured WebView, and its page, when onViewCreated
        // runs again for the retained mContent view.
        if (mWebView == null) {

            mWebView = (WebView) view.findViewById(R.id.webview);
            // User-Agent設定
            String ua = mWebView.getSettings().getUserAgentString();
            mWebView.getSettings().setUserAgentString(ua + Common.USER_AGENT);
            //　JavaScriptを使用する
            mWebView.getSettings().setJavaScriptEnabled(true);
            //　文字コードを指定
            mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

            //　WebViewClient の設定（内部クラス）
            mWebView.setWebViewClient(new myWebViewClient());

            mWebView.setWebChromeClient(new myWebChromeClient());
            mWebView.getSettings().setLoadWithOverviewMode(true);   // 超出縮小
            mWebView.getSettings().setUseWideViewPort(true);        // html元素超出縮小
            // When offline, nothing is loaded; a pull-to-refresh later loads the URL.
            if (!isOnline(getActivity())) {
                ((MainActivity) getActivity()).showSnack(R.string.error_network_disconnect);
            } else {
                // When online, the load starts and the spinner dialog is shown; when offline
                // neither happens, since no page would finish to dismiss the dialog.
                mWebView.loadUrl(m_strUrl);
                mProgressDialog.show();
            }
            Log.d("WebViewFrag", this.toString());
            Log.d("WebViewFrag", m_strUrl);

        }


        // The listener is attached once; each pull calls onRefresh, and finishRefresh stops the
        // spinner when a page finishes.
        if (mSwipeRefreshLayout == null) {
            mSwipeRefreshLayout =
                    (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);

            // Scheme colors for animation
            mSwipeRefreshLayout.setColorSchemeResources(
                    android.R.color.holo_blue_light,
                    android.R.color.holo_blue_dark,
                    android.R.color.holo_purple,
                    android.R.color.holo_red_dark,
                    android.R.color.holo_red_light,
                    android.R.color.holo_orange_dark,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light,
                    android.R.color.holo_green_dark);

            mSwipeRefreshLayout.setOnRefreshListener(this);
        }


    }

    public class myWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads feed handleUri: older WebView versions call this string form, while
            // the WebResourceRequest form is used from API 24.
            return handleUri(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            Log.d("myWebViewClient", scheme);
            if (scheme.equals("myurlscheme")) {
                Log.d("fragment-scheme", scheme);
                Log.d("fragment-host", uri.getHost());
                if (uri.getHost().equals("back")) {
                    getFragmentManager().popBackStackImmediate();
                }
                return true; // アプリ側で処理するので WebView では読み込まない
            } else {
                return false; // WebView で読み込む
            }
        }

        @Override
        public void onPageStarted(WebView v, String strUrl, Bitmap bm) {
        }

        @Override
        public void onPageFinished(WebView v, String strUrl) {

            // Stops the pull-to-refresh spinner and closes the dialog for every finished page,
            // including pages opened from link taps.
            finishRefresh();
            if(mProgressDialog.isShowing()){mProgressDialog.dismiss();}

        }
    }

    public class myWebChromeClient extends WebChromeClient {
        // プログレスダイアログ
        @Override
        public void onProgressChanged(WebView view, int progress) {
            Log.d("onProgressChanged", "progress:" + progress);
            // Closes the dialog once progress passes 60 percent, so it can disappear before
            // onPageFinished; later calls find isShowing false and do nothing.
            if (progress > 60) {
                if(mProgressDialog.isShowing()){mProgressDialog.dismiss();}
            }
        }

        // ファイル選択
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // The one- and two-argument forms fill in an empty accept type and capture, then
            // delegate to the three-argument form.
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, "");
        }

        // Android 5.0 未満のファイル選択
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // An unanswered earlier request is completed with null, meaning no file, before the
            // new callback replaces it, so the page is never left waiting.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(Common.TYPE_IMAGE);

            // The activity result goes to the fragment that started the picker, so when this
            // fragment is nested, the parent receives it in its own onActivityResult rather than
            // here.
            final Fragment fragment = WebViewFragment.this.getParentFragment();
            if (fragment != null) {
                fragment.startActivityForResult(i, Common.RESULT_PICK_IMAGEFILE);
            } else {
                WebViewFragment.this.startActivityForResult(i, Common.RESULT_PICK_IMAGEFILE);
            }
        }

        // Android 5.x以降だとこのメソッド
        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(Common.TYPE_IMAGE);

            final Fragment fragment = WebViewFragment.this.getParentFragment();
            if (fragment != null) {
                fragment.startActivityForResult(i, Common.RESULT_PICK_IMAGEFILE);
            } else {
                WebViewFragment.this.startActivityForResult(i, Common.RESULT_PICK_IMAGEFILE);
            }
            // Returning true tells WebView that the app will answer filePathCallback;
            // onActivityResult does so with the picked URI or null.
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.stopLoading();
            // The clients below dismiss the loading dialog, so it is dismissed here before they go.
            if(mProgressDialog.isShowing()){mProgressDialog.dismiss();}

            // Clearing the clients before destroy keeps their callbacks from touching the dialog
            // or refresh layout of a fragment that is going away.
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
            // With the field null, a later onRefresh rebuilds a WebView from mContent.
            mWebView = null;
        }
    }

    /**
     * Called from onPageFinished; onViewCreated must already have set mSwipeRefreshLayout.
     */
    void finishRefresh() {
        //正在重整的圖片停止旋轉
        mSwipeRefreshLayout.setRefreshing(false);
    }

    // ファイルをアップロードする場合に必要
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent _data) {
        // Any other request code passes to the default handling untouched.
        if (requestCode != Common.RESULT_PICK_IMAGEFILE) {
            super.onActivityResult(requestCode, resultCode, _data);
            return;
        }
        // The branch follows the device SDK, which matches the path WebView used:
        // onShowFileChooser from API 21, openFileChooser below it.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            if (null == mFilePathCallback) {
                super.onActivityResult(requestCode, resultCode, _data);
                return;
            }
            Uri result = null;
            // A cancel, or a result with no data string, gives null and is reported as no
            // selection; a picked image becomes a one-element array holding its URI.
            if (resultCode == Activity.RESULT_OK && null != _data) {
                String dataString = _data.getDataString();
                if (dataString != null) {
                    result = Uri.parse(dataString);
                }
            }
            mFilePathCallback.onReceiveValue((null == result) ? null : new Uri[]{result});
            // Cleared after answering, so the next chooser starts without a stale callback.
            mFilePathCallback = null;
        } else {
            if (null == mUploadMessage) {
                super.onActivityResult(requestCode, resultCode, _data);
                return;
            }
            Uri result = null;
            // Below API 21 the single URI comes from getData; a cancel or missing data passes
            // null.
            if (resultCode == Activity.RESULT_OK) {
                if (_data != null) {
                    result = _data.getData();
                }
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        ObjectAnimator animator = null;
        // Slides by the container width: with a width of 1080, opening moves the entering view's x
        // from 1080 to 0 and the leaving view's x from 0 to -1080; closing runs the mirror image.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                animator = ObjectAnimator.ofFloat(getView(), "x", mContainerWidth, 0);
            } else {
                animator = ObjectAnimator.ofFloat(getView(), "x", 0, -mContainerWidth);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                animator = ObjectAnimator.ofFloat(getView(), "x", -mContainerWidth, 0);
            } else {
                animator = ObjectAnimator.ofFloat(getView(), "x", 0, mContainerWidth);
            }
        } else {
            // Any other transition keeps the default animation.
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        return animator;
    }

    /**
     * オンライン状態チェック
     *
     * @param ctx フラグメントなどの場合、getActivity()を渡す
     * @return true: オンライン / false: オフライン
     */
    public static boolean isOnline(Context ctx) {
        NetworkInfo netInfo =
                ((ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Same test as AlarmService.isOnline: no active network, or one that is not connected,
        // counts as offline.
        return netInfo != null && netInfo.isConnected();
    }
}
