/*
 * Polls a server in the background and turns changes in its reply into status-bar notifications.
 * getdata posts the stored session fields from a worker thread. The OkHttp callback saves the
 * reply, notifies when the reported state changes, and asks LunxunUtils for the next start after
 * the server's "next" delay, or after 2 seconds on failure. Every start passes through
 * onStartCommand, where flag, the saved timestamps and g_status let a poll begin only when its
 * delay has passed and no poll is in flight. Bootservice ends the loop through State.MESSAGE.
 */
package org.apache.cordova.Boot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bellaro.www.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LunxunServices extends Service {
    /**
     * Raw "next" value from the latest successful reply, in seconds. Because it is static, it
     * outlives the instance.
     */
    public static String next;
    /**
     * These hold the last parsed reply. showNotificaition strips content down to its display text.
     */
    private String state, title, content, icon1;
    /**
     * The same action is passed to both LunxunUtils calls, so stop and start refer to one
     * scheduled start.
     */
    static String ACTION = "com.bellaro.myapplication.LunxunServices";
    private NotificationManager manager;
    private Notification notification;
    private Notification build;
    private LunxunServices lunxunServices;
    private int num = 0;
    /**
     * Outcome of the last poll in this instance: 0 means none yet, 1 means success (wait time_next
     * seconds after time_ok), and 2 means failure (wait 2 seconds after time_err).
     */
    private int flag = 0;
    private long time_ok = 0;
    private long time_err = 0;
    private long times_ok = 0;
    private long times_err = 0;
    private long time_next = 0;
    /**
     * Set to 1 from the call to getdata until a callback finishes, which blocks overlapping polls.
     */
    private long g_status = 0;
    private long g_pollstatus = 0;
    /**
     * Notification id for the next showNotificaition. It is kept from the previous call when the
     * content gives none.
     */
    private int id = 0;
    private int mess;
    private long counter, counter2;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A fresh instance has no poll result, so its first onStartCommand polls at once.
        flag = 0;
        Log.e("miss", "create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("miss", "flag=" + flag);
        // For example, after a success at time_ok 1000 with next 30, a start at 1025 does nothing
        // and one at 1030 or later polls. A skipped start reschedules nothing from here.
        if (flag == 0 && g_status == 0) {
            getdata();
        }
        if (flag == 1) {
            Log.e("miss", "timecha=" + (System.currentTimeMillis() / 1000 - time_ok - time_next) + ",g_status=" + g_status);
            if ((System.currentTimeMillis() / 1000) >= (time_ok + time_next) && g_status == 0) {
                time_ok = 0;
                time_next = 0;
                getdata();
            }
        }

        if (flag == 2) {
            // After a failure the retry waits at least 2 seconds, the same delay that onFailure
            // schedules.
            if ((System.currentTimeMillis() / 1000) >= time_err + 2 && g_status == 0) {
                time_err = 0;
                getdata();
            }
        }
        //表明当系统如果重启时，将保留服务的开始状态，并调起onstartcommand方法，但不再保留最后传入的Intent参数
        return START_STICKY;

    }
    @Override
    public void onDestroy() {
        Log.e("miss", "destory");
        super.onDestroy();
    }

    /**
     * 显示在通知栏
     */
    private void showNotificaition() {
        //NotificationManager 通知栏管理类
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //点击通知时启动应用
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A click opens this package's .MainActivity class in a new or existing task.
        intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".MainActivity"));//参数1：包名
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        //determine if there is some_info param
        int index = content.indexOf("_._");
        String[] ms = content.split("_._");
        if (index < 0) {
            intent.putExtra("feiyu_message", "feiyu");
            id = 0;
        } else {
            if (ms.length == 2) {
                if (!TextUtils.isEmpty(ms[1])) {
                    intent.putExtra("feiyu_message", ms[1]);
                    id = 1;
                }
            } else {
                if (ms.length > 1 && !TextUtils.isEmpty(ms[1])) {
                    intent.putExtra("feiyu_message", ms[1]);
                }
                if (ms.length > 2 && !TextUtils.isEmpty(ms[2])) {
                    // The third field must be an integer, and it is parsed without a catch.
                    id = Integer.parseInt(ms[2]);
                }
            }
            content = ms.length > 0 ? ms[0] : "";
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so every shown
        // notification opens with the extra from the most recent call.
        PendingIntent pendingIntent = PendingIntent.getActivity(LunxunServices.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setContentTitle(title);
        // The icon lookup and notify run on a separate thread. If DrawableUtils returns null, only
        // the small icon is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = DrawableUtils.getBitmap(icon1);
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                    }
                    Notification notice = builder.build();
                    // This assignment replaces every builder flag with auto-cancel alone.
                    notice.flags = Notification.FLAG_AUTO_CANCEL;
                    manager.notify(id, notice);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 获取后台数据
     */
    private void getdata() {
        // Set on the caller's thread before the worker starts, so starts that arrive while this
        // poll is pending skip polling.
        g_status = 1;
        Log.e("miss", "g_status=" + g_status);
        Log.e("miss", "getdata" + Thread.currentThread().getId());
        try {
            new Thread(new Runnable() {
                String url = "https://poll.example/?inajax=1&gp_item=fastyu&action=poll";
                // These initialisers run on the caller's thread when the Runnable is built.
                // Storedata.getdata returns null for any of these files that is missing.
                String path = getApplicationContext().getFilesDir().getAbsolutePath();

                String countfile = Storedata.getdata(path + "/files/count");
                String timeout = Storedata.getdata(path + "/files/timeout");
                String kfile = Storedata.getdata(path + "/files/kfile");
                String kid = Storedata.getdata(path + "/files/kid");

                String time = String.valueOf(System.currentTimeMillis());
                // The session is the MD5 of the kfile text followed by the millisecond timestamp
                // that is also sent as time; for example, kfile "k" at 1700 hashes "k1700".
                String ksession = MD5.getMD5(kfile + time);

                @Override
                public void run() {
                    // The timeout file must hold an integer number of seconds.
                    OkHttpClient.Builder builder = new OkHttpClient().newBuilder().readTimeout(Integer.parseInt(timeout), TimeUnit.SECONDS);

                    OkHttpClient okHttpClient = builder.build();
                    //FormBody用来提交键值对型数据
                    FormBody formBody = new FormBody.Builder()
                            .add("ksession", ksession)
                            .add("kid", kid)
                            .add("time", time)
                            .add("num", countfile)
                            .add("state", State.STATE)
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();

                    Call call = okHttpClient.newCall(request);
                    // enqueue returns at once and the callbacks run on an OkHttp thread, so run
                    // ends right after this call.
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("error", e.toString());
                            g_pollstatus = -1;
                            // Any pending start is cancelled before the 2-second retry is
                            // scheduled. Clearing g_status lets that retry pass the onStartCommand
                            // gate.
                            stoplunxun();
                            time_err = (System.currentTimeMillis() / 1000);
                            times_err += 1;
                            times_ok = 0;
                            g_status = 0;
                            flag = 2;
                            Log.e("error", "" + time_next);
                            startlunxun(2);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The count file must hold an integer, and it is stored back plus one,
                            // so 4 becomes 5.
                            int countf = Integer.parseInt(countfile) + 1;
                            // A stop request resets the count to 1, clears the message and
                            // schedules nothing, so the loop ends unless the service is started
                            // again.
                            if (State.MESSAGE.equals("STOP")) {
                                Storedata.setdata(path + "/files/count", "1");
                                State.MESSAGE = "";
                                g_status = 0;
                                response.close();
                            } else {
                                Storedata.setdata(path + "/files/count", String.valueOf(countf));
                                String body = response.body().string();
                                Log.e("miss", body);
                                try {
                                    // getString throws for any missing key, and the catch routes
                                    // that to onFailure, so a malformed reply is retried after 2
                                    // seconds like a network error.
                                    JSONObject jsonObject = new JSONObject(body);
                                    next = jsonObject.getString("next");
                                    state = jsonObject.getString("state");
                                    title = jsonObject.getString("title");
                                    content = jsonObject.getString("content");
                                    icon1 = jsonObject.getString("icon");

                                    if (next != null) {
                                        // Only a non-empty state that differs from the last one
                                        // notifies: "a5" after "" notifies, but a repeated "a5"
                                        // does not. The stored state is then sent with later
                                        // polls.
                                        if (!State.STATE.equals(state) && !TextUtils.isEmpty(state)) {
                                            showNotificaition();
                                            State.STATE = state;
                                        }
                                        g_pollstatus = 1;
                                        // Cancels any pending start before scheduling the next
                                        // one. next must be an integer string, and the
                                        // JSONException handler does not catch a
                                        // NumberFormatException.
                                        stoplunxun();
                                        time_ok = System.currentTimeMillis() / 1000;
                                        time_next = Integer.parseInt(next);
                                        times_ok += 1;
                                        times_err = 0;
                                        g_status = 0;
                                        flag = 1;
                                        Log.e("miss", "next=" + time_next + "g_status=" + g_status);
                                        startlunxun(Integer.parseInt(next));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    onFailure(call, new IOException(e));
                                }

                            }
                        }
                    });

                }
            }).start();
            Log.e("miss", "g_status end=" + g_status);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止轮询
     */
    private void stoplunxun() {

        LunxunUtils.stoplunxunService(getApplicationContext(), LunxunServices.class, ACTION);

    }

    /**
     * 定时执行轮询
     *
     * @param triggerAtTime 距下次轮询的秒数
     */

    private void startlunxun(int triggerAtTime) {
        LunxunUtils.startlunxunService(getApplicationContext(), triggerAtTime, LunxunServices.class, ACTION);

    }
}
