package com.midarix.scan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 首页今天的数：/api/todo 和本月 /api/summary 两个都回了才回调一次（主线程）。 */
final class Home {
    private Home() {}

    interface Cb { void on(Stats s); }

    /** 计数 -1、金额 NaN = 没取到，别当成 0。 */
    static final class Stats {
        int todayIn = -1, todayOut = -1, recv = -1, ship = -1, materials = -1, low = -1, wo = -1;
        double ar = Double.NaN;
        boolean arHidden;   // 这个账号看不到金额
        boolean expired;    // 401：登录过期
        String err = "";    // 没取到的原因，"" = 都好
    }

    static void load(Context ctx, Cb cb) {
        String base = Store.base(ctx), tok = Store.token(ctx);
        Stats s = new Stats();
        // 清单里明说没有看金额的权限，就别去问 summary 了
        boolean money = Store.may(ctx, "erp.money.view");
        s.arHidden = !money;
        // Pending replies: 2 with the summary request, otherwise 1; an array so the lambdas can
        // decrement it.
        int[] left = {money ? 2 : 1};
        // 两个回调都在主线程，计数不用锁
        Runnable one = () -> { if (--left[0] == 0) cb.on(s); };
        Net.getAsync(base + "/api/todo", tok, 8000, r -> {
            if (!r.ok()) fail(s, r);
            else try {
                JSONObject t = new JSONObject(r.body).getJSONObject("todo");
                JSONObject d = t.optJSONObject("today_docs");
                if (d != null) { s.todayIn = d.optInt("stock_in", -1); s.todayOut = d.optInt("stock_out", -1); }
                s.recv = t.optInt("pending_receive", -1);
                s.ship = t.optInt("pending_ship", -1);
                s.materials = t.optInt("material_count", -1);
                JSONArray low = t.optJSONArray("low_stock");
                // Low stock is the length of the array, not a numeric field.
                if (low != null) s.low = low.length();
                s.wo = t.optInt("wo_open", -1);
            } catch (Exception e) { s.err = "电脑回的东西看不懂"; }
            one.run();
        });
        if (!money) return;
        // US locale keeps the year-month text in ASCII digits.
        String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
        Net.getAsync(base + "/api/summary?month=" + month, tok, 8000, r -> {
            // A 403 only hides the amount; it is not recorded as an error.
            if (r.code == 403) s.arHidden = true;
            else if (!r.ok()) fail(s, r);
            else try {
                JSONObject a = new JSONObject(r.body).optJSONObject("ar_ap");
                if (a != null && !a.isNull("ar")) s.ar = a.getDouble("ar");
            } catch (Exception e) { s.err = "电脑回的东西看不懂"; }
            one.run();
        });
    }

    private static void fail(Stats s, Net.Reply r) {
        // A 401 sets expired; otherwise only the first failure's text is kept in err.
        if (r.code == 401) s.expired = true;
        else if (s.err.isEmpty()) s.err = r.code == 0 ? "连不上那台电脑" : "电脑回了 " + r.code;
    }
}
