/*
 * Shows a list of image paths one at a time in a full-screen black dialog, with a counter at the
 * top and previous/next buttons at the bottom. The current index lives in a one-element array
 * shared by the button listeners and the paint runnable. paint loads the path at that index
 * through Pic.loadBig at screen size and updates the counter. Tapping the image or the background
 * dismisses the dialog.
 */
package com.midarix.scan;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 全屏图片预览：底部左右切换 + 点击关闭。 */
final class PicViewer {
    private PicViewer() {}

    static void show(final Activity a, final String base, final String token,
            final List<String> urls, int start) {
        if (urls == null || urls.isEmpty()) return;
        // start is clamped to the list: start 7 with 3 urls shows the third picture, and start -1
        // shows the first.
        final int[] idx = {Math.max(0, Math.min(start, urls.size() - 1))};
        final Dialog d = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xFF000000);

        // The full display size is the decode target, so the preview is sampled for the screen and
        // not at thumbnail size.
        final int wPx = a.getResources().getDisplayMetrics().widthPixels;
        final int hPx = a.getResources().getDisplayMetrics().heightPixels;
        final Pic.Img img = new Pic.Img(a);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setBackgroundColor(0xFF000000);
        img.setClipToOutline(false);
        root.addView(img, new FrameLayout.LayoutParams(-1, -1));

        final TextView num = Ui.label(a, "", 12.5f, 0xCCFFFFFF);
        num.setGravity(Gravity.END);
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-1, -2);
        np.gravity = Gravity.TOP;
        np.topMargin = Ui.dp(a, 26f); np.rightMargin = Ui.dp(a, 18f);
        root.addView(num, np);

        LinearLayout bar = new LinearLayout(a);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, -2);
        bp.gravity = Gravity.BOTTOM;
        bp.bottomMargin = Ui.dp(a, 34f);
        root.addView(bar, bp);

        // Each paint reuses the same view, and loadBig changes its key, so a slow earlier image
        // that arrives after switching is not shown.
        final Runnable paint = new Runnable() { public void run() {
            String path = urls.get(idx[0]);
            Pic.loadBig(img, base, token, path, wPx, hPx);
            num.setText((idx[0] + 1) + " / " + urls.size());
        }};
        TextView prev = navBtn(a, "\u2039 上一张");
        // Taps at either end do nothing, keeping the index within 0..size-1.
        prev.setOnClickListener(v -> { if (idx[0] > 0) { idx[0]--; paint.run(); } });
        TextView next = navBtn(a, "下一张 \u203A");
        next.setOnClickListener(v -> { if (idx[0] < urls.size() - 1) { idx[0]++; paint.run(); } });
        bar.addView(prev);
        bar.addView(next);
        // With a single image the navigation bar is hidden.
        if (urls.size() < 2) bar.setVisibility(View.GONE);

        img.setOnClickListener(v -> d.dismiss());
        root.setOnClickListener(v -> d.dismiss());

        d.setContentView(root);
        d.show();
        // The first image is painted after the dialog is shown.
        paint.run();
    }

    private static TextView navBtn(Activity a, String t) {
        TextView b = Ui.label(a, t, 13f, 0xE6FFFFFF);
        b.setBackground(Ui.round(a, 0x33FFFFFF, 18f, 0f, 0));
        b.setPadding(Ui.dp(a, 16f), Ui.dp(a, 8f), Ui.dp(a, 16f), Ui.dp(a, 8f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = Ui.dp(a, 8f); lp.rightMargin = Ui.dp(a, 8f);
        b.setLayoutParams(lp);
        return b;
    }
}
