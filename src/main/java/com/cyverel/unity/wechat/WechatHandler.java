/*
 * Receives results coming back from the WeChat app and continues the login flow. For a successful
 * authorization whose state matches the one UnityWechat sent, it exchanges the code for tokens
 * over HTTP; the reply arrives here as message 1 and is passed to checkToken. Failed
 * authorizations reach the listener with a localized reason, while share results are only logged.
 */
package com.cyverel.unity.wechat;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyverel.unity.wechat.uikit.NetworkUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WechatHandler extends Handler implements IWXAPIEventHandler {

    private static String TAG = "WechatHandler";

    public WechatHandler() {
    }

    @Override
    public void handleMessage(Message msg) {
        // Only code 1, the token exchange reply, is handled; other codes are ignored.
        if (msg.what == 1) {
            UnityWechat.sharedInstance().checkToken(msg.getData());
        }
    }

    /**
     * Requests from WeChat are accepted, but nothing is done with them.
     */
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                break;
        }
    }

    // 微信发送信息到应用后返回到该应用时，该方法被回调
    public void onResp(BaseResp resp) {
        // Maps the error code to a string resource, for example ERR_USER_CANCEL to errcode_cancel.
        // Only the failed authorization branch uses this text.
        int result = 0;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = R.string.errcode_unsupported;
                break;
            default:
                result = R.string.errcode_unknown;
                break;
        }

        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // 微信授权登录
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                // A response whose state differs from the last request, including when reqState is
                // still null, is reported as a login failure instead of being exchanged.
                if (authResp.state.equals(UnityWechat.reqState)) {
                    NetworkUtil.sendWxAPI(this, String.format("%s/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", UnityWechat.apiUrl, UnityWechat.appId, UnityWechat.secretId, authResp.code), 1);
                } else {
                    UnityWechat.sharedInstance().getListener().onLoginFailed("数据被篡改");
                }
            } else {
                UnityWechat.sharedInstance().getListener().onLoginFailed(UnityWechat.sharedInstance().getUnityActivity().getString(result));
            }
        }

        // Share results get no listener callback; only the error code is logged.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            Log.d(TAG, "SendMessageToWX.Resp error code:" + resp.errCode);
        }
    }
}
