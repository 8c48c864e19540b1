/*
 * Lists materials from /api/materials as cards with a thumbnail, stock and last price. In browse
 * mode, tapping a card offers to view photos or take one; a new photo is uploaded and the list
 * reloads. In issue mode, set by the "issue" intent extra, tapping asks for a quantity and posts
 * an issue request. Thumbnails are collected in imgs, and Pic.reveal runs after layout and on
 * every scroll. shotCode carries the material across the camera round trip, because
 * onActivityResult receives no material code.
 */
package com.midarix.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 物料页：每样料的库存、上回进价和第一张照片。点一样看照片或拍张照传上去；
 * issue=true（领料）时点一样填要领多少，发给仓库等确认。
 */
public class MaterialActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult to recognise the camera result.
     */
    private static final int REQ_SHOT = 7;

    private boolean issue;
    private LinearLayout col;
    private final List<Pic.Img> imgs = new ArrayList<>();
    private String shotCode = "";  // 正在拍照的料

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        issue = getIntent().getBooleanExtra("issue", false);
        col = Ui.page(this, issue ? "领料" : "查库存");
        // 缩略图只拉看得见的：滚动时再看一遍
        col.getViewTreeObserver().addOnScrollChangedListener(() -> Pic.reveal(imgs));
        load();
    }

    private void load() {
        String base = Store.base(this), tk = Store.token(this);
        if (base.isEmpty()) { Ui.say(col, "还没连上厂里那台电脑。去「我的 → 当前服务器」绑一下。"); return; }
        Net.getAsync(base + "/api/materials", tk, 10000, r -> {
            if (r.code == 401) { LoginActivity.expired(this); return; }
            if (!r.ok()) { Ui.say(col, StoreView.why(r)); return; }
            try {
                JSONArray items = new JSONObject(r.body).optJSONArray("items");
                if (items == null || items.length() == 0) { Ui.say(col, "还没建料。去电脑上「物料」页建。"); return; }
                // Removing views also drops any earlier hint; imgs is cleared with them so reveal
                // only sees the current cards.
                col.removeAllViews(); imgs.clear();
                col.addView(Ui.label(this, issue ? "点一样，填要领多少。仓库在电脑上确认了才出库。"
                        : "点一样看照片，或者拍张照传上去。", 12, Ui.c(this, R.color.ink3)));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject m = items.optJSONObject(i);
                    if (m != null) row(m, base, tk);
                }
                // Posted so it runs after the new cards are laid out.
                col.post(() -> Pic.reveal(imgs));
            } catch (Exception e) { Ui.say(col, "读到的不是我们能看懂的数据"); }
        });
    }

    /** 一张卡：缩略图、名字和规格、右边库存和上回价。 */
    private void row(JSONObject m, String base, String tk) {
        LinearLayout card = Ui.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        JSONArray ph = m.optJSONArray("photos");
        List<String> photos = new ArrayList<>();
        // A missing photos array gives an empty list, so an empty path is bound and "看照片" shows a
        // toast instead.
        for (int i = 0; ph != null && i < ph.length(); i++) photos.add(ph.optString(i));
        Pic.Img img = Pic.box(this, 48);
        int sz = Ui.dp(this, 48);
        // Only the first photo is used, as a 48 dp square thumbnail.
        Pic.bind(img, base, tk, photos.isEmpty() ? "" : photos.get(0), sz, sz);
        imgs.add(img);
        card.addView(img);
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setPadding(Ui.dp(this, 10), 0, 0, 0);
        String name = m.optString("name", ""), code = m.optString("code", ""), unit = m.optString("unit", "");
        left.addView(Ui.strong(this, name, 14.5f, Ui.c(this, R.color.ink)));
        left.addView(Ui.label(this, m.optString("spec", "") + " · " + code, 11.5f, Ui.c(this, R.color.ink3)));
        card.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);
        double qty = m.optDouble("qty", 0);
        right.addView(Ui.strong(this, "余 " + StoreView.trim(qty) + unit, 14, Ui.c(this, R.color.ink)));
        // 没有看钱权限的账号，服务器不给 last_price
        if (m.has("last_price"))
            right.addView(Ui.label(this, "上回 " + Fmt.yuan(m.optDouble("last_price", 0)), 11.5f, Ui.c(this, R.color.ink3)));
        card.addView(right);
        card.setOnClickListener(v -> {
            if (issue) { askIssue(code, name, qty, unit); return; }
            Sheet.choose(this, name, null, new String[]{"看照片", "拍张照上架"}, k -> {
                // Index 1 is "拍张照上架"; any other choice opens the viewer at the first photo.
                if (k == 1) shoot(code);
                else if (photos.isEmpty()) Toast.makeText(this, "这样料还没照片，拍一张传上去吧", Toast.LENGTH_SHORT).show();
                else PicViewer.show(this, base, tk, photos, 0);
            });
        });
        col.addView(card, Ui.top(this, -1, -2, 8));
    }

    /** 领料：问要领多少，留空就不发。 */
    private void askIssue(String code, String name, double qty, String unit) {
        Sheet.number(this, "领 " + name, "现在账上 " + StoreView.trim(qty) + unit + "。", "", "要领多少填多少；不领就留空", v -> {
            // Blank input gives null and nothing is sent.
            if (v == null) return;
            Map<String, Object> o = new LinkedHashMap<>();
            // Posts {"code":...,"qty":...}; the message tells the user stock only leaves after the
            // warehouse confirms.
            o.put("code", code); o.put("qty", v);
            Net.postAsync(Store.base(this) + "/api/issues", Store.token(this), new JSONObject(o).toString(), 10000, r -> {
                if (r.code == 401) { LoginActivity.expired(this); return; }
                if (!r.ok()) { Sheet.tell(this, "没发出去", StoreView.why(r)); return; }
                Sheet.tell(this, "领料单发出去了", "领 " + StoreView.trim(v) + unit + name + "。等仓库在电脑上确认了才出库。");
            });
        });
    }

    /** 调相机拍到 cacheDir/shot.jpg（FileProvider 给相机写）。 */
    private void shoot(String code) {
        shotCode = code;
        // The authority must match the FileProvider declared for the app or getUriForFile throws;
        // the same cache file is overwritten by each shot.
        Uri out = FileProvider.getUriForFile(this, "com.midarix.scan.files", new File(getCacheDir(), "shot.jpg"));
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, out);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(i, REQ_SHOT);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled captures end here without an upload.
        if (requestCode != REQ_SHOT || resultCode != RESULT_OK) return;
        byte[] jpg;
        try (InputStream in = new FileInputStream(new File(getCacheDir(), "shot.jpg"));
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // The whole JPEG is read into memory because the upload overload takes a byte array.
            byte[] buf = new byte[8192];
            int k;
            while ((k = in.read(buf)) > 0) bos.write(buf, 0, k);
            jpg = bos.toByteArray();
        } catch (Exception e) { Toast.makeText(this, "没拿到照片，再拍一次", Toast.LENGTH_SHORT).show(); return; }
        Sheet.Progress p = Sheet.progress(this, "上传照片", "正在传到电脑上，稍等。");
        // The code is URL-encoded as a path segment; the 30 s timeout leaves room for the image
        // body.
        Net.postAsync(Store.base(this) + "/api/materials/" + Uri.encode(shotCode) + "/photos", Store.token(this),
                "image/jpeg", jpg, 30000, r -> {
                    p.close();
                    if (r.code == 401) { LoginActivity.expired(this); return; }
                    if (!r.ok()) { Sheet.tell(this, "照片没传上去", StoreView.why(r)); return; }
                    Toast.makeText(this, "照片传上去了", Toast.LENGTH_SHORT).show();
                    // Reloading shows the new photo and thumbnail.
                    load();
                });
    }

}
