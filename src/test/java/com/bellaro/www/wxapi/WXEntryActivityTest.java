package com.bellaro.www.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void handsIntentToWeChatApiAndCloses() {
        Intent intent = new Intent().putExtra("_wxapi_command_type", 5);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertEquals("handleIntent " + intent.toUri(0), ShadowLog.getLogsForTag("WXAPI").get(0).msg);
        assertTrue(activity.isFinishing());
    }
}
