package com.midarix.scan;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs stubs/erp_stub.py for one test and talks to it. */
final class Stub implements AutoCloseable {
    final String base;
    private final Process proc;

    private Stub(Process p, int port) { proc = p; base = "http://127.0.0.1:" + port; }

    /** On a free port. */
    static Stub start() { return start(0); }

    static Stub start(int port) {
        try {
            Process p = new ProcessBuilder("python3", "stubs/erp_stub.py", "--port", String.valueOf(port))
                    .redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("listening on ")) {
                    // Keeps the pipe drained so the server never blocks on its log.
                    Thread t = new Thread(() -> { try { while (in.readLine() != null) { } } catch (Exception ignore) { } });
                    t.setDaemon(true);
                    t.start();
                    return new Stub(p, Integer.parseInt(line.substring(13).trim()));
                }
            }
            throw new IllegalStateException("stand-in did not start");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds Store to this server and logs in through the API; returns the token. */
    String login(Context c, String login, String password) {
        Store.setServer(c, base);
        try {
            String token = new JSONObject(send("POST", "/api/auth/login", "",
                    "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}")).getString("token");
            Store.setToken(c, token);
            return token;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    String get(String path, String token) { return send("GET", path, token, null); }

    private String send(String method, String path, String token, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod(method);
            if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (json != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until cond holds; fails after 10 s. */
    static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    @Override public void close() { proc.destroy(); }
}
