/*
 * Saves a short crash report to a file in app storage and also writes it to Logcat. The report
 * holds the local time, the exception class and message, and at most eight stack frames. brief
 * reads back the first three lines of that file.
 */
package com.midarix.scan;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 崩溃记在本机文件里（时间、类型、说明、最上面几层调用），帮助页和崩溃页拿来给人看。 */
final class CrashLog {
    private CrashLog() {}

    /**
     * Only one report is kept: save opens this file without append, so each crash overwrites the
     * last.
     */
    private static final String FILE = "last_crash.txt";

    static void save(Context ctx, Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())).append('\n');
        sb.append(t.getClass().getName()).append(": ").append(t.getMessage()).append('\n');
        StackTraceElement[] st = t.getStackTrace();
        // At most eight frames; a shorter trace is written whole.
        for (int i = 0; i < Math.min(8, st.length); i++) sb.append("  at ").append(st[i]).append('\n');
        log(sb.toString());
        // A write failure is sent to Logcat and swallowed here.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), FILE))) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { log("崩溃日志没写进去：" + e); }
    }

    /** 摘要 = 文件前三行（时间、类型和说明、最上面一层）；没记过就是 ""。 */
    static String brief(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE);
        if (!f.exists()) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            // Lines are joined with newlines, stopping early if the file has fewer than three.
            for (int i = 0; i < 3 && (line = in.readLine()) != null; i++) sb.append(i > 0 ? "\n" : "").append(line);
        } catch (Exception e) { return ""; }
        return sb.toString().trim();
    }

    static void log(String text) { Log.w("midarix.scan", text); }
}
