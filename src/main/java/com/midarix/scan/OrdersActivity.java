/*
 * Fetches the order list from the bound server and lays out one card per order in the page column.
 * onCreate stops with a hint when no server address is stored, otherwise it requests /api/orders
 * with the saved token and a 10-second timeout. The reply callback sends a 401 to the login-expiry
 * path, shows a reason for any other failure, and otherwise walks the "items" array and calls row
 * once per usable entry. row builds a two-sided card and appends it to col, so col must be set
 * before any reply arrives.
 */
package com.midarix.scan;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单页：采购单和销售单，一张卡一单，看进度、看金额。
 */
public class OrdersActivity extends AppCompatActivity {
    /**
     * The column every message and card is added to; assigned in onCreate before the request
     * starts, so the callback and row can rely on it.
     */
    private LinearLayout col;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        col = Ui.page(this, "订单");

        String base = Store.base(this);
        // An empty base means no server is bound, so no request is made and the page holds only
        // this hint.
        if (base.isEmpty()) { Ui.say(col, "还没连上厂里那台电脑。去「我的 → 当前服务器」绑一下。"); return; }
        Net.getAsync(base + "/api/orders", Store.token(this), 10000, r -> {
            // 401 is checked before ok() so an expired login goes to LoginActivity.expired instead
            // of the generic failure text.
            if (r.code == 401) { LoginActivity.expired(this); return; }
            if (!r.ok()) { Ui.say(col, StoreView.why(r)); return; }
            try {
                JSONArray items = new JSONObject(r.body).optJSONArray("items");
                // A missing "items" key and an empty array both show the same hint rather than an
                // empty page.
                if (items == null || items.length() == 0) { Ui.say(col, "还没有订单。电脑上开了采购单、销售单，这里就能看到。"); return; }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, so one bad element does not
                    // drop the rest of the list.
                    if (o == null) continue;
                    // Only the exact value "purchase" counts as a purchase; any other or missing
                    // kind is labelled as a sale.
                    String kind = "purchase".equals(o.optString("kind")) ? "采购" : "销售";
                    // The server leaves amount out for accounts that may not see money.
                    String amt = o.isNull("amount") ? "" : Fmt.yuan(o.optDouble("amount", 0));
                    // The header joins number and kind, e.g. "CG-001 · 采购"; missing fields become
                    // empty strings, never "null".
                    row(o.optString("no", "") + " · " + kind,
                            o.optString("partner", "") + " · " + o.optString("date", ""),
                            amt, o.optString("status", ""));
                }
            } catch (Exception e) { Ui.say(col, "读到的不是我们能看懂的数据"); }
        });
    }

    /** 一张卡：左边单号和对方、日期，右边金额和进度。 */
    private void row(String head, String sub, String amt, String status) {
        // Left side holds the header over partner and date, right side the amount over the status;
        // an empty amt leaves the amount line out.
        LinearLayout card = Ui.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(Ui.strong(this, head, 14.5f, Ui.c(this, R.color.ink)));
        left.addView(Ui.label(this, sub, 11.5f, Ui.c(this, R.color.ink3)));
        // Width 0 with weight 1 gives the left side all leftover width, which pushes the
        // wrap-content right side to the card's end.
        card.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);
        // The amount is omitted when the server sent none, but the status line is always added.
        if (!amt.isEmpty()) right.addView(Ui.strong(this, amt, 14, Ui.c(this, R.color.ink)));
        right.addView(Ui.label(this, status, 12, Ui.c(this, R.color.brand)));
        card.addView(right);
        col.addView(card, Ui.top(this, -1, -2, 8));
    }
}
