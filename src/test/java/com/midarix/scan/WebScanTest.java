/*
 * Tests how web pages and scans carry the login, against a server where @Before logs in as the
 * boss. MainActivity's in-place WebView and WebActivity are checked for the token in loaded URLs,
 * for load-error messages raised by calling the WebViewClient directly through broken(), and for
 * the page handing its token back through evaluated JavaScript. ScanActivity is driven by typed
 * codes, by its private accept reached through reflection, and by its bottom navigation, with
 * results passed back to MainActivity via receiveResult.
 */
package com.midarix.scan;

import static com.midarix.scan.BindLoginTest.answer;
import static com.midarix.scan.Stub.find;
import static com.midarix.scan.Stub.root;
import static com.midarix.scan.Stub.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Map;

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
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScanTest {
    private Stub s;
    private String tok;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The token is kept to build the URLs the pages are expected to load.
     */
    @Before public void up() { s = Stub.start(); tok = s.login(app, "13812345678", "boss123"); }
    @After public void down() { s.close(); }

    /** Tells the page's client that url failed to load with code. */
    private static void broken(WebView w, String url, boolean mainFrame, int code) {
        // Only the URL, the main-frame flag and the error code vary; the rest of the request and
        // an empty description are fixed.
        shadowOf(w).getWebViewClient().onReceivedError(w, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return ""; }
        });
    }

    @Test public void middlePageLoadsWithTokenShowsErrorsAndTakesPageToken() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openTab("receive");
        WebView w = find(root(main), WebView.class, null);
        ShadowWebView sw = shadowOf(w);
        // The token is appended as one more query parameter after the tab parameters.
        String url = s.base + "/m.html?tab=receive&nav=0&token=" + tok;
        assertEquals(url, sw.getLastLoadedUrl());

        broken(w, url, true, WebViewClient.ERROR_CONNECT);
        // find only matches shown views, so finding the message already means it is displayed.
        TextView err = find(root(main), WebActivity.errText(url, WebViewClient.ERROR_CONNECT));
        assertTrue(err.isShown());

        // A page of our server that finishes hides the message and hands its stored token back.
        sw.getWebViewClient().onPageFinished(w, url);
        assertFalse(err.isShown());
        // The callback gets a JSON-encoded string: "t\"2" quoted decodes to t"2, which is stored
        // as the token.
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"t\\\"2\"");
        assertEquals("t\"2", Store.token(app));
        // A JSON null leaves the stored token alone.
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("t\"2", Store.token(app));

        // Home again: a late failure stays off it, and the token an expired login leaves in the
        // page doesn't come back as a login.
        main.onBackPressed();
        // Once home, a failure on the same URL must not bring the message back.
        broken(w, url, true, WebViewClient.ERROR_CONNECT);
        assertFalse(err.isShown());
        // toLogin clears the token; a token the page reports later is ignored and it stays "".
        main.toLogin();
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"t\\\"2\"");
        assertEquals("", Store.token(app));
    }

    @Test public void scanTypedCodeOpensItsPageAndNavSlotGoesBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(root(main), "扫码");
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        // The camera isn't granted here, so the scan page asks and keeps going.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, req.intent).setup().get();
        // Typed entry opens a text dialog; answer from BindLoginTest fills it in.
        tap(root(scan), "手动输入");
        answer("M-001");
        assertTrue(scan.isFinishing());
        Intent res = shadowOf(scan).getResultIntent();
        // A typed code becomes base + "/s/" + code and goes to the head of the recent list.
        assertEquals(s.base + "/s/M-001", res.getStringExtra("result_url"));
        assertEquals("M-001", Store.recent(app).get(0).code);

        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, res);
        // MainActivity opens the returned URL in WebActivity.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(s.base + "/s/M-001", web.getStringExtra("url"));

        // A second scan page from the same request; its bottom nav answers with goto_tab instead
        // of a URL.
        ScanActivity again = Robolectric.buildActivity(ScanActivity.class, req.intent).setup().get();
        tap(root(again), "我的");
        assertEquals(Nav.T_ME, shadowOf(again).getResultIntent().getIntExtra("goto_tab", -1));
    }

    @Test public void webPageCarriesTokenAndCoversFailedPage() {
        String url = s.base + "/s/M-001?k=K1";
        WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", url)).setup().get();
        WebView w = find(root(a), WebView.class, null);
        // The URL already has a query, so the token joins with &.
        assertEquals(url + "&token=" + tok, shadowOf(w).getLastLoadedUrl());
        // A URL on another host gets no token added.
        assertEquals("http://127.0.0.2/s/X", WebActivity.withToken(a, "http://127.0.0.2/s/X"));

        broken(w, s.base + "/files/x.png", false, WebViewClient.ERROR_CONNECT);
        String msg = WebActivity.errText(url, WebViewClient.ERROR_TIMEOUT);
        // A failed sub-resource, here an image, shows no message.
        assertNull(find(root(a), msg));
        broken(w, url, true, WebViewClient.ERROR_TIMEOUT);
        assertTrue(find(root(a), msg).isShown());
    }

    @Test public void acceptRefusesOthersCodesAndAsksForAnotherPc() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // accept is private, so it is reached through reflection.
        Method accept = ScanActivity.class.getDeclaredMethod("accept", String.class);
        accept.setAccessible(true);
        String bad = app.getString(R.string.bad_qr);
        // A non-http scheme is refused with a toast.
        accept.invoke(scan, "ftp://127.0.0.1/s/M-001");
        assertEquals(1, ShadowToast.shownToastCount());
        accept.invoke(scan, s.base + "/m.html?tab=stock");
        assertEquals(2, ShadowToast.shownToastCount());
        // A URL on our server that is not a /s/ page is refused too, with the bad_qr text.
        assertEquals(bad, ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());

        // A code from another host and port is neither refused nor accepted at once: a dialog asks
        // first.
        String other = "http://127.0.0.2:8765/s/M-001";
        accept.invoke(scan, other);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(scan.isFinishing());
        answer(null);
        // After the dialog is answered, the other URL comes back unchanged as the result.
        assertEquals(other, shadowOf(scan).getResultIntent().getStringExtra("result_url"));
    }
}
