/*
 * Robolectric tests for binding a server and logging in, each run against a fresh Stub server that
 * is closed afterwards. The first test drives ServerActivity through a typed address and a scanned
 * one; the second goes from MainActivity through LoginActivity and back; the third calls
 * Profile.sync directly, including against a throwaway HttpServer, to see which stored fields a
 * reply changes. Asynchronous replies are awaited with Stub.until.
 */
package com.midarix.scan;

import static com.midarix.scan.Stub.dialog;
import static com.midarix.scan.Stub.find;
import static com.midarix.scan.Stub.root;
import static com.midarix.scan.Stub.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BindLoginTest {
    private Stub s;
    /**
     * The same application context that the activities write Store values through, so assertions
     * read what they saved.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void up() { s = Stub.start(); }
    @After public void down() { s.close(); }

    /** Types into the latest AlertDialog (text may be null) and presses its positive button. */
    static void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) find(dialog(), EditText.class, null).setText(text);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void bindByTypedAddressAndByScan() {
        ServerActivity a = Robolectric.buildActivity(ServerActivity.class).setup().get();
        tap(root(a), "手输地址");
        // An empty answer must give the toast and leave the server unbound.
        answer("");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("地址是空的"));
        assertEquals("", Store.base(app));

        tap(root(a), "手输地址");
        answer(s.base.substring("http://".length()) + "/");
        assertEquals(s.base, Store.base(app));
        Stub.until(() -> find(root(a), "连上了 · 账本 v2.3.0") != null);

        // Clearing the server first makes the scan path's bind a visible change.
        Store.setServer(app, "");
        tap(root(a), "扫电脑上的码");
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        // The literal keys "bind" and "result_url" must stay equal to ScanActivity.EXTRA_BIND and
        // EXTRA_RESULT.
        assertTrue(scan.intent.getBooleanExtra("bind", false));
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_url", s.base + "/s/PC?k=abc"));
        assertEquals(s.base, Store.base(app));
        // Right after bind the status reads as probing, so the old success text must be gone
        // before the new probe answers.
        assertNull(find(root(a), "连上了 · 账本 v2.3.0"));
        Stub.until(() -> find(root(a), "连上了 · 账本 v2.3.0") != null);
    }

    @Test public void loginFromHomeLandsOnMiddlePage() {
        Store.setServer(app, s.base);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openLogin();
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, req.intent).setup().get();
        View r = root(login);
        TextView go = find(r, "登录");
        go.performClick();
        // Tapping with both fields empty must show the required-fields message.
        assertNotNull(find(r, "手机号和密码都要填"));

        find(r, EditText.class, "手机号").setText("13812345678");
        EditText pass = find(r, EditText.class, "密码");
        pass.setText("wrong");
        go.performClick();
        // A wrong password shows an error and stores no token.
        Stub.until(() -> find(r, "手机号或密码不对") != null);
        assertEquals("", Store.token(app));

        pass.setText("boss123");
        go.performClick();
        // A correct login finishes LoginActivity with RESULT_OK and stores the name and six caps.
        Stub.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("王老板", Store.userName(app));
        assertTrue(Store.capsKnown(app));
        assertEquals(6, Store.caps(app).size());

        // Feeding the result back to MainActivity must show the stock-count entry.
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertTrue(find(root(main), "开始盘点").isShown());
    }

    /**
     * -1 means no reply yet; the sync callback overwrites it with the status code.
     */
    private int code;

    private void sync(String base, String token) {
        code = -1;
        // Profile.sync takes its base explicitly, which lets the test point it at another server.
        Profile.sync(app, base, token, c -> code = c);
        Stub.until(() -> code != -1);
    }

    private List<String> tabKeys() {
        List<String> out = new ArrayList<>();
        for (Store.Tab t : Store.tabs(app)) out.add(t.key);
        return out;
    }

    @Test public void profileSyncParsing() throws Exception {
        String tok = s.login(app, "13812345678", "boss123");
        sync(s.base, tok);
        assertEquals(List.of("stock", "receive", "ship"), tabKeys());  // orders is ready:false

        // A reply without caps or tabs renames the user and leaves caps and tabs alone.
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same reply: a user object and no caps or tabs.
        h.createContext("/", x -> {
            byte[] b = "{\"user\":{\"login\":\"13812345678\",\"display_name\":\"王总\"}}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        h.start();
        // The server stops in finally so its port is released even if sync fails.
        try { sync("http://127.0.0.1:" + h.getAddress().getPort(), tok); } finally { h.stop(0); }
        assertEquals("王总", Store.userName(app));
        assertEquals(6, Store.caps(app).size());
        assertTrue(Store.capsKnown(app));
        assertEquals(3, tabKeys().size());

        // A rejected token returns 401, clears the stored token and keeps the stored name.
        sync(s.base, "not-a-token");
        assertEquals(401, code);
        assertEquals("", Store.token(app));
        assertEquals("王总", Store.userName(app));
    }
}
