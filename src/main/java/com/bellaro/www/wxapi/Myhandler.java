/*
 * Implements IWXAPIEventHandler with empty onReq and onResp bodies, so incoming requests and
 * responses cause no action.
 */
package com.bellaro.www.wxapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class Myhandler implements IWXAPIEventHandler {
    /**
     * 收到请求时回调此方法
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {

    }
}
