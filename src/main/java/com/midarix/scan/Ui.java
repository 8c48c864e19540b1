/*
 * Static helpers that build views and backgrounds, with sizes given in dp and colours given as
 * ARGB ints or resource ids. dp() converts every size argument. card() and tile() reuse round(),
 * strong() reuses label(), and page() combines several helpers to install a full scrolling screen
 * on an Activity. No state is held, and each call creates new objects.
 */
package com.midarix.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Small view-building helpers. */
final class Ui {
    /**
     * The private constructor leaves only the static members usable.
     */
    private Ui() {}

    /**
     * Multiplies by screen density and rounds to the nearest pixel. At density 2.75, 14dp is 38.5
     * and becomes 39px.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(Context c, int fill, float radiusDp, float strokeDp, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(fill);
        g.setCornerRadius(dp(c, radiusDp));
        // A stroke is added only when strokeDp > 0 and is never thinner than one pixel, so widths
        // that round to 0 still show.
        if (strokeDp > 0f) g.setStroke(Math.max(1, dp(c, strokeDp)), strokeColor);
        return g;
    }

    static LinearLayout card(Context c) {
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        // A white rounded box with 14dp padding on every side; callers add their rows inside it.
        box.setBackground(round(c, 0xFFFFFFFF, 14, 0, 0));
        int pad = dp(c, 14);
        box.setPadding(pad, pad, pad, pad);
        return box;
    }

    /** 上下渐变、带浅色描边的圆角背景。 */
    static GradientDrawable glass(Context c, float radiusDp, int top, int bottom) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(dp(c, radiusDp));
        // The stroke width is clamped to at least 1px, as in round().
        g.setStroke(Math.max(1, dp(c, 0.9f)), 0x8CFFFFFF);
        return g;
    }

    static TextView label(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Adds 2dp of extra line spacing on top of the normal spacing (multiplier 1).
        t.setLineSpacing(dp(c, 2), 1f);
        return t;
    }

    static TextView strong(Context c, String s, float sp, int color) {
        TextView t = label(c, s, sp, color);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Layout params with only a top margin in dp. w and h are raw values such as -1 or -2.
     */
    static LinearLayout.LayoutParams top(Context c, int w, int h, float topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = dp(c, topDp);
        return p;
    }

    /**
     * 整页：bg 底色的 ScrollView 里竖排一列，头一行是标题（主题没有标题栏），设为 a 的内容。
     * 返回标题下面那一列，say() 清它不会清掉标题。
     */
    static LinearLayout page(Activity a, String title) {
        a.setTitle(title);
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(c(a, R.color.bg));
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int px = dp(a, 14);
        col.setPadding(px, dp(a, 12), px, dp(a, 20));
        col.addView(strong(a, title, 19, c(a, R.color.t1)));
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        col.addView(body);
        // The column fills the width and wraps its height inside the ScrollView, which then
        // replaces the whole content view of a.
        sv.addView(col, new ViewGroup.LayoutParams(-1, -2));
        a.setContentView(sv);
        return body;
    }

    /** 清空 box，只留一句灰字（没连上、出错、没数据时）。 */
    static void say(LinearLayout box, String s) {
        Context c = box.getContext();
        box.removeAllViews();
        TextView t = label(c, s, 13, c(c, R.color.ink3));
        t.setPadding(dp(c, 4), dp(c, 8), dp(c, 4), 0);
        box.addView(t);
    }

    /** 按资源 id 取颜色。 */
    static int c(Context ctx, int id) {
        return ctx.getResources().getColor(id);
    }

    /** hide 为 true 时 GONE，否则 VISIBLE。 */
    static void gone(View v, boolean hide) {
        v.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /** 左上到右下的三色渐变圆角背景。 */
    static GradientDrawable hero(Context c, float radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF12704E, 0xFF0C5A3E, 0xFF08432E});
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** 无描边的圆角纯色背景。 */
    static GradientDrawable tile(Context c, int fill, float radiusDp) {
        return round(c, fill, radiusDp, 0, 0);
    }

    /** 按 dp 设阴影高度，轮廓取背景，不裁剪。 */
    static void shadow(View v, Context c, float dp) {
        // Sets elevation in px converted from dp. The outline follows the background shape, and
        // clipToOutline false keeps children from being cut to that outline.
        v.setElevation(dp(c, dp));
        v.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        v.setClipToOutline(false);
    }
}
