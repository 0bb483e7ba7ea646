/*
 * Tests the plug-in under Robolectric against a local HTTP server and a fake WeChat app. setUp
 * starts a fresh server for each test and points UnityWechat.apiUrl at it. start wraps one
 * activity in a new plug-in and creates the fake app on first use, which installs the WeChat
 * package. A test drives a login by having the fake app answer, then idles the main looper until
 * the listener records a success or a failure. Saved values are checked through UnityWechat's
 * static readData.
 */
package com.cyverel.unity.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.WechatApiServer;
import stubs.WechatApp;

@RunWith(RobolectricTestRunner.class)
public class UnityWechatTest {
    private static final String NICKNAME = "微信用户小明";
    private Activity activity;
    private WechatApiServer server;
    private WechatApp wechat;
    /**
     * Set by the listener. awaitListener returns as soon as either field is non-null, so a test
     * that waits twice must clear the field it has already read (see firstLogin and the second
     * half of the forged-answer test).
     */
    private String success;
    private String failure;
    private final WechatListener listener = new WechatListener() {
        @Override
        public void onLoginSuccess(String json) {
            success = json;
        }

        @Override
        public void onLoginFailed(String error) {
            failure = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new WechatApiServer("wx1", "secret", NICKNAME, "http://127.0.0.1/head.png");
        UnityWechat.apiUrl = server.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // isDebug is static and outlives the plug-in instances, so it is reset here to keep debug
        // logging out of later tests.
        UnityWechat.isDebug = false;
        server.stop();
    }

    private UnityWechat start(String secret) throws Exception {
        // Only one fake WeChat app per test. A test that never calls start has no WeChat package
        // installed.
        if (wechat == null) {
            wechat = new WechatApp(server);
        }
        UnityWechat plugin = new UnityWechat(activity);
        plugin.initialize("wx1", secret, listener);
        return plugin;
    }

    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Fails the test when 10 seconds pass without the condition becoming true.
        assertTrue(done.getAsBoolean());
    }

    private void awaitListener() throws InterruptedException {
        idleUntil(() -> success != null || failure != null);
    }

    private JSONObject firstLogin() throws Exception {
        UnityWechat plugin = start("secret");
        assertTrue(plugin.isWXAppInstalled());
        plugin.login("state1");
        wechat.answer();
        awaitListener();
        assertNull(failure);
        JSONObject user = new JSONObject(success);
        // Cleared so that a later login in the same test is awaited afresh rather than seeing this
        // result.
        success = null;
        return user;
    }

    @Test
    public void savedDataOutlivesTheInstance() {
        new UnityWechat(activity);
        UnityWechat.saveData("level", "7");
        // A second instance must not wipe values stored through the static saveData.
        new UnityWechat(activity);
        assertEquals("7", UnityWechat.readData("level"));
    }

    @Test
    public void wechatIsNotInstalledOnAPlainPhone() {
        UnityWechat plugin = new UnityWechat(activity);
        plugin.initialize("wx1", "secret", listener);
        // This test creates no WechatApp, so no com.tencent.mm package is installed.
        assertFalse(plugin.isWXAppInstalled());
    }

    @Test
    public void firstLoginGivesTheUserAsTheServerSentIt() throws Exception {
        JSONObject user = firstLogin();
        assertEquals(NICKNAME, user.getString("name"));
        assertEquals("http://127.0.0.1/head.png", user.getString("headImageUrl"));
        // The returned ids match the persisted ones, which a returning login reuses.
        assertEquals(UnityWechat.readData("unionId"), user.getString("unionId"));
        assertEquals(UnityWechat.readData("openId"), user.getString("openId"));
        assertEquals("snsapi_userinfo", ((SendAuth.Req) wechat.lastRequest).scope);
    }

    @Test
    public void refusedOrForgedAnswersFailTheLogin() throws Exception {
        UnityWechat plugin = start("secret");
        plugin.login("state1");
        // A cancelled answer carries no code, and the plug-in reports the failure text "用户取消".
        wechat.answer(BaseResp.ErrCode.ERR_USER_CANCEL);
        awaitListener();
        assertEquals("用户取消", failure);

        failure = null;
        plugin.login("first");
        UnityWechat.reqState = "second"; // as a later login leaves it; Robolectric would fold both requests into one
        wechat.answer();
        awaitListener();
        // The response state "first" no longer matches reqState "second", so the plug-in rejects
        // it.
        assertEquals("数据被篡改", failure);
    }

    @Test
    public void tokenAnswerWithoutTokensFailsWithTheJsonError() throws Exception {
        // With a wrong secret, the server answers the token request with an errcode JSON and no
        // openid. The JSONException message reaches onLoginFailed unchanged.
        start("wrong secret").login("state1");
        wechat.answer();
        awaitListener();
        assertEquals("No value for openid", failure);
    }

    @Test
    public void returningLoginUsesTheSavedTokenWithoutWechat() throws Exception {
        JSONObject user = firstLogin();
        // No wechat.answer here: the saved token is still valid, so the login completes with the
        // server alone. The next assertion checks that no activity was started toward WeChat.
        start("secret").login("state2");
        awaitListener();
        assertEquals(user.toString(), success);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void expiredTokenIsRefreshedAndSaved() throws Exception {
        firstLogin();
        String expired = UnityWechat.readData("accessToken");
        // Only the access tokens are dropped; the saved refresh token still works, so the login
        // must refresh and store the new access token.
        server.expireAccessTokens();
        start("secret").login("state2");
        awaitListener();
        assertNull(failure);
        assertNotEquals(expired, UnityWechat.readData("accessToken"));
    }

    @Test
    public void refusedRefreshAsksWechatAgain() throws Exception {
        // The server knows none of these values, so the refresh fails and the plug-in falls back
        // to starting WeChat.
        for (String key : new String[] {"openId", "accessToken", "refreshToken", "unionId"}) {
            UnityWechat.saveData(key, "stale");
        }
        start("secret").login("state1");
        // The refresh round trip runs on another thread. Answering before the plug-in has started
        // WeChat would make WechatApp.answer throw.
        idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        wechat.answer();
        awaitListener();
        assertNotEquals("stale", new JSONObject(success).getString("unionId"));
    }

    @Test
    public void debugLogsTheUnionIdAtLogin() throws Exception {
        // firstLogin builds a new plug-in, so this setting must reach it through the static
        // isDebug that tearDown resets.
        start("secret").setDebug(true);
        String unionId = firstLogin().getString("unionId");
        assertTrue(ShadowLog.getLogsForTag("UnityWechat").stream()
                .anyMatch(log -> log.msg.equals("unionId:" + unionId)));
    }

    @Test
    public void shareReachesWechatAndItsAnswerComesBack() throws Exception {
        start("secret").shareWebpage(1, "https://example.com/page", "Title", "Message");
        wechat.answer();
        SendMessageToWX.Req req = (SendMessageToWX.Req) wechat.lastRequest;
        assertEquals("https://example.com/page", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Title", req.message.title);
        assertEquals("Message", req.message.description);
        assertEquals(1, req.scene);
        // The plug-in uses the title as the transaction.
        assertEquals("Title", req.transaction);
        // WeChat's answer reaches WechatHandler, which logs the error code 0 under its own tag.
        assertTrue(ShadowLog.getLogsForTag("WechatHandler").stream()
                .anyMatch(log -> log.msg.equals("SendMessageToWX.Resp error code:0")));
    }
}
