/*
 * Loads images into image views through two cache levels: an in-memory LruCache sized in
 * kilobytes, and files under the app cache directory capped at DISK_MAX bytes. bind or loadBig
 * gives a view a key built from base, path and target size. load or reveal then calls request,
 * which shows a memory hit at once or passes the work to a three-thread pool. The pool reads the
 * disk file, or downloads and stores it, then decodes a down-sampled bitmap. The result goes into
 * memory and is posted to the view only if the view still carries the requested key, and the asked
 * flag limits each binding to one request.
 */
package com.midarix.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 轻量图片加载：LruCache（内存）+ 磁盘缓存（cacheDir/pic，上限 DISK_MAX，LRU 淘汰）
 * + 3 线程池异步拉取（带 Bearer）。按目标显示尺寸 inSampleSize 解码省内存。
 * 防错位：解码结果回主线程时校验 view 当前绑定 key。
 */
final class Pic {
    private Pic() {}

    /** 网络列表缩略图，带懒加载元数据 */
    static final class Img extends ImageView {
        /**
         * Identity of the current binding; it names the memory and disk cache entries and is
         * compared on the main thread before a result is shown.
         */
        String key = "";
        String base = "";
        String token = "";
        String path = "";
        int wPx;
        int hPx;
        /**
         * Set once a request has been issued for this binding, or when there is nothing to load,
         * so load and reveal skip the view afterwards.
         */
        boolean asked;

        Img(Context c) {
            super(c);
            setScaleType(ScaleType.CENTER_CROP);
            setBackground(Ui.round(c, 0xFFEDF0F4, 10, 0, 0));
            setClipToOutline(true);
        }
    }

    // --- 单例缓存 / 线程池 ---
    private static LruCache<String, Bitmap> mem;
    private static ExecutorService pool;
    private static final int THREADS = 3;
    private static final long DISK_MAX = 20L * 1024 * 1024;

    /**
     * Creates a square thumbnail whose side is sizeDp converted to pixels; the layout params are
     * LinearLayout ones, so it is meant for a LinearLayout parent.
     */
    static Img box(Context c, int sizeDp) {
        Img v = new Img(c);
        int px = Ui.dp(c, sizeDp);
        v.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        return v;
    }

    static void bind(Img v, String base, String token, String path, int wPx, int hPx) {
        v.base = base == null ? "" : base;
        v.token = token == null ? "" : token;
        v.path = path == null ? "" : path;
        v.wPx = wPx;
        v.hPx = hPx;
        v.key = v.base + "|" + v.path + "|" + wPx + "x" + hPx;
        v.asked = false;
        // A null or empty path marks the view as already asked, so neither load nor reveal issues
        // a request for it.
        if (path == null || path.isEmpty()) v.asked = true;
    }

    /** 绑定后立即拉取（懒加载时通常由 reveal 触发） */
    static void load(Img v) {
        if (v.asked) return;
        v.asked = true;
        request(v, v.key, v.base, v.token, v.path, v.wPx, v.hPx);
    }

    /**
     * 懒加载：仅当视图至少有一部分可见时才请求，屏外不解码，省内存。
     */
    static void reveal(Collection<Img> views) {
        for (Img v : views) {
            // reveal can be called again and again, for example on each scroll, and only views
            // that are newly visible and still unrequested start work.
            if (v.asked || v.path.isEmpty()) continue;
            Rect r = new Rect();
            // getLocalVisibleRect returns false when no part of the view is on screen, so
            // off-screen views wait for a later pass.
            if (!v.getLocalVisibleRect(r)) continue;
            v.asked = true;
            request(v, v.key, v.base, v.token, v.path, v.wPx, v.hPx);
        }
    }

    /** 放大详情用：立即按链接加载并显示到传入 Img（不走列表懒加载） */
    static void loadBig(Img v, String base, String token, String path, int wPx, int hPx) {
        // Unlike bind, the values are taken as given with no null replacement, and asked is reset
        // so load always issues a request, even for a view loaded before.
        v.base = base;
        v.token = token;
        v.path = path;
        v.wPx = wPx;
        v.hPx = hPx;
        v.key = base + "|" + path + "|" + wPx + "x" + hPx;
        v.asked = false;
        load(v);
    }

    // ===== 内部实现 =====
    private static void request(final Img v, final String key, final String base,
            final String token, final String path, final int wPx, final int hPx) {
        // The memory lookup runs on the caller's thread, and a recycled bitmap counts as a miss.
        Bitmap hit = cache().get(key);
        if (hit != null && !hit.isRecycled()) {
            v.setImageBitmap(hit);
            return;
        }
        // 内存未命中 → 后台：先查磁盘，否则联网取字节并落盘，最终统一解码
        final Context app = v.getContext().getApplicationContext();
        pool().execute(() -> {
            File f = diskFile(app, key);
            byte[] data = readFile(f);
            // An absent or zero-length file falls back to the network, and only successful
            // downloads are written to disk.
            if (data == null) {
                data = fetch(base, path, token);
                if (data != null) writeFile(f, data);
            }
            Bitmap bm = null;
            if (data != null) bm = decode(data, wPx, hPx);
            // On failure the view is left unchanged and asked stays true, so nothing is retried
            // until bind or loadBig resets it.
            if (bm == null) return;
            cache().put(key, bm);
            final Bitmap got = bm;
            // If the view was re-bound in the meantime its key differs, and the bitmap is only
            // kept in the cache.
            v.post(() -> { if (key.equals(v.key) && !got.isRecycled()) v.setImageBitmap(got); });
        });
    }

    /** 拉取图片原始字节（UA=ruqi-app），非 200 或异常返回 null */
    private static byte[] fetch(String base, String path, String token) {
        HttpURLConnection conn = null;
        try {
            if (base.isEmpty() || path.isEmpty()) return null;
            String full = path.startsWith("http") ? path : base + path;
            URL url = new URL(full);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "image/*");
            // The token is attached only when the final URL has the same origin as base, so
            // absolute paths to other hosts are fetched without it.
            if (!token.isEmpty() && sameOrigin(url, base)) conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("User-Agent", "ruqi-app");
            if (conn.getResponseCode() != 200) return null;

            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                return bos.toByteArray();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 仅对与 base 同协议、同主机、同端口的地址携带 Token */
    private static boolean sameOrigin(URL url, String base) {
        try {
            URL b = new URL(base);
            int p1 = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            int p2 = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
            return url.getProtocol().equalsIgnoreCase(b.getProtocol())
                    && url.getHost().equalsIgnoreCase(b.getHost())
                    && p1 == p2;
        } catch (Exception e) {
            // A malformed base counts as a different origin, so no token is sent.
            return false;
        }
    }

    /**
     * Decodes in up to three steps: a bounds-only pass for the size, a down-sampled decode, then
     * an optional exact rescale. Returns null for undecodable data or when memory runs out.
     */
    private static Bitmap decode(byte[] data, int wPx, int hPx) {
        // 先取尺寸，算 inSampleSize（2 的幂）
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
        // The larger requested side is the target. Its floor of 1 keeps the loop below finite for
        // zero sizes, which then sample down as far as the image allows.
        int target = Math.max(1, Math.max(wPx, hPx));
        int sample = 1;
        // 取最大的 2 次幂，让解出来的图不小于目标，之后精确缩放一次即可
        while (Math.max(opt.outWidth, opt.outHeight) / (sample * 2) >= target) sample *= 2;
        opt.inSampleSize = sample;
        opt.inJustDecodeBounds = false;
        try {
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            if (bm == null) return null;
            // 长边超过目标两倍时精确缩放到目标像素
            int longEdge = Math.max(bm.getWidth(), bm.getHeight());
            // Example: a 1200x900 bitmap with target 500 is scaled by 500/1200 to 500x375.
            if (longEdge > target * 2) {
                float s = (float) target / longEdge;
                int nw = Math.max(1, Math.round(bm.getWidth() * s));
                int nh = Math.max(1, Math.round(bm.getHeight() * s));
                Bitmap scaled = Bitmap.createScaledBitmap(bm, nw, nh, true);
                // createScaledBitmap can return its input, so the source is recycled only when a
                // new bitmap was made.
                if (scaled != bm) bm.recycle();
                bm = scaled;
            }
            return bm;
        } catch (OutOfMemoryError oom) {
            return null;
        }
    }

    /**
     * Synchronized because both the main thread and pool threads call it. Capacity and sizeOf are
     * both in KB: a 256 MB heap gives 262144/8 = 32768 KB, with a floor of 8192 KB.
     */
    private static synchronized LruCache<String, Bitmap> cache() {
        if (mem == null) {
            int max = (int) (Runtime.getRuntime().maxMemory() / 1024);
            int size = Math.max(8 * 1024, max / 8);   // 约当前最大内存的 1/8，KB 单位
            mem = new LruCache<String, Bitmap>(size) {
                @Override protected int sizeOf(String k, Bitmap v) {
                    return v.getByteCount() / 1024;
                }
            };
        }
        return mem;
    }

    private static synchronized ExecutorService pool() {
        if (pool == null) pool = Executors.newFixedThreadPool(THREADS);
        return pool;
    }

    // --- 磁盘缓存 ---
    private static File diskFile(Context c, String key) {
        File dir = new File(c.getCacheDir(), "pic");
        if (!dir.exists()) dir.mkdirs();
        // The file name is the MD5 hex of the full key, so each combination of base, path and size
        // has its own file.
        return new File(dir, md5(key) + ".img");
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the hex string hash is used as the name instead.
            return Integer.toHexString(s.hashCode());
        }
    }

    private static byte[] readFile(File f) {
        // A zero-length file counts as a miss, so the image is fetched again.
        if (f == null || !f.exists() || f.length() == 0) return null;
        try (InputStream in = new FileInputStream(f);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeFile(File f, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (Exception e) { f.delete(); }  // a part-written file would be read as the image
        // Trimming runs after every write, including one that failed.
        trimDisk(f.getParentFile());
    }

    /** 超过 DISK_MAX 时按修改时间 LRU 淘汰最旧文件 */
    private static void trimDisk(File dir) {
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        if (total <= DISK_MAX) return;
        // Oldest modification times are deleted first until the total is within DISK_MAX; a file
        // that cannot be deleted is skipped and its size still counts.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : files) {
            if (total <= DISK_MAX) break;
            long len = f.length();
            if (f.delete()) total -= len;
        }
    }
}
