/*
 * Small formatting helpers for versions, money, phone numbers and elapsed time; all are static,
 * and only ago reads the clock.
 */
package com.midarix.scan;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 版本号、金额、手机号、时间的显示小工具。 */
final class Fmt {
    private Fmt() {}

    /** 按数字比版本：>0 表示 a 更新。"1.10" 比 "1.9" 新，前面的 v 不算，缺的段当 0。 */
    static int cmp(String a, String b) {
        String[] x = parts(a), y = parts(b);
        // Runs to the longer list; num pads the shorter with 0, so "1.2" and "1.2.0" compare
        // equal, and "v1.10" beats "1.9" because 10 > 9.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static String[] parts(String v) {
        String s = v == null ? "" : v.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        return s.split("\\.");
    }

    /** 第 i 段开头的数字，没有就是 0（"0-beta" 取 0）。 */
    private static int num(String[] p, int i) {
        if (i >= p.length) return 0;
        // Cuts everything from the first non-digit on: "3rc1" gives "3", "rc1" gives "" and
        // therefore 0.
        String d = p[i].replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    /** 金额：15600 → "¥15,600"，0.35 → "¥0.35"（最多两位小数，末尾的 0 不写）。 */
    static String yuan(double v) {
        // US symbols fix the separators as comma and dot whatever the device locale.
        return new DecimalFormat("¥#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    /** 手机号藏中间：13812345678 → 138****5678；太短的原样给。 */
    static String mask(String phone) {
        String s = phone == null ? "" : phone.trim();
        if (s.length() < 7) return s;
        return s.substring(0, 3) + "****" + s.substring(s.length() - 4);
    }

    /** 多久以前：刚刚 / N 分钟前 / N 小时前 / N 天前，一个月以上写日期；0 = 从没登录过。 */
    static String ago(long millis) {
        if (millis <= 0) return "还没登录过";
        // Whole minutes, truncated: 90 minutes gives "1 小时前"; a time in the future gives a
        // negative count and so "刚刚".
        long min = (System.currentTimeMillis() - millis) / 60000;
        if (min < 1) return "刚刚";
        if (min < 60) return min + " 分钟前";
        if (min < 24 * 60) return (min / 60) + " 小时前";
        if (min < 30 * 24 * 60) return (min / (24 * 60)) + " 天前";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
    }
}
