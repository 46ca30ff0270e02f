/*
 * Hosts a single WebViewFragment and links it to a cookie kept in shared preferences. onCreate
 * enables WebView cookies, restores the stored cookie and restarts AlarmService with it. It then
 * passes the launch intent to onNewIntent, which picks the start page and either creates the
 * fragment or loads the page into its WebView. onDestroy writes the WebView's current site cookie
 * back to preferences for the next launch. Back presses walk WebView history first, then need a
 * second press within two seconds to exit.
 */
package com.bravivo.galleria;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class MainActivity extends AppCompatActivity {

    // 終了確認フラグ（戻る二度押しで終了）
    private boolean mFinishFlag = false;
    // クッキー
    public String mCookie = "";
    /**
     * Set up in onCreate; saveCookie reads the site cookie from it and skips saving while it is
     * null.
     */
    private CookieManager mCookieManager = null;

    WebViewFragment mFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        // クッキー
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
        }
        mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);

        // クッキー読込
        loadCookie();

        // Runs after loadCookie, so the service gets the cookie stored from the last session, not
        // the WebView's current one.
        CheckNotify();

        // The launch intent uses the same routing as later intents; mFragment is still null here,
        // so the fragment gets created.
        onNewIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        int notifyType = -1;
        if (newIntent != null) {
            notifyType = newIntent.getIntExtra("NOTIFY", -1);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the one notification id that AlarmService posts under, whichever intent
            // arrives.
            notificationManager.cancel(R.string.app_name);
            Log.d("onNewIntent", "NOTIFY:" + String.valueOf(notifyType));
        }
        // 最初に表示するURL
        String strUrl = Common.BASE_URL + "/s/TopV.jsp";
        // 3 is the value AlarmService puts in NOTIFY; any other value, including the -1 default,
        // opens the top page.
        if (notifyType == 3) {
            strUrl = Common.BASE_URL + "/s/MyNotificationListV.jsp";
        }
        if (mFragment == null) {
            mFragment = WebViewFragment.newInstance(strUrl, false);

            //初の表示
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ft.replace(R.id.content, mFragment);
            ft.commit();
            Log.d("onNewIntent_null", strUrl);
        }else{
            // Reusing the existing fragment keeps its WebView and history; only the page changes.
            mFragment.mWebView.loadUrl(strUrl);
            Log.d("onNewIntent", strUrl);

        }
    }

    @Override
    protected void onDestroy() {
        // クッキー保存
        saveCookie();
        super.onDestroy();
    }

    // 通知チェック
    private void CheckNotify() {
        // 通知チェック用サービスにクッキーを渡して起動し直す
        Intent intentService = new Intent(getApplication(), AlarmService.class);
        intentService.putExtra("COOKIE", mCookie);
        // Stopping first runs AlarmService.onDestroy, which cancels the old timer, so the fresh
        // start schedules one timer with the new cookie.
        stopService(intentService);
        startService(intentService);
        Log.d("CheckNotify", "AlarmService-start");
    }

    // スナックバーの表示
    public void showSnack(int resId) {
        View v = findViewById(R.id.container);
        Snackbar.make(v, resId, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        if (mFragment == null) {
            return;
        }
        // メインActivity アプリ終了 戻る
        if (mFragment.mWebView.canGoBack()) {
            mFragment.mWebView.goBack();
        } else {
            // 二度押しで終了
            if (mFinishFlag) {
                super.onBackPressed();
            } else {
                // At the end of history, the first press only shows the message and sets the flag;
                // the handler clears it after 2000 ms, so a second press must come within two
                // seconds to finish the activity.
                showSnack(R.string.finish_message);
                mFinishFlag = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFinishFlag = false;
                    }
                }, 2000);
            }
        }
    }

    // クッキー読込
    private boolean loadCookie() {
        Log.d("loadCookie", "1");
        SharedPreferences data = getSharedPreferences(Common.PREF_KEY, Activity.MODE_PRIVATE);
        // LK:クッキー読み込み 無ければ""を返す
        mCookie = data.getString(Common.ANALOGICO_LK, "");
        Log.d("loadCookie", "mCookie length:" + mCookie.length());
        // A stored value without the substring LK is discarded, leaving mCookie empty so the
        // service skips polling.
        if (mCookie.indexOf("LK") < 0) {
            mCookie = "";
        }

        Log.d("loadCookie", "mCookie length:" + mCookie.length());
        if (mCookie == null || mCookie.equals("")) {
            return false;
        }
        return true;
    }

    // クッキー保存
    public void saveCookie() {
        Log.d("saveCookie", "1");
        if (mCookieManager == null) {
            return;
        }
        Log.d("saveCookie", "2");
        // クッキーからLKを取得 無ければ""を返す
        String cookie = mCookieManager.getCookie(Common.COOKIE_DOMAIN);
        // getCookie returns all cookies for the domain as one name=value string, or null when
        // there are none; on null, mCookie and the preference keep their old values.
        if (cookie == null) return;
        Log.d("saveCookie", "mCookie length:" + cookie.length());
        // Without LK, the in-memory cookie is cleared but the stored preference keeps its previous
        // value.
        if (cookie.indexOf("LK") < 0) {
            mCookie = "";
            return;
        }
        mCookie = cookie;

        SharedPreferences.Editor editor = getSharedPreferences(Common.PREF_KEY, Activity.MODE_PRIVATE).edit();
        // LK:クッキー保存
        editor.putString(Common.ANALOGICO_LK, cookie);
        // commit writes synchronously, so the value is on disk before onDestroy finishes.
        editor.commit();
        Log.d("saveCookie", "mCookie length:" + cookie.length());
    }

    // ログインしているか調べる
    private boolean isLogin() {
        Log.d("isLogin", "1");
        if (mCookieManager == null) {
            return false;
        }
        Log.d("isLogin", "2");
        // クッキーからLKを取得
        String cookie = mCookieManager.getCookie(Common.COOKIE_DOMAIN);
        if (cookie == null) return false;
        Log.d("isLogin", "3");

        // True only when the site cookie string contains LK, the same test that loadCookie and
        // saveCookie apply.
        if (cookie.indexOf("LK") < 0) {
            return false;
        } else {
            return true;
        }
    }

}
