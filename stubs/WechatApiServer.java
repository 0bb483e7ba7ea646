// Stand-in for WeChat's API server: a plain HTTP server on 127.0.0.1
// for one app (appid, secret) and one user, answering the /sns calls that the plug-in makes.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatApiServer {
    private final String appId, secret, nickname, headImageUrl;
    private final String openId = token(), unionId = token();
    private final Set<String> codes = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> accessTokens = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> refreshTokens = Collections.synchronizedSet(new HashSet<>());
    private final HttpServer server;

    public WechatApiServer(String appId, String secret, String nickname, String headImageUrl) throws IOException {
        this.appId = appId;
        this.secret = secret;
        this.nickname = nickname;
        this.headImageUrl = headImageUrl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sns/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A one-time code, as WeChat hands one to the app when the user allows the login. */
    public String issueCode() {
        String code = token();
        codes.add(code);
        return code;
    }

    public void expireAccessTokens() {
        accessTokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        boolean validToken = accessTokens.contains(q.get("access_token")) && openId.equals(q.get("openid"));
        JSONObject answer;
        try {
            if (path.equals("/sns/oauth2/access_token") && appId.equals(q.get("appid"))
                    && secret.equals(q.get("secret")) && codes.remove(q.get("code"))) {
                answer = grant(token());
            } else if (path.equals("/sns/oauth2/refresh_token") && appId.equals(q.get("appid"))
                    && refreshTokens.contains(q.get("refresh_token"))) {
                // Here a refresh token stays usable for good, whereas WeChat's refresh tokens
                // lapse after 30 days.
                answer = grant(q.get("refresh_token"));
            } else if (path.equals("/sns/auth") && validToken) {
                answer = new JSONObject().put("errcode", 0).put("errmsg", "ok");
            } else if (path.equals("/sns/userinfo") && validToken) {
                answer = new JSONObject().put("openid", openId).put("nickname", nickname)
                        .put("headimgurl", headImageUrl).put("unionid", unionId);
            } else if (path.startsWith("/sns/oauth2/")) {
                answer = new JSONObject().put("errcode", 40029).put("errmsg", "invalid code or refresh_token");
            } else {
                answer = new JSONObject().put("errcode", 42001).put("errmsg", "access_token expired");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject grant(String refreshToken) throws JSONException {
        String accessToken = token();
        accessTokens.add(accessToken);
        refreshTokens.add(refreshToken);
        // expires_in says 7200, but in this stub tokens never lapse by time, unlike WeChat, whose
        // access tokens stop working after that many seconds. Only expireAccessTokens ends them
        // here.
        return new JSONObject().put("access_token", accessToken).put("expires_in", 7200)
                .put("refresh_token", refreshToken).put("openid", openId)
                .put("scope", "snsapi_userinfo").put("unionid", unionId);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
