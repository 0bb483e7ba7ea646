/*
 * Receives a login's outcome: user JSON, or an error message.
 */
package com.cyverel.unity.wechat;

// 由 Unity 实现（AndroidJavaProxy），接收登录结果
public interface WechatListener {
    void onLoginSuccess(String json);

    void onLoginFailed(String error);
}
