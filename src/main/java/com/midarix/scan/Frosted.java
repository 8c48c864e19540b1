/*
 * A rounded bar whose background imitates frosted glass. refresh copies the part of the source
 * view lying under the bar into a bitmap one eighth the size. It box-blurs that bitmap
 * horizontally, then vertically, and layers it under the same glass drawable the constructor sets.
 * Children go into the horizontal row. Until source is set and both views have a size, refresh
 * returns early and the plain glass background stays.
 */
package com.midarix.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 毛玻璃底栏：把 source 里压在栏下面那块画成小图、模糊，垫在 Ui.glass 底下。
 * 内容滚动或切屏后调 refresh() 重采。
 */
final class Frosted extends FrameLayout {
    private static final int SCALE = 8;   // 缩小倍数：缩小后再糊，又快又够糊
    /**
     * Corner radius in dp, reused by the outline and by the glass layer in refresh.
     */
    private final float radius;
    private final LinearLayout row;
    private View source;

    Frosted(Context c, float radiusDp) {
        super(c);
        radius = radiusDp;
        row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(-1, -1));
        setBackground(Ui.glass(c, radiusDp, 0xB3FFFFFF, 0x99FFFFFF));
        // 模糊图是方的，按圆角裁
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(getContext(), radius));
            }
        });
        setClipToOutline(true);
    }

    void source(View v) { source = v; }

    LinearLayout row() { return row; }

    void refresh() {
        int w = getWidth(), h = getHeight();
        // 还没量好尺寸（或没取景）就不采
        if (source == null || w <= 0 || h <= 0 || source.getWidth() <= 0) return;
        int[] me = new int[2], src = new int[2];
        getLocationInWindow(me);
        source.getLocationInWindow(src);
        int bw = Math.max(1, w / SCALE), bh = Math.max(1, h / SCALE);
        Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        // 先铺页面底色：内容透明的地方也得不透，否则栏下会透出没糊的原样
        cv.drawColor(Ui.c(getContext(), R.color.pg));
        cv.scale(1f / SCALE, 1f / SCALE);
        // The translate follows the scale, so it is in full-size pixels. With the source at window
        // y 0 and the bar at y 1800, the source shifts up 1800 and its row 1800 lands on bitmap
        // row 0.
        cv.translate(src[0] - me[0], src[1] - me[1]);
        source.draw(cv);
        int[] px = new int[bw * bh];
        bmp.getPixels(px, 0, bw, 0, 0, bw, bh);
        int[] tmp = new int[px.length];
        // Step 1 and stride bw walk each row; the second call swaps them so step bw walks each
        // column.
        box(px, tmp, bw, bh, 1, bw);   // 横着糊
        box(tmp, px, bh, bw, bw, 1);   // 竖着糊
        bmp.setPixels(px, 0, bw, 0, 0, bw, bh);
        setBackground(new LayerDrawable(new Drawable[]{
                new BitmapDrawable(getResources(), bmp),
                Ui.glass(getContext(), radius, 0xB3FFFFFF, 0x99FFFFFF)}));
    }

    /** 一维盒式模糊（半径 2）：lines 条线，每条 len 个点，点距 step，线距 stride。 */
    private static void box(int[] in, int[] out, int len, int lines, int step, int stride) {
        final int r = 2;
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // Near the edges fewer samples are averaged: at i = 0 only k = 0..2 are read, so n
                // is 3 instead of 5.
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++, n++) {
                    int c = in[l * stride + k * step];
                    // Alpha uses an unsigned shift so the top byte is not sign-extended.
                    a += c >>> 24; red += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255;
                }
                out[l * stride + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
