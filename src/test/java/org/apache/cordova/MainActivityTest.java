package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.bellaro.www.MainActivity;

import org.apache.cordova.Boot.Bootservice;
import org.apache.cordova.Boot.Storedata;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void startLoadsStartPageAndRegistersBootservice() {
        MainActivity activity = launch(null).get();
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) activity.appView.getView()).getLastLoadedUrl());
        assertTrue(activity.appView.getPluginManager().getPlugin("Bootservice") instanceof Bootservice);
    }

    @Test
    public void notificationTapStoresMessage() {
        ActivityController<MainActivity> controller = launch(new Intent().putExtra("feiyu_message", "first"));
        String stored = controller.get().getFilesDir() + "/files/feiyu";
        assertEquals("first", Storedata.getdata(stored));

        controller.newIntent(new Intent().putExtra("feiyu_message", "second"));
        assertEquals("second", Storedata.getdata(stored));

        controller.newIntent(new Intent());
        assertEquals("second", Storedata.getdata(stored));
    }
}
