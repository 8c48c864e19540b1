package com.midarix.scan;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs stubs/erp_stub.py for one test and talks to it; also the view helpers the screen tests share. */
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

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The latest dialog's window. */
    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * First view of class k under v, depth-first, or null. With text null, any such view, shown or
     * not. Otherwise only views shown within v count, and only a TextView whose text or hint
     * equals text or, when text is longer than 2 chars, contains it.
     */
    static <T extends View> T find(View v, Class<T> k, String text) {
        if (text != null && v.getVisibility() != View.VISIBLE) return null;
        if (k.isInstance(v) && (text == null || v instanceof TextView
                && (says(((TextView) v).getText(), text) || says(((TextView) v).getHint(), text)))) return k.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), k, text);
            if (f != null) return f;
        }
        return null;
    }

    /** find(v, TextView.class, text). */
    static TextView find(View v, String text) { return find(v, TextView.class, text); }

    private static boolean says(CharSequence s, String t) {
        return s != null && (s.toString().equals(t) || t.length() > 2 && s.toString().contains(t));
    }

    /** Texts of all TextViews under v, shown or not, depth-first. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Clicks the nearest view that listens, from find(v, TextView.class, text) up. */
    static void tap(View v, String text) {
        View x = find(v, TextView.class, text);
        assertNotNull(text, x);
        while (!x.hasOnClickListeners()) x = (View) x.getParent();
        x.performClick();
    }
}
