/*
 * Shows which server is bound and whether it answers, and lets the user rebind by scanning the
 * code on the computer or typing an address. Both paths reduce the input to an origin with
 * Store.origin and call bind, which saves it and then show. show rewrites the two labels and
 * probes /api/version, dropping the reply if the stored address changed while it was in flight.
 * The scan path starts ScanActivity in bind mode and reads its result URL in onActivityResult.
 */
package com.midarix.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * 连接设置：显示绑的是哪台电脑、它回不回话；扫电脑上的码或手输地址来换。
 */
public class ServerActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult to pick out the scan started here.
     */
    private static final int REQ_BIND = 1;

    /**
     * now shows the bound address, state the probe result; both are created in onCreate before
     * show first runs.
     */
    private TextView now, state;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Ui.page(this, "连接设置");

        LinearLayout card = Ui.card(this);
        card.addView(Ui.label(this, "现在连的电脑", 11.5f, Ui.c(this, R.color.ink3)));
        now = Ui.strong(this, "", 16, Ui.c(this, R.color.ink));
        card.addView(now, Ui.top(this, -2, -2, 4));
        state = Ui.label(this, "", 12.5f, Ui.c(this, R.color.ink3));
        card.addView(state, Ui.top(this, -2, -2, 6));
        col.addView(card, Ui.top(this, -1, -2, 14));

        // The bind extra puts ScanActivity in bind mode; its URL comes back under EXTRA_RESULT.
        col.addView(button("扫电脑上的码", true, v -> startActivityForResult(
                new Intent(this, ScanActivity.class).putExtra(ScanActivity.EXTRA_BIND, true), REQ_BIND)),
                Ui.top(this, -1, -2, 18));
        col.addView(button("手输地址", false, v -> askAddress()), Ui.top(this, -1, -2, 10));
        TextView tip = Ui.label(this, "电脑上打开账本软件，首页那个码就是。扫不了就照它下面写的地址输。",
                11.5f, Ui.c(this, R.color.ink3));
        col.addView(tip, Ui.top(this, -1, -2, 12));
        // Called last because show writes into now and state.
        show();
    }

    /**
     * main=true gives white text on a filled brand background; false gives brand text on white
     * with a 1-unit brand outline.
     */
    private TextView button(String text, boolean main, View.OnClickListener click) {
        TextView t = Ui.strong(this, text, 15, main ? 0xFFFFFFFF : Ui.c(this, R.color.brand));
        t.setGravity(Gravity.CENTER);
        t.setBackground(main ? Ui.round(this, Ui.c(this, R.color.brand), 14, 0, 0)
                : Ui.round(this, 0xFFFFFFFF, 14, 1, Ui.c(this, R.color.brand)));
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        t.setOnClickListener(click);
        return t;
    }

    // 手输：没写 http:// 就补上；只留 scheme://host:port，末尾的斜杠和路径都不要。
    private void askAddress() {
        EditText input = new EditText(this);
        input.setHint("比如 192.168.1.20:8765"); input.setTextSize(15); input.setSingleLine(true);
        input.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 12));
        new AlertDialog.Builder(this)
                .setTitle("输电脑的地址").setView(input)
                .setNegativeButton("算了", null)
                .setPositiveButton("连这个", (d, w) -> {
                    String s = input.getText().toString().trim();
                    if (!s.isEmpty() && !s.contains("://")) s = "http://" + s;
                    String origin = Store.origin(Uri.parse(s));
                    // An empty origin only shows a toast; nothing is saved and the stored server
                    // is unchanged.
                    if (origin.isEmpty()) { Toast.makeText(this, "地址是空的。照电脑上账本首页写的地址填，比如 192.168.1.20:8765", Toast.LENGTH_LONG).show(); return; }
                    bind(origin);
                }).show();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled scans, other request codes and missing data are ignored and the current
        // binding stays.
        if (req != REQ_BIND || res != RESULT_OK || data == null) return;
        String url = data.getStringExtra(ScanActivity.EXTRA_RESULT);
        // A scanned page URL such as base + "/s/PC?k=abc" is cut down to its origin before
        // binding.
        if (url != null && !url.isEmpty()) bind(Store.origin(Uri.parse(url)));
    }

    private void bind(String origin) {
        // Saving first matters: show reads the address back from Store, and its reply check
        // compares against that saved value.
        Store.setServer(this, origin);
        show();
    }

    /** 写出绑的地址，再问一下它的版本，看它回不回话。 */
    private void show() {
        String base = Store.base(this);
        now.setText(base.isEmpty() ? "还没绑电脑" : base);
        state.setTextColor(Ui.c(this, R.color.ink3));
        state.setText(base.isEmpty() ? "扫一下电脑上的码就绑上了。" : "正在问这台电脑…");
        if (base.isEmpty()) return;
        // The probe sends no token and waits at most 4 seconds.
        Net.getAsync(base + "/api/version", 4000, r -> {
            // 回话到时已经换了地址：这句过时了，不写。
            if (!base.equals(Store.base(this))) return;
            String v = "";
            // An unparsable body just leaves v empty, so an ok reply without JSON still shows
            // "连上了" without a version.
            try { v = new JSONObject(r.body).optString("version", ""); } catch (Exception ignore) {}
            if (r.ok()) {
                state.setTextColor(Ui.c(this, R.color.ok));
                state.setText("连上了" + (v.isEmpty() ? "" : " · 账本 v" + v));
            } else {
                state.setTextColor(Ui.c(this, R.color.red_deep));
                // Code 0 is treated as no answer at all; any other non-ok code means something
                // answered but not as expected.
                state.setText(r.code == 0
                        ? "连不上这个地址。可能是：电脑上的软件没开、手机和电脑不在同一个 WiFi、或者地址输错了。"
                        : "这个地址回了 " + r.code + "，不像是我们的账本软件。看看地址对不对。");
            }
        });
    }
}
