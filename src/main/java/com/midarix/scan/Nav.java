/*
 * Works out the bottom navigation slots from the tabs held in Store. slots() always puts apps
 * first, then at most one middle slot chosen by middle(), then scan, then me. label, icon and
 * emoji derive the middle slot's look from its tab key. defaultTab() reuses middle() so the first
 * page shown matches the middle slot.
 */
package com.midarix.scan;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// 底部导航的槽位
final class Nav {

    private Nav() {}

    // 应用和我的固定，中间槽位由 Store.tabs 派生
    static final int T_APPS = 0;   // 应用
    static final int T_PAGE = 1;   // 中间槽：仓库/采购/销售等
    static final int T_ME   = 2;

    // 扫码入口，不对应页签
    static final int T_SCAN = 9;

    // 中间槽按此顺序取第一个已有的页签
    private static final String[] MIDDLE_ORDER = {"stock", "orders", "count"};

    static final class Slot {
        final String label;
        final int icon;       // R.drawable
        final String emoji;
        final int target;     // T_*
        final String tab;     // 中间槽用：要打开的页签
        /**
         * Null emoji and tab become "" so readers of a Slot need no null checks.
         */
        Slot(String label, int icon, String emoji, int target, String tab) {
            this.label = label; this.icon = icon; this.emoji = emoji == null ? "" : emoji;
            this.target = target; this.tab = tab != null ? tab : "";
        }
    }

    static List<Slot> slots(Context c) {
        List<Slot> out = new ArrayList<>();
        out.add(new Slot("应用", R.drawable.ic_nav_apps, "▦", T_APPS, ""));
        Slot mid = middle(c);
        // When middle() returns null the list has three slots: apps, scan and me.
        if (mid != null) out.add(mid);
        out.add(new Slot("扫码", R.drawable.ic_nav_scan, "⛶", T_SCAN, ""));
        out.add(new Slot("我的", R.drawable.ic_nav_me, "☺", T_ME, ""));
        return out;
    }

    // 中间槽：没有页签时默认仓库，否则按 MIDDLE_ORDER 取；都没有则为 null
    static Slot middle(Context c) {
        List<Store.Tab> tabs = Store.tabs(c);
        // With no tabs at all the middle slot defaults to stock. Tabs that exist but include none
        // of the MIDDLE_ORDER keys give null instead.
        if (tabs.isEmpty()) {
            return new Slot("仓库", R.drawable.ic_nav_store, "🏠", T_PAGE, "stock");
        }
        // Priority follows MIDDLE_ORDER, not the Store order; tabs [count, stock] pick stock.
        for (String key : MIDDLE_ORDER) {
            Store.Tab t = null;
            for (Store.Tab x : tabs) if (x.key.equals(key)) { t = x; break; }
            if (t != null) {
                return new Slot(label(c, key, t.title), icon(key), emoji(key), T_PAGE, key);
            }
        }
        return null;
    }

    static boolean hasMiddle(Context c) { return middle(c) != null; }

    static String defaultTab(Context c) {
        Slot mid = middle(c);
        if (mid != null) return mid.tab;
        // Without a middle slot, the first receive or ship tab is the default; failing that,
        // "stock".
        for (Store.Tab t : Store.tabs(c)) {
            if ("receive".equals(t.key) || "ship".equals(t.key)) return t.key;
        }
        return "stock";
    }

    // orders 先按用户组命名，其次用页签标题，最后用默认名
    private static String label(Context c, String key, String title) {
        // The group name wins over the tab title for orders; for example, a group containing 采购
        // labels the slot 采购.
        if ("orders".equals(key)) {
            String g = Store.userGroup(c);
            if (g.contains("采购")) return "采购";
            if (g.contains("销售")) return "销售";
        }
        // A non-empty tab title is used next; the fixed names below apply only when the title is
        // missing.
        if (title != null && !title.isEmpty()) return title;
        return "stock".equals(key) ? "仓库"
                : "count".equals(key) ? "盘点"
                : "wo".equals(key) ? "报工" : "工作台";
    }

    private static int icon(String key) {
        if ("orders".equals(key)) return R.drawable.ic_nav_orders;
        if ("count".equals(key)) return R.drawable.ic_nav_count;
        return R.drawable.ic_nav_store;
    }

    private static String emoji(String key) {
        if ("orders".equals(key)) return "📄";
        if ("count".equals(key)) return "📋";
        return "🏠";
    }
}
