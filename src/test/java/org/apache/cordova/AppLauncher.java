package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import com.bellaro.www.MainActivity;

import org.apache.cordova.Boot.LunxunServices;
import org.apache.cordova.Boot.Storedata;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start, not a test: Robolectric stands in for the phone, and this launcher does the host's part.
 * It launches MainActivity (with -Dfeiyu_message=... as a notification tap would) and prints what the
 * app did. With -Dkid=... -Dkfile=... it also does the page's part of the poll: it writes files/count,
 * timeout, kfile and kid, calls Bootservice "start" as the bridge would, runs the service it started
 * and prints the notifications of its first poll. Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String message = System.getProperty("feiyu_message");
        Intent intent = message == null ? null : new Intent().putExtra("feiyu_message", message);
        MainActivity activity = MainActivityTest.launch(intent).get();
        String files = activity.getFilesDir() + "/files/";
        System.out.println("loaded: " + shadowOf((WebView) activity.appView.getView()).getLastLoadedUrl());
        System.out.println("stored message (files/feiyu): " + Storedata.getdata(files + "feiyu"));

        String kid = System.getProperty("kid");
        if (kid == null) {
            return;
        }
        Storedata.setdata(files + "count", "1");
        Storedata.setdata(files + "timeout", "10");
        Storedata.setdata(files + "kfile", System.getProperty("kfile", ""));
        Storedata.setdata(files + "kid", kid);
        System.out.println("start: " + BootserviceTest.exec(activity, "start"));
        Robolectric.buildService(LunxunServices.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 150 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " / tap message: "
                    + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("feiyu_message"));
        }
        System.out.println("count (files/count): " + Storedata.getdata(files + "count"));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        System.out.println(next == null ? "no next poll"
                : "next poll in " + (next.getTriggerAtMs() - SystemClock.elapsedRealtime()) / 1000 + " s");
    }
}
