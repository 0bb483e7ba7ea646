// Does Unity's part: under Robolectric, with the stand-ins of stubs/, it creates the plug-in
// as a game's C# does, logs in through WeChat and shares a web page, printing what comes back.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyverel.unity.wechat.UnityWechat;
import com.cyverel.unity.wechat.WechatListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.WechatApiServer;
import stubs.WechatApp;

/**
 * Every test builds its own server and fake WeChat app. The listener fields and the fixed app id
 * and secret tie the plug-in to that one server.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Set by either listener callback and polled by the wait loop below; volatile, so a write made
     * on another thread is seen by the loop.
     */
    private volatile boolean answered;

    @Test
    public void run() throws Exception {
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        // The app id and secret must match the ones given to initialize, or the server refuses the
        // token request that follows the login.
        WechatApiServer server = new WechatApiServer("wx0123456789", "example-secret", "小明", "https://example.com/head.png");
        // Creating the WechatApp installs a com.tencent.mm package, so isWXAppInstalled reports
        // true and login can send its request.
        WechatApp wechat = new WechatApp(server);
        // Must be set before login, so that the token and user-info calls reach the local server.
        UnityWechat.apiUrl = server.url();

        UnityWechat plugin = new UnityWechat(player);
        plugin.initialize("wx0123456789", "example-secret", new WechatListener() {
            @Override
            public void onLoginSuccess(String json) {
                System.out.println("onLoginSuccess " + json);
                answered = true;
            }

            @Override
            public void onLoginFailed(String error) {
                System.out.println("onLoginFailed " + error);
                answered = true;
            }
        });
        System.out.println("isWXAppInstalled " + plugin.isWXAppInstalled());
        plugin.login("example-state");
        // Takes the request that login sent, allows it with a fresh code and delivers the answer
        // through WXEntryActivity to the plug-in's handler.
        wechat.answer();
        // The HTTP calls post their results back to the main looper, which Robolectric runs only
        // when idled. So the loop idles it every 5 ms until a callback fires or 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10000; !answered && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        plugin.shareWebpage(0, "https://example.com/news", "News", "Read this");
        wechat.answer();
        // lastRequest now holds the share request WeChat received, so scene 0 and the page fields
        // are read back from it.
        SendMessageToWX.Req share = (SendMessageToWX.Req) wechat.lastRequest;
        System.out.println("WeChat received a share: scene " + share.scene + ", "
                + ((WXWebpageObject) share.message.mediaObject).webpageUrl + ", "
                + share.message.title + ", " + share.message.description);
        server.stop();
    }
}
