/*
 * Drives WeChat login and web page sharing for a Unity activity through the WeChat Open SDK and
 * HTTP calls to the WeChat API. A constructed instance becomes the shared one, and initialize must
 * then run before any call that uses the SDK object. Login keys off the stored unionId: with none
 * it asks the WeChat app to authorize, otherwise it validates the saved access token, refreshes it
 * if rejected, and reads the user profile. Tokens live in static fields mirrored to the
 * "UnityWechat" preferences, and the steps chain through handler messages whose what codes 2, 3
 * and 4 pick the next step, ending in the listener's success or failure callback.
 */
package com.cyverel.unity.wechat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyverel.unity.wechat.uikit.NetworkUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityWechat {
    private static String TAG = "UnityWechat";
    private static UnityWechat instance;
    private static String openId;
    private static String accessToken;
    private static String refreshToken;
    private static String unionId;
    private static MyHandler handler;
    private Activity activity;
    public static boolean isDebug = false;
    private WechatHandler wechatHandler;
    public static String appId;
    public static String secretId;
    public static String apiUrl = "https://api.weixin.qq.com";
    private IWXAPI api;
    /**
     * State sent with the latest authorization request; WechatHandler rejects any response whose
     * state differs.
     */
    static public String reqState;
    static SharedPreferences sharedPreferences;


    private WechatListener listener;

    /**
     * Must run before any static save or read, because it sets sharedPreferences. The last
     * constructed instance is what sharedInstance returns, and both handlers are created here, so
     * they bind to the constructing thread's looper.
     */
    public UnityWechat(Activity activity) {
        this.activity = activity;
        UnityWechat.sharedPreferences = activity.getSharedPreferences("UnityWechat", Activity.MODE_PRIVATE);
        this.wechatHandler = new WechatHandler();
        UnityWechat.handler = new MyHandler();
        UnityWechat.instance = this;

    }

    private void registerApp() {
        api.registerApp(appId);
    }

    public static UnityWechat sharedInstance() {
        return instance;
    }


    /**
     * Creates the SDK object the other calls depend on and registers the app id. It then restores
     * saved tokens, so a later login can skip authorization when a unionId was stored.
     */
    public void initialize(String appId, String secretId, WechatListener listener) {
        UnityWechat.appId = appId;
        UnityWechat.secretId = secretId;
        api = WXAPIFactory.createWXAPI(activity, appId, true); //初始化Api
        registerApp();
        this.listener = listener;
        loadToken();
        Log.d(TAG, "UnityWechat Initialize");
    }

    /**
     * Chooses the path by stored unionId: null or empty starts a fresh authorization, otherwise
     * the saved token is checked, refreshed or replaced as the reply chain dictates.
     */
    public void login(String state) {
        if (UnityWechat.unionId == null || UnityWechat.unionId.isEmpty()) {
            sendAuth(state);
        } else {
            doCheckToken();
        }
    }

    // 调试模式
    public void setDebug(boolean debug) {
        UnityWechat.isDebug = debug;
    }

    // 是否已经安装微信，其他操作前请先判断
    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }


    /**
     * Remembers the state before sending so the response check in WechatHandler can compare
     * against it. The scope asks for profile access, which the userinfo step later needs.
     */
    void sendAuth(String state) {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        reqState = state;
        api.sendReq(req);
    }


    /**
     * Parses the code-exchange reply delivered as message 1. Every key is required: a missing one
     * such as unionid throws, skipping the save and reporting a login failure, though fields read
     * before it stay in memory.
     */
    public void checkToken(Bundle bundle) {
        try {
            JSONObject jsonObject = new JSONObject(bundle.getString("result"));
            openId = jsonObject.getString("openid");
            accessToken = jsonObject.getString("access_token");
            refreshToken = jsonObject.getString("refresh_token");
            unionId = jsonObject.getString("unionid");
            if (isDebug) {
                Log.d(TAG, "unionId:" + unionId);
            }
            saveToken();
            doCheckToken();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            listener.onLoginFailed(e.getMessage());
        }
    }

    /**
     * With either value null, nothing is sent and no listener callback fires. Message code 2
     * routes the reply to MyHandler's validation step.
     */
    void doCheckToken() {
        if (accessToken != null && openId != null) {
            Log.d(TAG, "check token");
            NetworkUtil.sendWxAPI(handler, String.format("%s/sns/auth?access_token=%s&openid=%s", apiUrl, accessToken, openId), 2);
        }
    }


    /**
     * The title doubles as the transaction id, and userOpenId is whatever the last login stored,
     * or null if none.
     */
    public void shareWebpage(int scene, String url, String title, String message) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = message;
        msg.thumbData = null;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = title;
        req.message = msg;
        req.scene = scene; // 0-会话,1-朋友圈,2-收藏夹
        req.userOpenId = openId;
        api.sendReq(req);
    }


    /**
     * Returns the first charset in the list for which encoding and then decoding reproduces the
     * string, or an empty string when none does. A plain ASCII name such as "Tom" round-trips in
     * GB2312, the first entry, so that is returned.
     */
    private static String getEncoding(String str) {
        String[] encodings = {"GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};
        for (int i = 0; i < encodings.length; i++) {
            try {
                if (str.equals(new String(str.getBytes(encodings[i]), encodings[i]))) {
                    return encodings[i];
                }
            } catch (Exception ex) {
                // ignored
            }
        }
        return "";
    }

    /**
     * Both helpers use the preferences set by the constructor. Apply writes asynchronously, and a
     * missing key reads back as null.
     */
    public static void saveData(String key, String content) {
        sharedPreferences.edit().putString(key, content).apply();
    }

    public static String readData(String key) {
        return sharedPreferences.getString(key, null);
    }

    /**
     * Stores all four token fields together under the same keys that loadToken reads back.
     */
    public static void saveToken() {
        saveData("openId", openId);
        saveData("accessToken", accessToken);
        saveData("refreshToken", refreshToken);
        saveData("unionId", unionId);
    }

    public static void loadToken() {
        openId = readData("openId");
        accessToken = readData("accessToken");
        refreshToken = readData("refreshToken");
        unionId = readData("unionId");
    }

    public WechatHandler getHandler() {
        return wechatHandler;
    }

    public WechatListener getListener() {
        return listener;
    }

    public Activity getUnityActivity() {
        return activity;
    }

    /**
     * Runs each step of the token check chain: the what code chooses the step, and each step
     * either sends the next request or ends in a listener callback.
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            JSONObject jsonObject;
            Bundle bundle = msg.getData();
            switch (msg.what) {
                // Reply to the token check: errcode 0 goes straight to the profile request, and
                // any other value goes to a refresh with the saved refresh token. A reply without
                // errcode throws and reports a failure.
                case 2:
                    try {
                        jsonObject = new JSONObject(bundle.getString("result"));
                        if (jsonObject.getInt("errcode") == 0) {
                            NetworkUtil.sendWxAPI(handler, String.format("%s/sns/userinfo?access_token=%s&openid=%s", apiUrl, accessToken, openId), 4);
                        } else {
                            NetworkUtil.sendWxAPI(handler, String.format("%s/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", apiUrl, appId, refreshToken), 3);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        UnityWechat.sharedInstance().getListener().onLoginFailed(e.getMessage());
                    }
                    break;
                // Refresh reply: optInt yields 0 when errcode is absent, so a reply without it
                // counts as success. On success, new tokens are saved and the profile is
                // requested; otherwise a fresh authorization starts with a random number as its
                // state.
                case 3:
                    try {
                        jsonObject = new JSONObject(bundle.getString("result"));
                        if (jsonObject.optInt("errcode") == 0) {
                            openId = jsonObject.getString("openid");
                            accessToken = jsonObject.getString("access_token");
                            refreshToken = jsonObject.getString("refresh_token");
                            saveToken();
                            NetworkUtil.sendWxAPI(handler, String.format("%s/sns/userinfo?access_token=%s&openid=%s", apiUrl, accessToken, openId), 4);
                        } else {
                            UnityWechat.sharedInstance().sendAuth(String.valueOf(new SecureRandom().nextDouble()));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        UnityWechat.sharedInstance().getListener().onLoginFailed(e.getMessage());
                    }
                    break;
                // Profile reply: the nickname is re-encoded with the charset getEncoding picks and
                // decoded as UTF-8. It is then packed with the stored unionId and openId into the
                // JSON string passed to onLoginSuccess.
                case 4:
                    try {
                        jsonObject = new JSONObject(bundle.getString("result"));
                        String encoding = getEncoding(jsonObject.getString("nickname"));
                        String name = new String(jsonObject.getString("nickname").getBytes(encoding), "utf-8");
                        JSONObject jb = new JSONObject();
                        jb.put("name", name);
                        jb.put("unionId", unionId);
                        jb.put("headImageUrl", jsonObject.getString("headimgurl"));
                        jb.put("openId", openId);
                        UnityWechat.sharedInstance().getListener().onLoginSuccess(jb.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        UnityWechat.sharedInstance().getListener().onLoginFailed(e.getMessage());
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, e.getMessage());
                        UnityWechat.sharedInstance().getListener().onLoginFailed(e.getMessage());
                    }
                    break;
            }
        }
    }

}
