/*
 * Fetches a URL off the calling thread and hands the body to a Handler. Each call to sendWxAPI
 * starts a new thread, which reads the whole response into memory and decodes it. It then posts a
 * Message carrying the caller's what code, with the text in its data Bundle under "result", so the
 * handler's looper thread can parse it.
 */
package com.cyverel.unity.wechat.uikit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NetworkUtil {
    private static String TAG = "NetworkUtil";

    // 在工作线程中 GET url，把返回内容放进 Bundle 的 "result"，以 what 发给 handler
    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 失败时也发出空的 result，让调用方的解析失败并通知 listener
                String result = "";
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    // 未声明 charset 时按 HTTP 默认的 ISO-8859-1 读取
                    result = new String(out.toByteArray(), "ISO-8859-1");
                } catch (IOException e) {
                    Log.e(TAG, "request failed", e);
                }
                Bundle bundle = new Bundle();
                bundle.putString("result", result);
                // obtainMessage binds the message to handler, so sendMessage delivers it on that
                // handler's looper, not on this worker thread.
                Message msg = handler.obtainMessage(what);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }
}
