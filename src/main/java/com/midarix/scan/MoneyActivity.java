/*
 * Shows money owed either by customers (ar) or to suppliers (ap), chosen by the "side" intent
 * extra. One GET to /api/money draws a total card and then one card per partner. A 401 goes to
 * login, a 403 shows a no-permission message, and other failures show StoreView.why.
 */
package com.midarix.scan;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 欠款页：side=ar 看客户欠我们的，side=ap 看我们欠供应商的。上面合计，下面按往来单位一行一家。
 */
public class MoneyActivity extends AppCompatActivity {
    private LinearLayout col;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Anything other than "ap" counts as ar.
        boolean ap = "ap".equals(getIntent().getStringExtra("side"));
        col = Ui.page(this, ap ? "欠供应商" : "客户欠款");

        String base = Store.base(this);
        if (base.isEmpty()) { Ui.say(col, "还没连上厂里那台电脑。去「我的 → 当前服务器」绑一下。"); return; }
        Net.getAsync(base + "/api/money?side=" + (ap ? "ap" : "ar"), Store.token(this), 10000, r -> {
            if (r.code == 401) { LoginActivity.expired(this); return; }
            if (r.code == 403) { Ui.say(col, "这个账号没有「看金额」的权限。要用请找管权限的人勾上。"); return; }
            if (!r.ok()) { Ui.say(col, StoreView.why(r)); return; }
            try {
                JSONObject o = new JSONObject(r.body);
                JSONArray items = o.optJSONArray("items");
                LinearLayout top = Ui.card(this);
                top.addView(Ui.label(this, ap ? "一共欠供应商" : "客户一共欠", 11.5f, Ui.c(this, R.color.ink3)));
                // The total card is drawn even when items is empty; a missing total shows as ¥0.
                top.addView(Ui.strong(this, Fmt.yuan(o.optDouble("total", 0)), 22, Ui.c(this, R.color.ink)));
                col.addView(top);
                // The empty-list message goes below the total, not in place of it.
                if (items == null || items.length() == 0) {
                    TextView t = Ui.label(this, ap ? "供应商的钱都付清了。" : "客户的钱都收齐了。", 13, Ui.c(this, R.color.ink3));
                    t.setPadding(Ui.dp(this, 4), Ui.dp(this, 12), 0, 0);
                    col.addView(t);
                    return;
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject m = items.optJSONObject(i);
                    // Null entries are skipped; a missing amount shows as ¥0.
                    if (m != null) row(m.optString("partner", ""), Fmt.yuan(m.optDouble("amount", 0)));
                }
            } catch (Exception e) { Ui.say(col, "读到的不是我们能看懂的数据"); }
        });
    }

    /** 一张卡：左边往来单位，右边金额。 */
    private void row(String partner, String amt) {
        LinearLayout card = Ui.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 lets the partner name fill the free space and push the amount to
        // the right edge.
        card.addView(Ui.label(this, partner, 14.5f, Ui.c(this, R.color.ink)), new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(Ui.strong(this, amt, 14, Ui.c(this, R.color.ink)));
        col.addView(card, Ui.top(this, -1, -2, 8));
    }
}
