package com.midarix.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单页：采购单和销售单，一张卡一单，看进度、看金额。
 */
public class OrdersActivity extends AppCompatActivity {
    private LinearLayout col;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle("订单");
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.c(this, R.color.bg));
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int px = Ui.dp(this, 14);
        col.setPadding(px, Ui.dp(this, 12), px, Ui.dp(this, 20));
        sv.addView(col, new ViewGroup.LayoutParams(-1, -2));
        setContentView(sv);

        String base = Store.base(this);
        if (base.isEmpty()) { say("还没连上厂里那台电脑。去「我的 → 当前服务器」绑一下。"); return; }
        Net.getAsync(base + "/api/orders", Store.token(this), 10000, r -> {
            if (r.code == 401) { expired(); return; }
            if (!r.ok()) { say(StoreView.why(r)); return; }
            try {
                JSONArray items = new JSONObject(r.body).optJSONArray("items");
                if (items == null || items.length() == 0) { say("还没有订单。电脑上开了采购单、销售单，这里就能看到。"); return; }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o == null) continue;
                    String kind = "purchase".equals(o.optString("kind")) ? "采购" : "销售";
                    // The server leaves amount out for accounts that may not see money.
                    String amt = o.isNull("amount") ? "" : Fmt.yuan(o.optDouble("amount", 0));
                    row(o.optString("no", "") + " · " + kind,
                            o.optString("partner", "") + " · " + o.optString("date", ""),
                            amt, o.optString("status", ""));
                }
            } catch (Exception e) { say("读到的不是我们能看懂的数据"); }
        });
    }

    /** 一张卡：左边单号和对方、日期，右边金额和进度。 */
    private void row(String head, String sub, String amt, String status) {
        LinearLayout card = Ui.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(Ui.strong(this, head, 14.5f, Ui.c(this, R.color.ink)));
        left.addView(Ui.label(this, sub, 11.5f, Ui.c(this, R.color.ink3)));
        card.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);
        if (!amt.isEmpty()) right.addView(Ui.strong(this, amt, 14, Ui.c(this, R.color.ink)));
        right.addView(Ui.label(this, status, 12, Ui.c(this, R.color.brand)));
        card.addView(right);
        col.addView(card, Ui.top(this, -1, -2, 8));
    }

    private void say(String s) {
        col.removeAllViews();
        TextView t = Ui.label(this, s, 13, Ui.c(this, R.color.ink3));
        t.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), 0);
        col.addView(t);
    }

    /** 令牌失效：清掉令牌，去登录页，这页关掉。 */
    private void expired() {
        Toast.makeText(this, "登录过期了，重新登一次就好", Toast.LENGTH_SHORT).show();
        Store.clearToken(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
