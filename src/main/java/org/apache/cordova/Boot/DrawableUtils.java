package org.apache.cordova.Boot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class DrawableUtils {
    /**
     * 下载网络图片,取不到时返回null
     */
    public static Bitmap getBitmap(String url) {
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            Storedata.closeIO(in);
        }
    }
}
