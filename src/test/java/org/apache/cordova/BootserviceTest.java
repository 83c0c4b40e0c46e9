package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;

import com.bellaro.www.MainActivity;

import org.apache.cordova.Boot.LunxunServices;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootserviceTest {
    private MainActivity activity;
    private NotificationManager notifications;

    @Before
    public void launch() {
        activity = MainActivityTest.launch(null).get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Calls the plugin as Cordova's bridge does, and gives back what it answered. */
    static String exec(MainActivity activity, String action, String... args) throws Exception {
        String[] answer = new String[1];
        CallbackContext callback = new CallbackContext("1", activity.appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result.getStrMessage();
            }
        };
        activity.appView.getPluginManager().getPlugin("Bootservice").execute(action, new JSONArray(args), callback);
        return answer[0];
    }

    @Test
    public void startStartsPollService() throws Exception {
        assertEquals("start", exec(activity, "start"));
        assertEquals(LunxunServices.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void qqAddsAndDeletesNotifications() throws Exception {
        exec(activity, "qq", "notifyadd", "Title_._Text_._1_._0_._0_._1_._0_._0_._5");
        Notification added = shadowOf(notifications).getNotification(5);
        assertEquals("Title", added.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT, added.flags);

        exec(activity, "qq", "notifyadd", "Other_._Text_._0_._0_._0_._0_._0_._0_._6");
        exec(activity, "qq", "notifydel", "5");
        assertNull(shadowOf(notifications).getNotification(5));
        assertEquals(1, shadowOf(notifications).size());
        exec(activity, "qq", "notifydel", "all");
        assertEquals(0, shadowOf(notifications).size());

        exec(activity, "qq", "notifyadd", "Title_._Text_._1_._0_._0_._1_._0_._0_._x");
        assertEquals("aapi qq err", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void tzChecksAndOpensNotificationSettings() throws Exception {
        assertEquals("1", exec(activity, "tz", "check"));
        assertEquals("tz", exec(activity, "tz", "other"));

        exec(activity, "tz", "go");
        Intent settings = shadowOf((Activity) activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.bellaro.www", settings.getDataString());
    }

    @Test
    public void vibVibratesForGivenTime() throws Exception {
        exec(activity, "vib", "300");
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
