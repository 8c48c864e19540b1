/*
 * Runs a stock count. The screen loads materials from /api/materials, lets the user tap one to
 * enter a counted quantity, and keeps those counts in memory by material code. A "counted" section
 * is redrawn after each change to show how each count differs from the book quantity. Submitting
 * posts all counts in one request and clears them only after a 2xx reply. The counted list reads
 * book quantity and unit from the same mats map that built the rows, and a 401 from either request
 * leads to login.
 */
package com.midarix.scan;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 盘点页：列出物料和账上的数，点一样填数出来的数，下面列数过的和差多少，「交上去」发给电脑。
 * 差的数不在手机上改账，要在电脑上确认。
 */
public class CountActivity extends AppCompatActivity {
    private LinearLayout listBox, doneBox;
    /**
     * Material JSON by code, in server order; paintDone looks up book quantity, name and unit here
     * for each counted code.
     */
    private final Map<String, JSONObject> mats = new LinkedHashMap<>();
    /**
     * The first time a code is counted fixes its place in the done list and in the submitted
     * lines; re-entering the same code keeps that place.
     */
    private final Map<String, Double> counted = new LinkedHashMap<>();  // code → 数出来的数

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Ui.page(this, "盘点");
        col.addView(StoreView.section(this, "数过的"));
        LinearLayout doneCard = Ui.card(this);
        doneBox = new LinearLayout(this);
        doneBox.setOrientation(LinearLayout.VERTICAL);
        doneCard.addView(doneBox);
        col.addView(doneCard);

        TextView go = Ui.strong(this, "交上去", 15, 0xFFFFFFFF);
        go.setGravity(Gravity.CENTER);
        go.setBackground(Ui.round(this, Ui.c(this, R.color.brand), 14, 0, 0));
        go.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
        go.setOnClickListener(v -> submit());
        col.addView(go, Ui.top(this, -1, -2, 12));

        col.addView(StoreView.section(this, "点一样，填数出来的数"));
        LinearLayout listCard = Ui.card(this);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listCard.addView(listBox);
        col.addView(listCard);

        // Drawn before any network call so the empty-count hint shows even if the list never
        // loads.
        paintDone();
        String base = Store.base(this);
        if (base.isEmpty()) { Ui.say(listBox, "还没连上厂里那台电脑。去「我的 → 当前服务器」绑一下。"); return; }
        Net.getAsync(base + "/api/materials", Store.token(this), 10000, r -> {
            if (r.code == 401) { LoginActivity.expired(this); return; }
            if (!r.ok()) { Ui.say(listBox, StoreView.why(r)); return; }
            try {
                JSONArray items = new JSONObject(r.body).optJSONArray("items");
                if (items == null || items.length() == 0) { Ui.say(listBox, "还没建料。去电脑上「物料」页建。"); return; }
                listBox.removeAllViews();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject m = items.optJSONObject(i);
                    if (m == null) continue;
                    // If two items share a code, the later one wins here, though both rows are
                    // still shown and each row passes its own object to ask.
                    mats.put(m.optString("code", ""), m);
                    View row = StoreView.line(this, m.optString("name", ""), m.optString("spec", "") + " · " + m.optString("code", ""),
                            "账上 " + StoreView.trim(m.optDouble("qty", 0)) + m.optString("unit", ""), false);
                    row.setOnClickListener(v -> ask(m));
                    listBox.addView(row);
                }
            } catch (Exception e) { Ui.say(listBox, "读到的不是我们能看懂的数据"); }
        });
    }

    /** 问数出来多少；留空=这样没数，从数过的里拿掉。 */
    private void ask(JSONObject m) {
        String code = m.optString("code", "");
        // An earlier count is prefilled so it can be edited; null means this material has not been
        // counted yet.
        Double had = counted.get(code);
        Sheet.number(this, m.optString("name", ""),
                "账上 " + StoreView.trim(m.optDouble("qty", 0)) + m.optString("unit", "") + "。", had == null ? "" : StoreView.trim(had), v -> {
                    // A null value (blank input) removes the material from the counted set.
                    if (v == null) counted.remove(code); else counted.put(code, v);
                    paintDone();
                });
    }

    /** 数过的：数出来多少、和账上差多少。 */
    private void paintDone() {
        if (counted.isEmpty()) { Ui.say(doneBox, "还没数。点下面的料，填数出来的数。"); return; }
        doneBox.removeAllViews();
        for (Map.Entry<String, Double> e : counted.entrySet()) {
            JSONObject m = mats.get(e.getKey());
            // Counted minus book: counted 12 against book 10 gives d = 2, shown as "多 2"; counted
            // 7 against 10 gives d = -3, shown as "少 3" via Math.abs.
            double d = e.getValue() - m.optDouble("qty", 0);
            doneBox.addView(StoreView.line(this, m.optString("name", ""), "数出来 " + StoreView.trim(e.getValue()) + m.optString("unit", ""),
                    d == 0 ? "对得上" : (d > 0 ? "多 " : "少 ") + StoreView.trim(Math.abs(d)), d != 0));
        }
    }

    private void submit() {
        if (counted.isEmpty()) { Sheet.tell(this, "还没数", "一样都还没数，先点下面的料填数。"); return; }
        List<JSONObject> lines = new ArrayList<>();
        for (Map.Entry<String, Double> e : counted.entrySet()) {
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("code", e.getKey()); l.put("qty", e.getValue());
            lines.add(new JSONObject(l));
        }
        // Body is {"lines":[{"code":...,"qty":...}, ...]}, one line per counted material.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("lines", new JSONArray(lines));
        Net.postAsync(Store.base(this) + "/api/counts", Store.token(this), new JSONObject(body).toString(), 10000, r -> {
            if (r.code == 401) { LoginActivity.expired(this); return; }
            if (!r.ok()) { Sheet.tell(this, "没交上去", StoreView.why(r)); return; }
            int d = 0;  // 和账上不一样的行数
            // The reply's "diffs" count picks the final message; a missing field or unreadable
            // body leaves d at 0.
            try { d = new JSONObject(r.body).optInt("diffs", 0); } catch (Exception ignore) {}
            // Reached only after a 2xx reply, so a failed submit keeps the counts for another try.
            counted.clear();
            paintDone();
            Sheet.tell(this, "交上去了", d == 0 ? "数过的都和账上对得上。"
                    : "有 " + d + " 样和账上不一样。差的数要在电脑上确认了，账才会改。");
        });
    }
}
