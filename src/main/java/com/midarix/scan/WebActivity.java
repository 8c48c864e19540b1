/*
 * In-app browser for scanned codes and server pages. onCreate resolves a leading "/" against the
 * bound server, sets up a WebView with JavaScript and DOM storage on and file and content access
 * off, and stacks a hidden error TextView over it that main-frame failures reveal. withToken adds
 * the login token only when the URL's origin equals the bound server; errText maps WebView error
 * codes to messages; unquote turns an evaluateJavascript result into plain text.
 */
package com.midarix.scan;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONTokener;

/**
 * 内置网页：打开扫到的码或电脑上的某一页（extra "url"，绝对地址或服务器下的路径）。
 * 自家服务器的页带上登录令牌；整页打不开时盖一层说明。
 */
public class WebActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before loadUrl, so the client's error callback always finds it.
     */
    private TextView err;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        String url = getIntent().getStringExtra("url");
        if (url == null) url = "";
        if (url.startsWith("/")) url = Store.base(this) + url;

        FrameLayout root = new FrameLayout(this);
        WebView w = new WebView(this);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        w.setBackgroundColor(0xFFFFFFFF);
        w.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
                // 页里某张图、某个脚本失败不管，只管整页
                if (req.isForMainFrame()) { err.setText(errText(String.valueOf(req.getUrl()), e.getErrorCode())); err.setVisibility(View.VISIBLE); }
            }
        });
        // The WebView is added first and err second, so err draws on top once it is made visible.
        root.addView(w, new FrameLayout.LayoutParams(-1, -1));

        err = new TextView(this);
        err.setBackgroundColor(0xFFFFFFFF);
        err.setTextColor(Ui.c(this, R.color.ink2));
        err.setTextSize(15);
        err.setGravity(Gravity.CENTER);
        err.setPadding(Ui.dp(this, 28), Ui.dp(this, 28), Ui.dp(this, 28), Ui.dp(this, 28));
        // Hidden until a main-frame error; nothing here hides it again after that.
        err.setVisibility(View.GONE);
        root.addView(err, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        w.loadUrl(withToken(this, url));
    }

    /** 自家服务器（Store.base）下的地址加上 token 参数；别家地址或没登录原样返回。 */
    static String withToken(Context c, String url) {
        String base = Store.base(c), tok = Store.token(c);
        if (url == null || base.isEmpty() || tok.isEmpty() || !base.equals(Store.origin(Uri.parse(url)))) return url;
        // appendQueryParameter keeps any existing query and encodes the token, e.g. "?k=abc"
        // becomes "?k=abc&token=...".
        return Uri.parse(url).buildUpon().appendQueryParameter("token", tok).build().toString();
    }

    /** WebView 错误码 → 给人看的一句话。 */
    static String errText(String url, int code) {
        // DNS and connect failures name the origin being reached, since those usually mean the
        // wrong network or the program on the computer isn't running.
        if (code == WebViewClient.ERROR_HOST_LOOKUP || code == WebViewClient.ERROR_CONNECT)
            return "连不上 " + Store.origin(Uri.parse(String.valueOf(url))) + "。\n\n看看电脑上的软件开着没有、手机和电脑是不是同一个 WiFi。";
        if (code == WebViewClient.ERROR_TIMEOUT)
            return "电脑半天没回话，这一页没打开。等一下再进来试试。";
        return "打不开这一页（错误 " + code + "）";
    }

    /** evaluateJavascript 回的是 JSON 值：字符串去掉引号和转义，null 给空串。 */
    static String unquote(String js) {
        // A null argument and the JSON literal null both give an empty string.
        if (js == null || js.equals("null")) return "";
        try {
            Object v = new JSONTokener(js).nextValue();
            // Strings are unwrapped and unescaped, e.g. "\"a\\nb\"" gives a, newline, b; numbers
            // and booleans become their text, e.g. 42 gives "42"; unparsable input gives "".
            return v instanceof String ? (String) v : String.valueOf(v);
        } catch (Exception e) { return ""; }
    }
}
