// Stand-in for the WeChat app on the phone (package com.tencent.mm), under Robolectric:
// installs the package with the certificate that the OpenSDK checks, takes the next request that the
// app sent to WeChat and answers it as WeChat does, through the SDK's MMessageActV2 to the app's
// <package>.wxapi.WXEntryActivity, which it then creates.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WechatApp {
    /** The last request that WeChat received. */
    public BaseReq lastRequest;
    private final WechatApiServer api;
    private final Application app = RuntimeEnvironment.getApplication();

    public WechatApp(WechatApiServer api) throws ReflectiveOperationException {
        this.api = api;
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Answers only when a test calls it; the real WeChat app answers after the user acts in it.
     */
    public void answer() throws ClassNotFoundException {
        answer(BaseResp.ErrCode.ERR_OK);
    }

    /** Answers the next request sent to WeChat with errCode; an allowed login carries a fresh code. */
    public void answer(int errCode) throws ClassNotFoundException {
        Intent sent = shadowOf(app).getNextStartedActivity();
        if (sent == null || !"com.tencent.mm".equals(sent.getComponent().getPackageName())) {
            throw new IllegalStateException("no request was sent to WeChat: " + sent);
        }
        BaseResp resp;
        // Every request other than a login is taken for a share here, while WeChat handles each
        // command type on its own.
        if (sent.getIntExtra("_wxapi_command_type", 0) == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Req req = new SendAuth.Req(sent.getExtras());
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.state = req.state;
            auth.code = errCode == BaseResp.ErrCode.ERR_OK ? api.issueCode() : null;
            lastRequest = req;
            resp = auth;
        } else {
            lastRequest = new SendMessageToWX.Req(sent.getExtras());
            resp = new SendMessageToWX.Resp();
        }
        resp.errCode = errCode;
        resp.transaction = lastRequest.transaction;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = sent.getStringExtra("_mmessage_appPackage");
        args.content = sent.getStringExtra("_mmessage_content");
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.send(app, args);
        Intent entry = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(entry.getComponent().getClassName()).asSubclass(Activity.class), entry).create();
    }
}
