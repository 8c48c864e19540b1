/*
 * Scans a QR code from the back camera or from a gallery photo, checks that it is an http URL
 * whose path starts with /s/, and hands it back to the caller as a result before closing. onCreate
 * builds the whole view tree in code: the camera preview, the FinderView overlay on top of it,
 * then either the bind-mode chrome or the full chrome. onResume asks for camera permission; once
 * granted, start and then bind attach a preview and an ImageAnalysis whose frames go one at a time
 * through onFrame on the single worker thread. The volatile done flag makes onFrame skip frames
 * once a code is found, and it is cleared again when accept rejects the code or the user declines
 * it. Results leave only through deliver (URL) or a nav item (tab target); both call setResult and
 * then finish.
 */
package com.midarix.scan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫码页。用 CameraX 自己拉相机，叠一层取景窗：
 * 上沿写"对准货架上的码"，下面叠一行近期扫码记录。同一套 UI 两用：
 *  - 默认：扫物料码，结果回传给上层
 *  - bindMode：扫电脑上显示的码，结果回传给上层用来绑定
 * 扫到的码在 accept 里校验：必须以 http 开头、path 是 /s/…，通过后回传 URL。
 */
public class ScanActivity extends AppCompatActivity {

    /**
     * Extra key under which deliver returns the accepted URL.
     */
    static final String EXTRA_RESULT = "result_url";
    /**
     * Boolean extra read in onCreate; when true the page builds the bind chrome and does not
     * record the scan.
     */
    static final String EXTRA_BIND = "bind";
    /**
     * Extra key carrying the target of a tapped nav slot; that result has no EXTRA_RESULT.
     */
    static final String EXTRA_TAB = "goto_tab";
    /**
     * Request code for the gallery chooser; onActivityResult ignores any other code.
     */
    private static final int REQ_PICK = 8;

    /**
     * Decodes camera frames and is only called from onFrame on the worker thread.
     */
    private final ScanDecoder decoder = new ScanDecoder();
    /**
     * Kept apart from decoder and used only from onActivityResult on the main thread.
     */
    private final MultiFormatReader galleryReader = new MultiFormatReader();
    private PreviewView preview;
    private ProcessCameraProvider provider;
    /**
     * Set by bind and stays null until the camera is bound, so toggleTorch does nothing before
     * then.
     */
    private Camera camera;
    /**
     * Single-thread executor, so analysis frames are decoded strictly one after another; shut down
     * in onDestroy.
     */
    private ExecutorService worker;
    /**
     * Written by the worker thread in onFrame and by the main thread in accept and its dialog,
     * hence volatile. True means a code is being handled and new frames are closed unread.
     */
    private volatile boolean done;
    private boolean bindMode;
    private FinderView finder;
    /**
     * card and tools, with their params, are kept so the insets listener in buildNav can move
     * them. They stay null in bind mode, and card also stays null when there is no recent scan;
     * the listener checks for this.
     */
    private View card, tools;
    private FrameLayout.LayoutParams cardP, toolsP;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Read before any view is built, because it chooses the chrome and FinderView checks it
        // when drawing and animating.
        bindMode = getIntent().getBooleanExtra(EXTRA_BIND, false);
        // 扫码页状态栏/导航栏透明、内容顶到屏幕边；浅字（黑底上）
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // On API 30 and above, the light-bar appearance bits are cleared through the insets
        // controller. Older versions clear only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and keep the
        // layout flags set just above by doing a read-modify-write.
        if (Build.VERSION.SDK_INT >= 30) {
            android.view.WindowInsetsController ic = getWindow().getInsetsController();
            if (ic != null) ic.setSystemBarsAppearance(0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility()
                            & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // FrameLayout stacks children in the order they are added: the preview at the bottom, the
        // finder over it, then the chrome on top.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        preview = new PreviewView(this);
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 取景窗：半透明黑罩+镂空框+扫描线
        finder = new FinderView();
        root.addView(finder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (bindMode) {
            buildBindChrome(root);
        } else {
            buildFullChrome(root);
        }

        setContentView(root);
        // The executor only starts working once bind installs the analyzer, which happens after
        // onResume.
        worker = Executors.newSingleThreadExecutor();
    }

    // ── 自由扫码模式：取景窗上沿提示 / 近期记录条 / 工具条 / 底部导航 ──
    private void buildFullChrome(FrameLayout root) {
        // 顶部提示 + 下方近期记录卡（扫完直接回传结果，不在扫码页出结果）
        // 上方提示
        LinearLayout hint = new LinearLayout(this);
        hint.setOrientation(LinearLayout.VERTICAL);
        hint.setGravity(Gravity.CENTER);
        TextView t1 = Ui.strong(this, "对准货架上的码", 17, 0xFFFFFFFF);
        t1.setGravity(Gravity.CENTER);
        TextView t2 = Ui.label(this, "扫完直接进物料", 13, 0xFFFFFFFF);
        t2.setAlpha(0.85f); t2.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.topMargin = dp(6);
        hint.addView(t1); hint.addView(t2, tp);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-1, -2);
        // Keeps the hint above the finder box, which FinderView.onDraw starts at 196dp from the
        // top.
        hp.topMargin = dp(132);
        root.addView(hint, hp);

        // 近期记录条（贴底，在工具条之上）
        String last = lastScanText();
        // An empty string means there is no history; the card is not created and card and cardP
        // stay null.
        if (!last.isEmpty()) {
            TextView c = Ui.label(this, last, 11.5f, 0xE0FFFFFF);
            c.setBackground(Ui.round(this, 0x1AFFFFFF, 14, 0, 0));
            c.setPadding(dp(13), dp(11), dp(13), dp(11));
            card = c;
            cardP = new FrameLayout.LayoutParams(-1, -2);
            cardP.leftMargin = dp(18); cardP.rightMargin = dp(18); cardP.gravity = Gravity.BOTTOM;
            cardP.bottomMargin = dp(170);                 // 导航条之上
            root.addView(c, cardP);
        }

        // 手动兜底：扫不了时↓。手输编号 / 从相册认码 / 开灯，一排轻按钮（导航条之上）
        buildTools(root);

        // 扫码页自带底部导航（不靠系统返回键）
        buildNav(root);
    }

    /**
     * Describes the first item of Store.recent. The name is the label when one is present,
     * otherwise the code; if both label and code are non-empty it becomes "code label". Example:
     * code M-018, label bolts, at read as 14:05 gives "上次扫：M-018 bolts · 14:05".
     */
    private String lastScanText() {
        List<Store.Item> items = Store.recent(this);
        if (items == null || items.isEmpty()) return "";
        Store.Item it = items.get(0);
        String name = it.label != null && !it.label.isEmpty() ? it.label : it.code;
        if (it.label != null && !it.label.isEmpty() && !it.code.isEmpty()) name = it.code + " " + it.label;
        String when = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(it.at));
        return "上次扫：" + name + " · " + when;
    }

    // 手动兜底一排三个圆按钮：手输编号、从相册认码、开灯照亮
    private void buildTools(FrameLayout root) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
        // The three tools are separated by spacer views 34dp wide and 1px high.
        row.addView(tool("⌨️", "手动输入", v -> askCode()));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(dp(34), 1);
        row.addView(new View(this), gap);
        row.addView(tool("🖼️", "从相册", v -> pickImage()));
        LinearLayout.LayoutParams gap2 = new LinearLayout.LayoutParams(dp(34), 1);
        row.addView(new View(this), gap2);
        row.addView(tool("🔦", "开灯", v -> toggleTorch()));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1, -2);
        // The 96dp base sits above the nav bar, which is 60dp tall plus an 8dp margin; the insets
        // listener later adds the bottom inset to this base.
        p.gravity = Gravity.BOTTOM; p.bottomMargin = dp(96);
        tools = row; toolsP = p;
        root.addView(row, p);
    }

    /**
     * Builds a column with a 46dp round icon over a caption; the whole column takes the click, not
     * only the icon.
     */
    private View tool(String emoji, String label, View.OnClickListener click) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
        TextView ic = Ui.label(this, emoji, 19, 0xFFFFFFFF); ic.setGravity(Gravity.CENTER);
        ic.setBackground(Ui.round(this, 0x24FFFFFF, 23, 0, 0));   // 半透明浅圆，配深底不刺眼
        box.addView(ic, new LinearLayout.LayoutParams(dp(46), dp(46)));
        TextView t = Ui.label(this, label, 11, 0xFFFFFFFF); t.setAlpha(0.75f); t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.topMargin = dp(6);
        box.addView(t, tp);
        box.setOnClickListener(click); return box;
    }

    // 扫码页底部导航：按 Nav.slots 排列，target 为 Nav.T_SCAN 的是当前扫码页（高亮）；
    // 点其它项带 tab 回主页落对应页。
    private void buildNav(FrameLayout root) {
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL); nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setBackground(Ui.round(this, 0x1FFFFFFF, 30, 0.9f, 0x29FFFFFF));
        // Width 0 with weight 1 gives every slot an equal share of the bar.
        for (Nav.Slot it : Nav.slots(this)) {
            View v = navItem(it.label, it.emoji, it.target);
            nav.addView(v, new LinearLayout.LayoutParams(0, -1, 1));
        }
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1, dp(60));
        p.gravity = Gravity.BOTTOM; p.leftMargin = dp(8); p.rightMargin = dp(8); p.bottomMargin = dp(8);
        root.addView(nav, p);
        // 跟系统导航条：底边抬高避开 home 条，且同步把工具条和近期记录卡也抬上来
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            int inset = ins.getSystemWindowInsetBottom();
            p.bottomMargin = dp(8) + inset;
            nav.setLayoutParams(p);
            if (toolsP != null) { toolsP.bottomMargin = dp(96) + inset; tools.setLayoutParams(toolsP); }
            if (cardP != null) { cardP.bottomMargin = dp(170) + inset; card.setLayoutParams(cardP); }
            return ins;
        });
    }

    private View navItem(String label, String emoji, int target) {
        LinearLayout it = new LinearLayout(this); it.setOrientation(LinearLayout.VERTICAL); it.setGravity(Gravity.CENTER);
        // Nav.T_SCAN marks this scan page: its slot is drawn highlighted and bold and gets no click
        // listener, so tapping it does nothing.
        boolean on = target == Nav.T_SCAN;                       // 扫码页=高亮（当前）
        TextView ic = Ui.label(this, emoji, 18, on ? 0xFF35E08A : 0x8CFFFFFF); ic.setGravity(Gravity.CENTER);
        it.addView(ic);
        TextView t = Ui.label(this, label, 10, on ? 0xFF35E08A : 0x8CFFFFFF); t.setGravity(Gravity.CENTER);
        if (on) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        it.addView(t);
        // Returns RESULT_OK carrying only EXTRA_TAB, so the result holds a tab target instead of a
        // URL.
        if (!on) it.setOnClickListener(v -> { Intent out = new Intent(); out.putExtra(EXTRA_TAB, target); setResult(RESULT_OK, out); finish(); });
        return it;
    }

    // ── 绑定模式：返回键 + 顶部提示 ──
    private void buildBindChrome(FrameLayout root) {
        TextView tip = Ui.label(this, "对准电脑上的二维码", 15, 0xFFFFFFFF); tip.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -2); tp.topMargin = dp(70);
        root.addView(tip, tp);
        TextView back = Ui.label(this, "返回", 14, 0xFFFFFFFF); back.setGravity(Gravity.CENTER);
        back.setPadding(dp(14), dp(8), dp(14), dp(8));
        back.setBackground(Ui.round(this, 0x8C000000, 18, 0, 0));
        back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2); bp.topMargin = dp(36); bp.leftMargin = dp(16);
        root.addView(back, bp);
    }

    // 扫不了码时的旁路：手打物料编号（比如 M-018），绕过摄像头认物。
    private void askCode() {
        android.widget.EditText input = new android.widget.EditText(this);
        input.setHint("物料编号，比如 M-018"); input.setTextSize(15);
        input.setPadding(dp(20), dp(12), dp(20), dp(12));
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("输编号查").setView(input)
                .setNegativeButton("算了", null)
                .setPositiveButton("去查", (d, w) -> {
                    // Blank input just closes the dialog and leaves the scan page open.
                    String code = input.getText().toString().trim(); if (code.isEmpty()) return;
                    // A null or empty URL from Store.urlFor is treated as no connection: a toast
                    // is shown and the page stays open.
                    String url = Store.urlFor(this, code);
                    if (url == null || url.isEmpty()) { Toast.makeText(this, "还没连上厂里那台电脑，先去「我的 → 连接设置」", Toast.LENGTH_LONG).show(); return; }
                    deliver(url);               // 手打编号不走 accept 的校验，直接投递
                }).show();
        input.requestFocus();
    }

    // 从相册选一张照片认码，认出的结果走同一套校验，认不出提示。
    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*");
        // If no activity can handle the chooser, the failure is caught and reported with a toast
        // instead of crashing.
        try { startActivityForResult(Intent.createChooser(i, "选一张带二维码的照片"), REQ_PICK); }
        catch (Throwable e) { Toast.makeText(this, "这台手机没有相册选择器", Toast.LENGTH_SHORT).show(); }
    }

    // 用 ZXing RGBLuminanceSource 直接吃整张彩图认码。大图先降采样，防爆内存。
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, cancelled picks and results without a Uri.
        if (req != REQ_PICK || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            Uri u = data.getData();
            // The first pass only reads the image dimensions into o; no pixels are allocated.
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            try (java.io.InputStream in = getContentResolver().openInputStream(u)) { BitmapFactory.decodeStream(in, null, o); }
            // Doubles the sample size until both sides fit within 1600. Example: for 4000x3000,
            // scale 1 gives 4000 and scale 2 gives 2000, both too big; scale 4 gives 1000x750, so
            // the image is decoded at about that size.
            int scale = 1; while (o.outWidth / scale > 1600 || o.outHeight / scale > 1600) scale *= 2;  // 长边≤1600
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = scale;
            // The stream is opened a second time because the bounds pass already read the first
            // one.
            Bitmap bmp;
            try (java.io.InputStream in = getContentResolver().openInputStream(u)) { bmp = BitmapFactory.decodeStream(in, null, o2); }
            if (bmp == null) throw new IllegalStateException("读不出这张图");
            int w = bmp.getWidth(), h = bmp.getHeight(); int[] px = new int[w * h];
            // Pixels are copied into an ARGB int array for RGBLuminanceSource, so the bitmap can
            // be recycled at once.
            bmp.getPixels(px, 0, w, 0, 0, w, h); bmp.recycle();
            // ZXing throws when no code is found; that, an unreadable stream and an empty text all
            // end in the same toast below.
            Result r = galleryReader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))));
            String text = r.getText() == null ? "" : r.getText().trim();
            if (text.isEmpty()) throw new IllegalStateException("图里没有码");
            // Runs on the main thread. If accept rejects the text, it sets done to false, which
            // only lets camera frames keep decoding.
            accept(text);
        } catch (Throwable e) {
            Toast.makeText(this, "这张图里没读出二维码，换一张清楚点的", Toast.LENGTH_LONG).show();
        }
    }

    // ── 取景窗：黑罩四周 + 镂空圆角框 + 框四角亮线 + 框内一道扫描线循环动（像在认码）──
    private final class FinderView extends View {
        private final Paint dim = new Paint(), frame = new Paint(Paint.ANTI_ALIAS_FLAG),
                corner = new Paint(Paint.ANTI_ALIAS_FLAG), scan = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        /**
         * phase is the scan line's position as a fraction of the box height; running gates the
         * animation loop.
         */
        private float phase; private boolean running;            // 扫描线下移 0→1 循环
        FinderView() {
            super(ScanActivity.this);
            dim.setColor(0x85000000);
            frame.setColor(0xF2FFFFFF); frame.setStyle(Paint.Style.STROKE); frame.setStrokeWidth(dp(2));
            corner.setColor(0xFF35E08A); corner.setStyle(Paint.Style.STROKE); corner.setStrokeWidth(dp(3));
            corner.setStrokeCap(Paint.Cap.ROUND); corner.setStrokeJoin(Paint.Join.ROUND);
            scan.setStrokeWidth(dp(2));
        }
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow();
            // In bind mode the loop never starts, so phase stays 0 and only the static frame is
            // drawn.
            if (bindMode) return; running = true; post(anim); }
        /**
         * Clearing running makes the next posted run return without posting again, which ends the
         * loop.
         */
        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); running = false; }
        private final Runnable anim = new Runnable() {
            @Override public void run() {
                if (!running) return;
                // Going past 1 wraps phase back to 0, so the line jumps from the bottom to the
                // top; the loop repeats every 16ms by posting itself again.
                phase += 0.020f; if (phase > 1f) phase = 0f;            // 约 0.8s 一次扫描
                invalidate(); postDelayed(this, 16);
            }
        };
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // 扫码窗：左右各留 38dp，顶部 196dp 起，高 288dp。
            float l = dp(38), r = getWidth() - dp(38), t = dp(196), b = t + dp(288);
            box.set(l, t, r, b);
            // EVEN_ODD leaves the area covered by both the full rect and the rounded box unfilled,
            // which cuts the hole in the dim layer.
            Path hole = new Path(); hole.setFillType(Path.FillType.EVEN_ODD);
            hole.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            hole.addRoundRect(box, dp(18), dp(18), Path.Direction.CW);
            c.drawPath(hole, dim);
            c.drawRoundRect(box, dp(18), dp(18), frame);
            float arm = dp(22), o2 = dp(3);                                    // 四角亮色 L 形
            // Each corner is two lines pushed o2 outside the box so the L sits just outside the
            // frame stroke, with an arm length along each edge.
            c.drawLine(box.left - o2, box.top + arm, box.left - o2, box.top - o2, corner);
            c.drawLine(box.left - o2, box.top - o2, box.left + arm, box.top - o2, corner);
            c.drawLine(box.right + o2 - arm, box.top - o2, box.right + o2, box.top - o2, corner);
            c.drawLine(box.right + o2, box.top - o2, box.right + o2, box.top + arm, corner);
            c.drawLine(box.left - o2, box.bottom - arm, box.left - o2, box.bottom + o2, corner);
            c.drawLine(box.left - o2, box.bottom + o2, box.left + arm, box.bottom + o2, corner);
            c.drawLine(box.right + o2 - arm, box.bottom + o2, box.right + o2, box.bottom + o2, corner);
            c.drawLine(box.right + o2, box.bottom - arm, box.right + o2, box.bottom + o2, corner);
            // 扫描线：框内上下循环扫一道亮线（绑定模式只静框不扫）
            if (!bindMode) {
                // As phase goes from 0 to 1, y moves from top+pad to bottom-pad. Example: with a
                // 288dp box and a 6dp pad, phase 0.5 gives top + 6 + 276×0.5 = top + 144dp.
                float pad = dp(6), y = box.top + pad + (box.height() - 2 * pad) * phase;
                // The gradient is rebuilt every frame because y changes; it fades from transparent
                // at the edges to opaque in the middle.
                scan.setShader(new android.graphics.LinearGradient(box.left + pad, y, box.right - pad, y,
                        new int[]{0x0035E08A, 0xFF35E08A, 0x0035E08A}, new float[]{0f, 0.5f, 1f}, android.graphics.Shader.TileMode.CLAMP));
                c.drawLine(box.left + pad, y, box.right - pad, y, scan);
                // The copy keeps the scan shader but uses a wider stroke and a low alpha.
                Paint glow = new Paint(scan); glow.setStrokeWidth(dp(10)); glow.setAlpha(0x26);   // 线下软光
                c.drawLine(box.left + pad, y, box.right - pad, y, glow);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Permission is checked on every resume, so start runs again and rebinds after onPause has
        // unbound everything. Request code 7 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 7);
        } else start();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // A denial, or an empty result array, shows a toast and closes the page.
        if (code == 7) { if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) start(); else { Toast.makeText(this, R.string.permission_need, Toast.LENGTH_LONG).show(); finish(); } }
    }

    /**
     * The provider listener runs on the main executor, so provider is assigned and bind runs on
     * the main thread.
     */
    private void start() {
        // 开相机整段兜底：相机用不了就提示并退出，异常记进 CrashLog。
        try {
            ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this);
            f.addListener(() -> {
                try { provider = f.get(); } catch (Throwable t) { noCamera(t); return; }
                bind();      // 绑相机主体本身也包在 bind() 内，失败走 noCamera
            }, ContextCompat.getMainExecutor(this));
        } catch (Throwable t) { noCamera(t); }
    }

    /**
     * Any camera failure ends here: it is logged, a toast is shown, and the page finishes without
     * setting a result.
     */
    private void noCamera(Throwable t) {
        CrashLog.save(this, t);
        Toast.makeText(this, "这台手机的相机用不了，回上一页可以手输编号查", Toast.LENGTH_LONG).show();
        finish();
    }

    private void bind() {
        try {
            Preview pv = new Preview.Builder().build();
            pv.setSurfaceProvider(preview.getSurfaceProvider());
            // KEEP_ONLY_LATEST drops frames while the worker is busy, so decoding never builds up
            // a queue.
            ImageAnalysis ia = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setTargetResolution(new Size(1280, 720)).build();
            ia.setAnalyzer(worker, this::onFrame);
            // Unbinding first means a repeat start from onResume never binds the use cases twice.
            provider.unbindAll();
            // Binding to this activity's lifecycle; the returned Camera is kept so toggleTorch can
            // reach the torch.
            camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, pv, ia);
        } catch (Throwable t) { noCamera(t); }
    }

    private void onFrame(ImageProxy image) {
        // Every ImageProxy must be closed, or CameraX delivers no further frames; frames that
        // arrive after a hit are closed at once.
        if (done) { image.close(); return; }
        String text = null;
        try {
            // Plane 0 is the Y (luminance) plane of CameraX's default YUV_420_888 output. The row
            // and pixel strides are passed along because buffer rows can be wider than w.
            ImageProxy.PlaneProxy p = image.getPlanes()[0];
            int w = image.getWidth(), h = image.getHeight();
            byte[] gray = ScanDecoder.luminance(p.getBuffer(), w, h, p.getRowStride(), p.getPixelStride());
            // Only decoded when luminance returns an array; the frame's rotation is passed to the
            // decoder.
            if (gray != null) text = decoder.decode(gray, w, h, image.getImageInfo().getRotationDegrees());
        } catch (RuntimeException ignored) {
        } finally { image.close(); }
        if (text == null) return;                                      // 还没认出码，继续扫
        final String url = text.trim();
        // done is set on the worker before posting, so frames that arrive while accept runs on the
        // UI thread are skipped.
        done = true;
        runOnUiThread(() -> accept(url));                             // 扫到就停，交给 accept 校验
    }

    // 校验扫到的码（相机识别/相册认码都走这里）：必须以 http 开头，而且路径是 /s/…，否则提示并继续扫。
    // 和上次记下的电脑地址不同时先弹窗问一下，打不打开由用户自己定。
    private void accept(String url) {
        Uri u = url.startsWith("http") ? Uri.parse(url) : null;
        boolean ours = u != null && u.getHost() != null && u.getPath() != null && u.getPath().startsWith("/s/");
        // Clearing done lets camera frames be decoded again after the rejection.
        if (!ours) { done = false; Toast.makeText(this, R.string.bad_qr, Toast.LENGTH_SHORT).show(); return; }
        // An empty known address skips the prompt; otherwise it is compared with Store.origin of
        // the scanned Uri.
        String known = Store.base(this), origin = Store.origin(u);
        if (!known.isEmpty() && !known.equals(origin)) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("这个码指向别的电脑")
                    .setMessage("上次扫的是 " + known + "\n这个码是 " + origin + "\n\n如果确实换了电脑就继续，否则先问一下主管。")
                    .setNegativeButton("不打开", (d, w) -> { done = false; d.dismiss(); })
                    .setPositiveButton("继续", (d, w) -> deliver(url))
                    .setCancelable(false).show();
            return;
        }
        deliver(url);
    }

    // 把结果 URL 回传给上层并关闭扫码页。
    private void deliver(String url) {
        if (!bindMode) Store.remember(this, url);                      // 绑定扫的不算查料记录
        Intent out = new Intent(); out.putExtra(EXTRA_RESULT, url);
        setResult(RESULT_OK, out);
        finish();
    }

    /**
     * Reads the torch LiveData value; a null value counts as off, so the tap turns the torch on.
     */
    private void toggleTorch() {
        if (camera == null) return;
        boolean on = camera.getCameraInfo().getTorchState().getValue() != null
                && camera.getCameraInfo().getTorchState().getValue() == androidx.camera.core.TorchState.ON;
        camera.getCameraControl().enableTorch(!on);
    }

    /**
     * Unbinding stops the preview and analysis while paused; onResume's start binds them again.
     */
    @Override protected void onPause() { super.onPause(); if (provider != null) provider.unbindAll(); }
    /**
     * shutdownNow also interrupts a frame that is still being decoded.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (worker != null) worker.shutdownNow(); }
    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(38) = 104.5, which
     * rounds to 105.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
