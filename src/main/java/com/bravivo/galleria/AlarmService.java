/*
 * Polls the server every five minutes for pending activity counts and raises a system notification
 * for each kind whose count is above zero. MainActivity starts the service with its saved cookie
 * in a COOKIE extra. onStartCommand keeps that intent and schedules a Timer task, which reads the
 * extra on each run. Each run skips when offline or when the cookie lacks the substring LK;
 * otherwise it fetches a JSON object and posts notifications that open MainActivity with NOTIFY
 * set to 3. onDestroy cancels the timer, so stopping the service ends polling.
 */
package com.bravivo.galleria;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AlarmService extends Service {

    /**
     * Cookie header value, read again from the start intent at the beginning of each timer run.
     */
    private String mCookie = "";
    /**
     * Timer whose task does the polling; onDestroy cancels and clears it.
     */
    private Timer mTimer = null;
    /**
     * Start intent kept for the timer task, which reads its COOKIE extra on every run rather than
     * once.
     */
    private Intent intentParent = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses any bind request, so the service can only be used through
        // startService.
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("AlarmService", "onStartCommand");
        // A null intent carries no cookie, so the service returns without scheduling a timer.
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }
        intentParent = intent;
        mTimer = new Timer();
        // schedule with delay 0 and period 60*1000*5 = 300000 ms runs the task at once and then
        // with a fixed delay of about five minutes, on the Timer's own background thread, which is
        // why blocking network I/O is allowed inside run.
        mTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    mCookie = intentParent.getStringExtra("COOKIE");
                    // An offline run ends silently, and the next attempt comes five minutes later.
                    if (!isOnline(getApplicationContext())) {
                        return;
                    }
                    // Only cookie strings containing LK are polled with, the same test
                    // MainActivity applies before saving a cookie; any other value leaves nothing
                    // to poll.
                    if (mCookie.indexOf("LK") < 0) {
                        return;
                    }
                    URL uri = new URL(Common.BASE_URL + "/f/CheckNotifyF.jsp");
                    HttpURLConnection connectionGetJSON;
                    connectionGetJSON = (HttpURLConnection) uri.openConnection();
                    connectionGetJSON.setRequestMethod("GET");
                    // The stored WebView cookie string is sent verbatim as the Cookie header to
                    // carry the session.
                    connectionGetJSON.addRequestProperty("Cookie", mCookie);
                    connectionGetJSON.connect();
                    Log.d("AlarmService", uri.toString());

                    // 内容読み取り
                    InputStream is = new BufferedInputStream(connectionGetJSON.getInputStream());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    int size;
                    // Copies the body in chunks of up to 1024 bytes until read returns -1 at end
                    // of stream; a 2500-byte body can arrive as 1024, 1024 and 452.
                    byte[] buffer = new byte[1024];
                    while ((size = is.read(buffer)) != -1) {
                        if (size > 0) {
                            bos.write(buffer, 0, size);
                        }
                    }

                    connectionGetJSON.disconnect();

                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    String strJson = new String(bos.toByteArray());
                    JSONObject jsonObject = new JSONObject(strJson);
                    // getInt throws JSONException when a key is missing or its value cannot be
                    // read as a number, and the catch below then ends the run before any
                    // notification is posted.
                    int nComment = jsonObject.getInt("notify_comment");
                    int nFollow = jsonObject.getInt("notify_follow");
                    int nHeart = jsonObject.getInt("notify_heart");
                    int nBookmark = jsonObject.getInt("notify_bookmark");
                    int nMessage = jsonObject.getInt("notify_message");

                    Log.d("AlarmService", "comment:" + String.valueOf(nComment));
                    Log.d("AlarmService", "follow:" + String.valueOf(nFollow));
                    Log.d("AlarmService", "heart:" + String.valueOf(nHeart));
                    Log.d("AlarmService", "bookmak:" + String.valueOf(nBookmark));
                    Log.d("AlarmService", "message:" + String.valueOf(nMessage));
                    // Tapping any of these notifications opens MainActivity with NOTIFY set to 3,
                    // which MainActivity maps to the notification list page.
                    Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
                    notifyIntent.putExtra("NOTIFY", 3);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                    // runs, replacing its extras rather than creating a new one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // 通知
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);

                    // Every notification is posted under the same id, R.string.app_name, so each
                    // later one replaces the earlier one: with comment 2 and heart 1, only the
                    // heart notification stays visible. MainActivity cancels that same id when it
                    // receives an intent.
                    if (nComment > 0) {
                        // DEFAULT_ALL gives each posted notification the system default sound,
                        // vibration and lights, so several positive counts in one run can alert
                        // several times.
                        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.notify_small_icon)
                                .setLargeIcon(icon)
                                .setTicker("コメントが来ました")
                                .setWhen(System.currentTimeMillis())
                                .setContentTitle("galleria")
                                .setContentText("コメントが来ました")
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(pendingIntent)
                                .build();
                        notificationManager.notify(R.string.app_name, notification);
                        Log.d("AlarmService", "コメントが来ました");
                    }
                    if (nFollow > 0) {
                        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.notify_small_icon)
                                .setLargeIcon(icon)
                                .setTicker("Linkされました")
                                .setWhen(System.currentTimeMillis())
                                .setContentTitle("galleria")
                                .setContentText("Linkされました")
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(pendingIntent)
                                .build();
                        notificationManager.notify(R.string.app_name, notification);
                        Log.d("AlarmService", "Linkされました");
                    }
                    if (nHeart > 0) {
                        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.notify_small_icon)
                                .setLargeIcon(icon)
                                .setTicker("ハートが届きました")
                                .setWhen(System.currentTimeMillis())
                                .setContentTitle("galleria")
                                .setContentText("ハートが届きました")
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(pendingIntent)
                                .build();
                        notificationManager.notify(R.string.app_name, notification);
                        Log.d("AlarmService", "ハートが届きました");
                    }
                    if (nBookmark > 0) {
                        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.notify_small_icon)
                                .setLargeIcon(icon)
                                .setTicker("ブックマークされました")
                                .setWhen(System.currentTimeMillis())
                                .setContentTitle("galleria")
                                .setContentText("ブックマークされました")
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(pendingIntent)
                                .build();
                        notificationManager.notify(R.string.app_name, notification);
                        Log.d("AlarmService", "ブックマークされました");
                    }
                    if (nMessage > 0) {
                        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.notify_small_icon)
                                .setLargeIcon(icon)
                                .setTicker("メッセージが届きました")
                                .setWhen(System.currentTimeMillis())
                                .setContentTitle("galleria")
                                .setContentText("メッセージが届きました")
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(pendingIntent)
                                .build();
                        notificationManager.notify(R.string.app_name, notification);
                        Log.d("AlarmService", "メッセージが届きました");
                    }
                } catch (Exception e) {
                    // An exception escaping run would end the Timer thread and stop all later
                    // polls, so catching here costs only the current run.
                    e.printStackTrace();
                    return;
                }
            }
            // タイマー設定（遅延なし、5分間隔）
        }, 0,60*1000*5);

        // START_REDELIVER_INTENT has the system restart the service after its process is killed
        // and hand back this same intent, so polling resumes with the same cookie.
        return START_REDELIVER_INTENT;
    }
    @Override
    public void onDestroy(){
        Log.d("AlarmService","onDestroy");
        super.onDestroy();
        // Cancelling stops future runs of the task; MainActivity relies on this when it stops and
        // restarts the service with a new cookie.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        stopSelf();
    }
    /**
     * オンライン状態チェック
     *
     * @param ctx フラグメントなどの場合、getActivity()を渡す
     * @return true: オンライン / false: オフライン
     */
    public static boolean isOnline(Context ctx) {
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline,
        // as does a network that is present but not connected.
        NetworkInfo netInfo =
                ((ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
