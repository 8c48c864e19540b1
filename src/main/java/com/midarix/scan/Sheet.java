/*
 * Builds every modal dialog used across the app by hand on a plain Dialog: a full-screen
 * translucent mask with a rounded white card centered 24dp from each side. tell and ask both go
 * through the private show, which puts one or two text buttons in a right-aligned row. number adds
 * a decimal field with inline validation, and choose lists tappable options. progress returns a
 * Progress handle the caller keeps to update and close a dialog that cannot be dismissed
 * otherwise. Each builder creates and shows its own Dialog, and results reach the caller only
 * through the passed callback, after the dialog has been dismissed.
 */
package com.midarix.scan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 全工程统一的弹层：遮罩 + 圆角卡片 + 否定钮/主按钮。
 */
final class Sheet {
    /**
     * Private constructor: the class only holds static builders and is never instantiated.
     */
    private Sheet() {}

    /** 纯告知：单个"知道了"。 */
    static void tell(Context c, String title, String body) {
        // A null cancel text makes show omit the negative button, and a null onOk means the single
        // button only closes the dialog.
        show(c, title, body, null, "知道了", null);
    }

    /** 二选一确认：主钮=肯定(okText，默认"好")；否定钮=cancelText(默认"算了")。 */
    static void ask(Context c, String title, String body,
                    String cancelText, String okText, Runnable onOk) {
        // Null texts fall back to the defaults here, so show always receives a non-null cancel
        // text and always draws the negative button.
        show(c, title, body,
                cancelText == null ? "算了" : cancelText,
                okText == null ? "好" : okText, onOk);
    }

    /** 数字输入：主钮=好了，否定钮=算了。cb 取到 Double；留空 → null；算了只关闭不回调。 */
    interface NumCb { void on(Double value); }

    /**
     * Delegates with the default placeholder hint; the callback contract is the same as in the
     * six-argument overload.
     */
    static void number(Context ctx, String title, String body, String initial, NumCb cb) {
        number(ctx, title, body, initial,
                "数出来多少就填多少；没数就留空", cb);
    }

    /** 数字输入（可自定占位提示）：主钮=好了，否定钮=算了。 */
    static void number(Context ctx, String title, String body, String initial, String hint, NumCb cb) {
        android.app.Dialog dlg = new android.app.Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout mask = new FrameLayout(ctx);
        mask.setBackgroundColor(0x99000000);
        // Tapping the mask, like the 算了 button below, closes without calling cb, so cancelling
        // produces no callback at all, unlike an empty field, which reports null.
        mask.setOnClickListener(v -> dlg.dismiss());
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(ctx, Color.WHITE, 16, 0, 0));
        int p = Ui.dp(ctx, 20);
        card.setPadding(p, p, p, Ui.dp(ctx, 12));
        card.setOnClickListener(v -> {}); // 吞掉点击，防穿透到遮罩

        TextView t = Ui.strong(ctx, title, 16, Ui.c(ctx, R.color.ink));
        card.addView(t);
        TextView b = Ui.label(ctx, body, 12.5f, Ui.c(ctx, R.color.ink2));
        b.setLineSpacing(Ui.dp(ctx, 3), 1f);
        b.setPadding(0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 12));
        card.addView(b);

        android.widget.EditText et = new android.widget.EditText(ctx);
        // A null initial value shows an empty field.
        et.setText(initial == null ? "" : initial);
        // A null or empty hint falls back to the same default text that the five-argument overload
        // passes.
        et.setHint(hint == null || hint.isEmpty() ? "数出来多少就填多少；没数就留空" : hint);
        et.setTextSize(20);
        et.setSingleLine(true);
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12),
                Ui.dp(ctx, 12), Ui.dp(ctx, 12));
        et.setBackground(Ui.round(ctx, 0xFFF5F6F8, 10, 1, 0xFFE3E5E9));
        card.addView(et);

        // The error line starts empty and is filled only by the submit handler when validation
        // fails; nothing clears it, so a message stays until the dialog closes.
        TextView tip = Ui.label(ctx, "", 11.5f, Ui.c(ctx, R.color.warn));
        tip.setPadding(0, Ui.dp(ctx, 6), 0, 0);
        card.addView(tip);

        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.END);
        bar.setPadding(0, Ui.dp(ctx, 8), 0, 0);
        TextView no = Ui.label(ctx, "算了", 14, Ui.c(ctx, R.color.ink3));
        no.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 10),
                Ui.dp(ctx, 14), Ui.dp(ctx, 10));
        no.setOnClickListener(v -> dlg.dismiss());
        bar.addView(no);
        TextView ok = Ui.strong(ctx, "好了", 14, Ui.c(ctx, R.color.brand));
        ok.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 10),
                Ui.dp(ctx, 8), Ui.dp(ctx, 10));
        ok.setOnClickListener(v -> {
            // Trimmed first, so input like " 3.5 " parses to 3.5, and whitespace alone counts as
            // empty.
            String raw = et.getText().toString().trim();
            // Empty input is a valid answer: the dialog closes and cb gets null.
            if (raw.isEmpty()) { dlg.dismiss(); cb.on(null); return; }
            double d;
            // Unparseable text keeps the dialog open and shows the message instead of calling cb.
            try { d = Double.parseDouble(raw); } catch (NumberFormatException e) {
                tip.setText("这不是一个数字");
                return;
            }
            // Negative values are rejected the same way, but 0 passes: "-2" shows the warning
            // while "0" reports 0.0.
            if (d < 0) { tip.setText("数不可能是负的"); return; }
            // The dialog is dismissed before cb runs, so the callback sees it already closed.
            dlg.dismiss();
            cb.on(d);
        });
        bar.addView(ok);
        card.addView(bar);

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int mm = Ui.dp(ctx, 24);
        cp.setMargins(mm, 0, mm, 0);
        cp.gravity = Gravity.CENTER;
        mask.addView(card, cp);
        dlg.setContentView(mask);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full-size layout plus a transparent window background lets the translucent mask, not
            // the window's own background, fill the screen.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Together with requestFocus after show, this asks for the soft keyboard to come up
            // with the cursor already in the field.
            w.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dlg.show();
        et.requestFocus();
    }

    /**
     * Receives the array index of the tapped option; cancelling never calls it.
     */
    interface PickCb { void on(int index); }

    /** 单选：options 逐条列出（序号即下标），点选→回调 index。底部"算了"=取消。 */
    static void choose(Context ctx, String title, String body, String[] options, PickCb cb) {
        android.app.Dialog dlg = new android.app.Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout mask = new FrameLayout(ctx);
        mask.setBackgroundColor(0x99000000);
        mask.setOnClickListener(v -> dlg.dismiss());
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(ctx, Color.WHITE, 16, 0, 0));
        int p = Ui.dp(ctx, 20);
        card.setPadding(p, p, p, Ui.dp(ctx, 10));
        card.setOnClickListener(v -> {});
        card.addView(Ui.strong(ctx, title, 16, Ui.c(ctx, R.color.ink)));
        if (body != null && !body.isEmpty()) {
            TextView b = Ui.label(ctx, body, 12.5f, Ui.c(ctx, R.color.ink2));
            b.setLineSpacing(Ui.dp(ctx, 3), 1f);
            b.setPadding(0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 6));
            card.addView(b);
        }
        // Each option becomes a row whose callback gets its index: tapping the second of three
        // reports 1. An empty array leaves only the title, the body and 算了.
        for (int i = 0; i < options.length; i++) {
            // A final copy is needed because the lambda cannot capture the changing loop variable
            // i.
            final int idx = i;
            TextView o = Ui.strong(ctx, options[i], 15, Ui.c(ctx, R.color.brand));
            o.setPadding(0, Ui.dp(ctx, 14), 0, Ui.dp(ctx, 14));
            o.setOnClickListener(v -> { dlg.dismiss(); cb.on(idx); });
            card.addView(o);
            // Dividers go only between rows, so n options get n-1 lines; Math.max keeps each line
            // at least one pixel high even if 0.7dp converts to 0.
            if (i < options.length - 1) {
                View line = new View(ctx);
                line.setBackgroundColor(Ui.c(ctx, R.color.line));
                card.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(ctx, 0.7f))));
            }
        }
        // This row, like the mask tap, dismisses without calling cb.
        TextView no = Ui.label(ctx, "算了", 14, Ui.c(ctx, R.color.ink3));
        no.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 8));
        no.setGravity(Gravity.END);
        no.setOnClickListener(v -> dlg.dismiss());
        card.addView(no);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int mm = Ui.dp(ctx, 24);
        cp.setMargins(mm, 0, mm, 0);
        cp.gravity = Gravity.CENTER;
        mask.addView(card, cp);
        dlg.setContentView(mask);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dlg.show();
    }

    /** 进度壳：不可取消的进度条 + 文字；返回句柄供 set/close。 */
    static final class Progress {
        /**
         * These are the views created by progress(); note is the body text, so status text passed
         * to set replaces the body under the title.
         */
        private final android.app.Dialog dlg;
        private final TextView pct;
        private final TextView note;
        private final ProgressBar bar;
        Progress(android.app.Dialog d, TextView p, TextView n, ProgressBar b) {
            dlg = d; pct = p; note = n; bar = b;
        }
        /** percent 0..100 或 <0=不定量；text 状态行。 */
        void set(int percent, String text) {
            // Updates after close() or after the dialog is gone do nothing.
            if (!dlg.isShowing()) return;
            // A null text leaves the status line unchanged, so set can update only the percentage.
            if (note != null && text != null) note.setText(text);
            // A negative percent switches to the indeterminate animation and blanks the label;
            // set(42, ...) instead shows 42 of the max 100 and the label "42%".
            if (percent < 0) {
                bar.setIndeterminate(true);
                if (pct != null) pct.setText("");
            } else {
                bar.setIndeterminate(false);
                bar.setProgress(percent);
                if (pct != null) pct.setText(percent + "%");
            }
        }
        /**
         * Guarded by isShowing, so repeated calls do nothing.
         */
        void close() { if (dlg.isShowing()) dlg.dismiss(); }
    }

    /** 打开进度壳：标题+正文+进度条。不可取消，点外侧也不消失。 */
    static Progress progress(Context ctx, String title, String body) {
        android.app.Dialog dlg = new android.app.Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike the other builders, the mask below gets no click listener, so neither the back
        // key nor outside taps close this dialog; only Progress.close() does.
        dlg.setCancelable(false);
        FrameLayout mask = new FrameLayout(ctx);
        mask.setBackgroundColor(0x99000000);
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(ctx, Color.WHITE, 16, 0, 0));
        int p = Ui.dp(ctx, 20);
        card.setPadding(p, p, p, p);
        card.addView(Ui.strong(ctx, title, 16, Ui.c(ctx, R.color.ink)));
        TextView b = Ui.label(ctx, body, 12.5f, Ui.c(ctx, R.color.ink2));
        b.setLineSpacing(Ui.dp(ctx, 3), 1f);
        b.setPadding(0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 12));
        card.addView(b);
        // Max 100 lets a percent map straight onto progress; the bar starts indeterminate until
        // the first set with a non-negative percent.
        ProgressBar bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(true);
        // Colors the determinate bar with the brand color.
        bar.getProgressDrawable().setTint(Ui.c(ctx, R.color.brand));
        card.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 6)));
        TextView pct = Ui.label(ctx, "", 12, Ui.c(ctx, R.color.ink3));
        pct.setGravity(Gravity.END);
        pct.setPadding(0, Ui.dp(ctx, 6), 0, 0);
        card.addView(pct);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int mm = Ui.dp(ctx, 24);
        cp.setMargins(mm, 0, mm, 0);
        cp.gravity = Gravity.CENTER;
        mask.addView(card, cp);
        dlg.setContentView(mask);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dlg.show();
        // Returned after show(), so set works at once; the caller must keep the handle to close
        // the dialog.
        return new Progress(dlg, pct, b, bar);
    }

    /** cancelText=null → 不露否定钮（纯信息）。okText=肯定钮文字。 */
    private static void show(Context ctx, String title, String body,
                             String cancelText, String okText, Runnable onOk) {
        android.app.Dialog dlg = new android.app.Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout mask = new FrameLayout(ctx);
        mask.setBackgroundColor(0x99000000);
        mask.setOnClickListener(v -> dlg.dismiss()); // 点外侧=取消
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(ctx, Color.WHITE, 16, 0, 0));
        int p = Ui.dp(ctx, 20);
        card.setPadding(p, p, p, Ui.dp(ctx, 12));
        card.setOnClickListener(v -> {}); // 卡片内吞点击，防穿透到遮罩
        TextView t = Ui.strong(ctx, title, 16, Ui.c(ctx, R.color.ink));
        card.addView(t);
        TextView b = Ui.label(ctx, body, 13, Ui.c(ctx, R.color.ink2));
        b.setLineSpacing(Ui.dp(ctx, 4), 1f);
        b.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 6));
        card.addView(b);
        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.END);
        bar.setPadding(0, Ui.dp(ctx, 8), 0, 0);
        // A null cancelText, as tell passes, leaves only the positive button in the row.
        if (cancelText != null) {
            TextView no = Ui.label(ctx, cancelText, 14, Ui.c(ctx, R.color.ink3));
            no.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 10),
                    Ui.dp(ctx, 14), Ui.dp(ctx, 10));
            no.setOnClickListener(v -> dlg.dismiss());
            bar.addView(no);
        }
        TextView ok = Ui.strong(ctx, okText, 14, Ui.c(ctx, R.color.brand));
        ok.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 10),
                Ui.dp(ctx, 8), Ui.dp(ctx, 10));
        // onOk runs only from this button, after dismissal, and a null onOk just closes; the
        // cancel button and mask taps never run it.
        ok.setOnClickListener(v -> { dlg.dismiss(); if (onOk != null) onOk.run(); });
        bar.addView(ok);
        card.addView(bar);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int m = Ui.dp(ctx, 24);
        cp.setMargins(m, 0, m, 0);
        cp.gravity = Gravity.CENTER;
        mask.addView(card, cp);
        dlg.setContentView(mask);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dlg.show();
    }
}
