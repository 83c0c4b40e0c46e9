// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves. There is no WeChat
// here to talk to: the API it makes only logs each intent it is handed (tag "WXAPI").
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return (intent, handler) -> {
            Log.i("WXAPI", "handleIntent " + intent.toUri(0));
            return false;
        };
    }
}
