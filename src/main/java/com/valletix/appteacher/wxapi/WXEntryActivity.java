/*
 * Receives WeChat SDK callbacks. Each incoming intent is handed to IWXAPI, which calls back onReq
 * or onResp on this activity. A response becomes a local broadcast, carrying the auth code for
 * login responses or a success flag for any other response, and then the activity closes itself.
 * Request callbacks go to empty handlers.
 */
package com.valletix.appteacher.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String APP_ID="YOUR_WECHAT_APP_ID";
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent just handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("WXEntryActivity", "resp:" + resp.getType());
        boolean success = false;
        // Only errCode 0 sets success; the refusal and cancel codes, and any code not listed,
        // leave it false.
        switch (resp.errCode) {
            case -4:	//用户拒绝授权
                break;
            case -2:	//用户取消
                break;
            case 0:
                success = true;

                break;
        }

        // Auth responses send the code whatever errCode was, without the success flag, so the
        // receiver has to judge the outcome from the code.
        if(resp instanceof SendAuth.Resp){
            Intent intent = new Intent("jalrorix.action.wx_auth_result");
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }else {
            Intent intent = new Intent("jalrorix.action.wx_msg_result");
            intent.putExtra("result", success);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // The activity only routes this one response, so it closes right after broadcasting.
        finish();
    }

    private void goToGetMsg() {}

    private void goToShowMsg() {}
}
