/*
 * Runs HTTP requests off the main thread. Every public call goes through sendAsync, which runs
 * send on a cached thread pool and posts the Reply to the main looper, so callbacks can touch
 * views directly. send never throws: any exception becomes code 0 with an empty body, which
 * callers treat as no connection.
 */
package com.midarix.scan;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 联网小工具：请求在后台线程跑，回调回到主线程（调用方都要动界面）。
 * 非空 token 带 Authorization: Bearer。
 */
final class Net {
    private Net() {}

    interface Cb { void on(Reply r); }

    /** 一次回答：code 为 HTTP 状态码，0=没连上；body 为回的正文（没有则空串）。 */
    static final class Reply {
        final int code;
        final String body;
        Reply(int code, String body) { this.code = code; this.body = body == null ? "" : body; }
        /**
         * Only 2xx is success; code 0 (no connection) is not.
         */
        boolean ok() { return code >= 200 && code < 300; }
    }

    /**
     * A cached pool makes threads as needed and reuses idle ones, so concurrent requests do not
     * queue behind one another.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Overload without a token, so no Authorization header is sent.
     */
    static void getAsync(String url, int timeoutMs, Cb cb) { getAsync(url, "", timeoutMs, cb); }

    static void getAsync(String url, String token, int timeoutMs, Cb cb) {
        sendAsync("GET", url, token, null, null, timeoutMs, cb);
    }

    /** POST 一段 JSON。 */
    static void postAsync(String url, String token, String json, int timeoutMs, Cb cb) {
        sendAsync("POST", url, token, "application/json; charset=utf-8",
                json.getBytes(StandardCharsets.UTF_8), timeoutMs, cb);
    }

    /** POST 原样字节（比如照片），type 为 Content-Type。 */
    static void postAsync(String url, String token, String type, byte[] body, int timeoutMs, Cb cb) {
        sendAsync("POST", url, token, type, body, timeoutMs, cb);
    }

    private static void sendAsync(String method, String url, String token, String type, byte[] body,
                                  int timeoutMs, Cb cb) {
        POOL.execute(() -> {
            Reply r = send(method, url, token, type, body, timeoutMs);
            MAIN.post(() -> cb.on(r));
        });
    }

    private static Reply send(String method, String url, String token, String type, byte[] body, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            // Only requests with a body set output mode and Content-Type; GET passes null for
            // both.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            // For 4xx/5xx getErrorStream may be null when the server sends no body, hence the
            // empty-string fallback.
            int code = c.getResponseCode();
            // 4xx/5xx 的正文在 error stream 里
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Reply(code, in == null ? "" : read(in));
        } catch (Exception e) {
            return new Reply(0, "");
        } finally {
            // Runs on success and failure, after the body has been read.
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        // Listing in as a resource closes the connection's stream when reading ends.
        try (InputStream i = in; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = i.read(buf)) > 0) bos.write(buf, 0, n);
            // Decoded as UTF-8 whatever charset the server declares.
            return bos.toString("UTF-8");
        }
    }
}
