/*
 * Receives WeChat's reply intent and has the OpenSDK parse it, using the plug-in's static appId.
 * The parsed result goes to the shared instance's handler. The activity then finishes at once and
 * shows nothing.
 */
package com.cyverel.unity.wechat.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.cyverel.unity.wechat.UnityWechat;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// 微信回调入口：把结果交给 WechatHandler
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, UnityWechat.appId, true).handleIntent(getIntent(), UnityWechat.sharedInstance().getHandler());
        finish();
    }
}
