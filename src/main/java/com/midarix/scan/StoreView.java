package com.midarix.scan;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store overview page: today's stock-in / stock-out counts, items running low,
 * this month's money, the full material list, and a button that opens the
 * counting page (CountActivity).
 */
final class StoreView extends ScrollView {
    /**
     * Callbacks the page needs from its owner. server() must return a non-null address, empty when
     * none is bound, because callers call isEmpty() on it directly.
     */
    interface Host {
        String server();
        void toLogin();
        void openWeb(String path);
        void openServer();
    }

    private final Context ctx;
    private final Host host;

    /**
     * Views that the load() paths fill. They are kept as fields because the layout is built once,
     * and later only their text, children or visibility change.
     */
    private TextView nIn, nOut, nLow;
    private LinearLayout moneyCard, lowBox, allBox;
    private TextView mOutAmt, mArAmt, tipLine;

    /**
     * Builds the layout top to bottom and calls load() last, because load()'s early paths
     * (needLogin, empty) write into the fields assigned here.
     */
    StoreView(Context c, Host h) {
        super(c);
        ctx = c; host = h;
        setFillViewport(true);
        setBackgroundColor(Ui.c(c, R.color.bg));

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        int px = Ui.dp(c, 14);
        col.setPadding(px, Ui.dp(c, 12), px, Ui.dp(c, 20));
        // -1/-2 are MATCH_PARENT/WRAP_CONTENT, so the column fills the width and grows with its
        // content. setFillViewport stretches it to at least the visible height.
        addView(col, new ViewGroup.LayoutParams(-1, -2));

        // 今日数：进货、出货、快没了的件数。
        LinearLayout nums = new LinearLayout(c);
        nums.setOrientation(LinearLayout.HORIZONTAL);
        // Each card takes weight 1, so the three split the row evenly. Only the value TextView is
        // kept for later updates.
        nIn = numCard(nums, "今天进货", false);
        nOut = numCard(nums, "今天出货", false);
        nLow = numCard(nums, "快没了", true);
        col.addView(nums);

        // 本月金额卡：先藏着，拿到数据才显示。
        moneyCard = Ui.card(c);
        TextView mt = Ui.label(c, "这个月", 11.5f, Ui.c(c, R.color.ink3));
        moneyCard.addView(mt);
        LinearLayout moneyRow = new LinearLayout(c);
        moneyRow.setOrientation(LinearLayout.HORIZONTAL);
        moneyRow.setPadding(0, Ui.dp(c, 6), 0, 0);
        mOutAmt = moneyCell(moneyRow, "出货金额");
        mArAmt = moneyCell(moneyRow, "应收合计");
        moneyCard.addView(moneyRow);
        moneyCard.setVisibility(View.GONE);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(-1, -2);
        pm.topMargin = Ui.dp(c, 8);
        col.addView(moneyCard, pm);

        // 要补的料列表。
        col.addView(section(c, "该补的料"));
        LinearLayout lowCard = Ui.card(c);
        lowBox = new LinearLayout(c);
        lowBox.setOrientation(LinearLayout.VERTICAL);
        lowCard.addView(lowBox);
        col.addView(lowCard);

        // 全部物料列表。
        col.addView(section(c, "全部物料"));
        LinearLayout allCard = Ui.card(c);
        allBox = new LinearLayout(c);
        allBox.setOrientation(LinearLayout.VERTICAL);
        allCard.addView(allBox);
        col.addView(allCard);

        tipLine = Ui.label(c, "数是看的，改数只能走单据或盘点。",
                11.5f, Ui.c(c, R.color.ink3));
        tipLine.setPadding(Ui.dp(c, 4), Ui.dp(c, 8), 0, 0);
        col.addView(tipLine);

        // 开始盘点：没配服务器时先提示登录，否则打开盘点页。
        TextView go = Ui.strong(c, "开始盘点", 15, 0xFFFFFFFF);
        go.setGravity(Gravity.CENTER);
        go.setBackground(Ui.round(c, Ui.c(c, R.color.brand), 14, 0, 0));
        go.setPadding(0, Ui.dp(c, 14), 0, Ui.dp(c, 14));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.topMargin = Ui.dp(c, 14);
        go.setOnClickListener(v -> {
            String b = host.server();
            // The address is read again on every tap, so a server bound later takes effect without
            // rebuilding the view. With no address, the tap shows the login prompt instead of
            // opening CountActivity.
            if (b.isEmpty()) { needLogin(); return; }
            openCount();
        });
        col.addView(go, gp);

        load();
    }

    /**
     * Appends a weighted card to row and returns its value text. The text shows a dash until
     * load() sets it.
     */
    private TextView numCard(LinearLayout row, String label, boolean red) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(ctx, 0xFFFFFFFF, 12, 0, 0));
        int p = Ui.dp(ctx, 10);
        card.setPadding(p, p, p, p);
        TextView v = Ui.strong(ctx, "—", 20, Ui.c(ctx, red ? R.color.warn : R.color.ink));
        TextView s = Ui.label(ctx, label, 11, Ui.c(ctx, R.color.ink3));
        card.addView(v); card.addView(s);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.rightMargin = Ui.dp(ctx, 8);
        // The child count is checked before adding. The first two cards (counts 0 and 1) keep an
        // 8dp right gap, and the third (count 2) gets none, so the row ends flush.
        if (row.getChildCount() == 2) lp.rightMargin = 0;
        row.addView(card, lp);
        return v;
    }

    /**
     * Same pattern as numCard but without a background or gap. The two weighted cells split
     * moneyRow in half.
     */
    private TextView moneyCell(LinearLayout row, String label) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView v = Ui.strong(ctx, "—", 17, Ui.c(ctx, R.color.ink));
        TextView s = Ui.label(ctx, label, 11, Ui.c(ctx, R.color.ink3));
        box.addView(v); box.addView(s);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        row.addView(box, lp);
        return v;
    }

    static TextView section(Context ctx, String s) {
        TextView t = Ui.label(ctx, s, 12, Ui.c(ctx, R.color.ink3));
        t.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 14), 0, Ui.dp(ctx, 8));
        return t;
    }

    /**
     * Builds one list row: name and optional sub line on the left taking all spare width (weight
     * 1), value on the right. The value uses the warn colour when warn is true. A null or empty
     * sub adds no second line.
     */
    static View line(Context ctx, String name, String sub, String value, boolean warn) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        int p = Ui.dp(ctx, 9);
        r.setPadding(0, p, 0, p);
        LinearLayout left = new LinearLayout(ctx);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(Ui.label(ctx, name, 14.5f, Ui.c(ctx, R.color.ink)));
        if (sub != null && !sub.isEmpty())
            left.addView(Ui.label(ctx, sub, 11.5f, Ui.c(ctx, R.color.ink3)));
        r.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = Ui.label(ctx, value, 13.5f, Ui.c(ctx, warn ? R.color.warn : R.color.ink));
        r.addView(v);
        return r;
    }

    /**
     * Like empty(), but adds a button that calls host.openServer(). load() uses it only for a
     * materials reply with code 0.
     */
    private void emptyWithFix(LinearLayout box, String s) {
        box.removeAllViews();
        TextView t = Ui.label(ctx, s, 13, Ui.c(ctx, R.color.ink3));
        t.setPadding(0, Ui.dp(ctx, 4), 0, Ui.dp(ctx, 10));
        box.addView(t);
        TextView btn = Ui.strong(ctx, "改服务器地址 · 重新扫码", 13, 0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 11),
                Ui.dp(ctx, 14), Ui.dp(ctx, 11));
        btn.setBackgroundColor(Ui.c(ctx, R.color.brand));
        btn.setOnClickListener(v -> host.openServer());
        box.addView(btn, new LinearLayout.LayoutParams(-2, -2));
    }

    /**
     * Replaces every child of box with one grey line. Passing an empty string still leaves a blank
     * TextView, which is how allBox is blanked.
     */
    private void empty(LinearLayout box, String s) {
        box.removeAllViews();
        TextView t = Ui.label(ctx, s, 13, Ui.c(ctx, R.color.ink3));
        t.setPadding(0, Ui.dp(ctx, 4), 0, Ui.dp(ctx, 4));
        box.addView(t);
    }

    /**
     * Can be called again to refresh, because each path clears the box it writes before adding
     * rows. The checks run in order: no server shows the bind hint without reading further, and no
     * token shows the login prompt. Only after both pass are requests sent with tk.
     */
    void load() {
        String b = host.server();
        String tk = Store.token(ctx);
        if (b.isEmpty()) { empty(lowBox, "还没连上厂里那台电脑。去「我的 → 当前服务器」绑一下。"); empty(allBox, ""); return; }
        if (tk.isEmpty()) { needLogin(); return; }

        // 今日待办：进出件数 + 快没了的料。
        Net.getAsync(b + "/api/todo", tk, 8000, r -> {
            // A 401 blanks both lists and hands off to the login screen. Any other failure puts
            // why(r) in lowBox only, and the number cards keep whatever text they had.
            if (!r.ok()) { if (r.code == 401) { empty(lowBox, "登录过期了，正在打开登录页…"); empty(allBox, ""); host.toLogin(); } else empty(lowBox, why(r)); return; }
            try {
                JSONObject todo = new JSONObject(r.body).optJSONObject("todo");
                if (todo == null) { empty(lowBox, "这台电脑回的东西看不懂（可能是版本太旧）"); return; }
                JSONObject docs = todo.optJSONObject("today_docs");
                if (docs != null) {
                    nIn.setText(String.valueOf(docs.optInt("stock_in", 0)));
                    nOut.setText(String.valueOf(docs.optInt("stock_out", 0)));
                } else { nIn.setText("0"); nOut.setText("0"); }
                JSONArray low = todo.optJSONArray("low_stock");
                int n = low == null ? 0 : low.length();
                nLow.setText(String.valueOf(n));
                lowBox.removeAllViews();
                if (n == 0) { empty(lowBox, "都够用，没有要到线的料。"); }
                else {
                    // Lists at most 10 low items. With n = 13, entries 0..9 are used and the
                    // footer says 3 more. Null entries are skipped but still use up one of the 10
                    // slots.
                    int show = Math.min(n, 10);
                    for (int i = 0; i < show; i++) {
                        JSONObject m = low.optJSONObject(i);
                        if (m == null) continue;
                        String sub = m.optString("spec", "");
                        double sug = m.optDouble("suggest", 0);
                        // Joins spec and suggestion with " · " only when both exist. For example,
                        // empty spec, suggest 5 and unit kg give "建议买 5kg".
                        if (sug > 0) sub = (sub.isEmpty() ? "" : sub + " · ") + "建议买 " + trim(sug) + m.optString("unit", "");
                        lowBox.addView(line(ctx, m.optString("name", ""), sub,
                                "余 " + trim(m.optDouble("qty", 0)) + m.optString("unit", ""), true));
                    }
                    if (n > show) lowBox.addView(Ui.label(ctx,
                            "还有 " + (n - show) + " 样，在电脑上看得全。", 11.5f,
                            Ui.c(ctx, R.color.ink3)));
                }
                // The hint is appended below the list when materials exist but none has a safety
                // line, since the low count depends on those lines.
                if (todo.optInt("material_count", 0) > 0 && todo.optInt("safety_set_count", 0) == 0) {
                    TextView t = Ui.label(ctx,
                            "一个料都没设安全线，所以「快没了」可能不准。去电脑上给常买的料设一下。",
                            11.5f, Ui.c(ctx, R.color.ink3));
                    t.setPadding(0, Ui.dp(ctx, 8), 0, 0);
                    lowBox.addView(t);
                }
            } catch (Exception e) { empty(lowBox, "读到的不是我们能看懂的数据"); }
        });

        // 本月出货金额 + 应收；请求失败或两项都没有时整块藏起来。
        String mon = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date());
        // The month comes from the device clock at load time, formatted as yyyy-MM.
        Net.getAsync(b + "/api/summary?month=" + mon, tk, 10000, r -> {
            if (!r.ok()) { moneyCard.setVisibility(View.GONE); return; }
            try {
                JSONObject o = new JSONObject(r.body);
                JSONObject out = o.optJSONObject("out"), arAp = o.optJSONObject("ar_ap");
                // isNull is true both when the key is absent and when it holds JSON null; either
                // case shows a dash for that cell. The card is hidden only when both values are
                // missing.
                boolean hasOut = out != null && !out.isNull("amount");
                boolean hasAr = arAp != null && !arAp.isNull("ar");
                if (!hasOut && !hasAr) { moneyCard.setVisibility(View.GONE); return; }
                mOutAmt.setText(hasOut ? Fmt.yuan(out.optDouble("amount", 0)) : "—");
                mArAmt.setText(hasAr ? Fmt.yuan(arAp.optDouble("ar", 0)) : "—");
                moneyCard.setVisibility(View.VISIBLE);
            } catch (Exception e) { moneyCard.setVisibility(View.GONE); }
        });

        // 全部物料：最多列 20 样，跳过工具类。
        Net.getAsync(b + "/api/materials", tk, 10000, r -> {
            // Code 0 gets the button to change the server address; other failures show only the
            // why() text.
            if (!r.ok()) { if (r.code == 0) emptyWithFix(allBox, why(r)); else empty(allBox, why(r)); return; }
            try {
                JSONArray items = new JSONObject(r.body).optJSONArray("items");
                allBox.removeAllViews();
                if (items == null || items.length() == 0) { empty(allBox, "还没建料。去电脑上「物料」页建，或者扫一下货架上的码。"); return; }
                // At most 20 entries are examined. Null or "tool" entries are skipped but still
                // use one of the 20, so fewer rows can appear, while the footer counts only
                // entries past index 19.
                int show = Math.min(items.length(), 20);
                for (int i = 0; i < show; i++) {
                    JSONObject m = items.optJSONObject(i);
                    if (m == null || "tool".equals(m.optString("kind"))) continue;
                    String sub = m.optString("spec", "");
                    String code = m.optString("code", "");
                    // The code is appended to the sub line and also decides the tap handler: rows
                    // without a code get no click listener.
                    if (!code.isEmpty()) sub = (sub.isEmpty() ? "" : sub + " · ") + code;
                    View row = line(ctx, m.optString("name", ""), sub, m.optString("unit", ""), false);
                    // 点一样料：在内置网页里开它的页（和扫货架上的码一样）
                    if (!code.isEmpty()) row.setOnClickListener(v -> host.openWeb(Store.urlFor(ctx, code)));
                    allBox.addView(row);
                }
                if (items.length() > show) allBox.addView(Ui.label(ctx,
                        "还有 " + (items.length() - show) + " 样，在电脑上看得全。", 11.5f,
                        Ui.c(ctx, R.color.ink3)));
            } catch (Exception e) { empty(allBox, "读到的不是我们能看懂的数据"); }
        });
    }

    /**
     * Starts CountActivity from the view's own context, passing no extras.
     */
    private void openCount() { getContext().startActivity(new Intent(getContext(), CountActivity.class)); }

    /**
     * Puts a login prompt and button into lowBox, blanks allBox, and resets the three counts to a
     * dash so numbers from an earlier load are not left on screen.
     */
    private void needLogin() {
        empty(lowBox, "还没登录。用平台开通时的手机号登一次，就能看到数了。");
        TextView go = Ui.strong(ctx, "去登录", 13, 0xFFFFFFFF);
        go.setGravity(Gravity.CENTER);
        go.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 11),
                Ui.dp(ctx, 14), Ui.dp(ctx, 11));
        go.setBackground(Ui.round(ctx, Ui.c(ctx, R.color.brand), 12, 0, 0));
        go.setOnClickListener(v -> host.toLogin());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(ctx, 4);
        lowBox.addView(go, lp);
        empty(allBox, ""); nIn.setText("—"); nOut.setText("—"); nLow.setText("—");
    }

    /**
     * Maps a reply code to user text: 401 for expired login, 0 for no connection, 404 for a server
     * without the endpoint. Any other code is shown as its number.
     */
    static String why(Net.Reply r) {
        if (r.code == 401) return "登录过期了，正在打开登录页…";
        if (r.code == 0) return "连不上那台电脑。可能是：电脑上的软件没开、手机和电脑不在同一个 WiFi、或者这台电脑的地址变了（路由器隔几天重新分一次）。";
        if (r.code == 404) return "这台电脑上的软件版本太旧，没有这个功能（要 0.8 以上）。";
        return "这台电脑回了 " + r.code + "，先别记账，问一下我们。";
    }

    /**
     * Whole numbers print without a decimal point (3.0 gives "3"). Other values are rounded to two
     * places: 1.256 becomes round(125.6) = 126, then 1.26.
     */
    static String trim(double v) {
        if (v == Math.rint(v)) return String.valueOf((long) v);
        return String.valueOf(Math.round(v * 100) / 100.0);
    }
}
