/*
 * Self-update for the app. look fetches /api/app/latest from the official_hub string, compares its
 * version with the installed versionName using Fmt.cmp, and offers a download only when the remote
 * one is newer; the say flag decides whether failures and "already latest" are reported. download
 * streams the package into cache/update.apk on a new thread and posts progress and the outcome to
 * the main looper. install hands the finished file to the system installer through FileProvider.
 */
package com.midarix.scan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 手机端自己的升级：问官方站最新版，比自己新就问要不要更新；下载安装包到缓存目录，交给系统安装。
 */
final class Update {
    /**
     * Only static entry points; no instances.
     */
    private Update() {}

    /** 启动时查：有新版才问，其余（连不上也算）一声不吭。 */
    static void check(Activity a) { look(a, false); }

    /** 「检查更新」点的：已是最新、连不上，也说一声。 */
    static void checkNow(Activity a) { look(a, true); }

    private static void look(Activity a, boolean say) {
        String hub = a.getString(R.string.official_hub);
        Net.getAsync(hub + "/api/app/latest", 6000, r -> {
            // All three start empty so any parse failure falls into the empty-version branch
            // below.
            String ver = "", url = "", mine = "";
            try {
                JSONObject o = new JSONObject(r.body);
                ver = o.optString("version", "");
                url = o.optString("url", "");
                mine = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
            } catch (Exception ignore) {}
            // A failed request or a reply without a version is silent on the startup check and
            // reported only when say is true.
            if (!r.ok() || ver.isEmpty()) {
                if (say) Sheet.tell(a, "检查更新", "连不上更新的地方，看看手机有没有网，过会儿再试。");
                return;
            }
            // url is reassigned inside the try, so the lambda needs this effectively final copy.
            String link = url;
            // Fmt.cmp compares numerically, so "1.10" beats "1.9" and "2.3.1" beats "2.3"; an
            // equal version returns 0 and offers nothing.
            if (Fmt.cmp(ver, mine) > 0)
                Sheet.ask(a, "有新版本 " + ver, "现在用的是 " + mine + "。更新要下一个安装包，最好连着 WiFi。",
                        "以后再说", "现在更新", () -> download(a, link));
            else if (say) Sheet.tell(a, "检查更新", "已经是最新版 " + mine);
        });
    }

    /** 后台线程下载到 cache/update.apk，进度回主线程显示；下完交给系统安装器。 */
    private static void download(Activity a, String url) {
        Sheet.Progress p = Sheet.progress(a, "下载新版", "正在下载安装包，别关这个软件…");
        // A fixed name, so each download overwrites the previous package.
        File f = new File(a.getCacheDir(), "update.apk");
        // Progress updates and the final dialogs are posted here because the download runs on its
        // own thread.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(20000);
                // Any status other than 200 leaves ok false and ends in the failure dialog.
                if (c.getResponseCode() == 200) {
                    // Stays -1 when the server sends no length, which makes every pct -1 below.
                    long len = c.getContentLengthLong();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                        byte[] buf = new byte[16384];
                        long got = 0;
                        int n, last = -1;
                        // read returns -1 at end of stream, which stops the loop.
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            got += n;
                            // Unknown length keeps the bar indeterminate (-1); post only when the
                            // percent moves.
                            int pct = len > 0 ? (int) (got * 100 / len) : -1;
                            // Posts only when the value changes; e.g. len 2,000,000 and 16384-byte
                            // reads post about 101 times rather than per chunk, and each post
                            // captures its own pct.
                            if (pct != last) { last = pct; main.post(() -> p.set(pct, null)); }
                        }
                    }
                    // Set only after try-with-resources has closed both streams, so the file is
                    // complete when install runs.
                    ok = true;
                }
            } catch (Exception ignore) {
            } finally {
                if (c != null) c.disconnect();
            }
            // ok is reassigned above, so the posted lambda needs this final copy.
            boolean done = ok;
            main.post(() -> {
                // The progress sheet closes before either installing or reporting failure.
                p.close();
                if (done) install(a, f);
                else Sheet.tell(a, "没下载下来", "安装包没下完，可能是网断了。换个网再点一次「检查更新」。");
            });
        }).start();
    }

    private static void install(Activity a, File f) {
        try {
            // The authority string must match the FileProvider this app declares, otherwise
            // getUriForFile throws and the catch below shows its message.
            Uri u = FileProvider.getUriForFile(a, "com.midarix.scan.files", f);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(u, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK lets it start as
            // its own task.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
        } catch (Exception e) {
            // Any failure to open the installer, including a missing handler, ends here with the
            // file left in the cache.
            Sheet.tell(a, "装不上", "安装包下好了，但这台手机没打开安装界面。去设置里允许本软件安装应用，再试一次。");
        }
    }
}
