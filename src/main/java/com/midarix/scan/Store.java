package com.midarix.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * 本机记录：最近访问、服务器根地址与通行钥、身份画像，存于 SharedPreferences。
 */
final class Store {
    private static final String PREFS = "scan";
    private static final String K_RECENT = "recent";
    private static final String K_KEY = "key";
    private static final String K_BASE = "base";
    private Store() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 一条最近记录：code 编码，label 本机命名。 */
    static final class Item {
        final String code;
        final String url;
        final String label; // 本机备注，空=未命名
        final long at;
        Item(String code, String url, String label, long at) {
            this.code = code; this.url = url; this.label = label; this.at = at;
        }
    }

    /** 记一条访问（去重至顶，最多 8 条；沿用同码既有备注）；顺带记服务器根地址与通行钥。 */
    static void remember(Context c, String url) {
        Uri u = Uri.parse(url);
        String code = lastSegment(u);
        if (code.isEmpty()) return;
        String label = "";
        List<Item> items = recent(c);
        for (Item it : items) if (it.code.equals(code)) { label = it.label; break; }
        items.removeIf(it -> it.code.equals(code));
        items.add(0, new Item(code, url, label, System.currentTimeMillis()));
        while (items.size() > 8) items.remove(items.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (Item it : items) {
            sb.append(it.code).append('\u0002').append(it.url)
              .append('\u0002').append(it.label).append('\u0002').append(it.at).append('\u0003');
        }
        prefs(c).edit().putString(K_RECENT, sb.toString())
                .putString(K_BASE, origin(u))
                .putString(K_KEY, u.getQueryParameter("k") == null ? "" : u.getQueryParameter("k"))
                .apply();
    }

    /** 本机备注：原地改名不移位；空串则不改。 */
    static void setLabel(Context c, String code, String label) {
        if (label == null) return;
        String s = label.trim();
        if (s.isEmpty()) return;
        List<Item> items = recent(c);
        boolean hit = false;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it.code.equals(code)) {
                items.set(i, new Item(it.code, it.url, s, it.at));
                hit = true;
            }
        }
        if (!hit) return;
        StringBuilder sb = new StringBuilder();
        for (Item it : items) {
            sb.append(it.code).append('\u0002').append(it.url)
              .append('\u0002').append(it.label).append('\u0002').append(it.at).append('\u0003');
        }
        prefs(c).edit().putString(K_RECENT, sb.toString()).apply();
    }

    static List<Item> recent(Context c) {
        List<Item> out = new ArrayList<>();
        String s = prefs(c).getString(K_RECENT, "");
        if (s == null || s.isEmpty()) return out;
        for (String rec : s.split("\u0003")) {
            if (rec.isEmpty()) continue;
            String[] f = rec.split("\u0002", -1);
            if (f.length >= 4) {
                long at = 0L;
                try { at = Long.parseLong(f[3]); } catch (NumberFormatException e) { /* 时间戳坏则记 0 */ }
                out.add(new Item(f[0], f[1], f[2], at));
            }
        }
        return out;
    }

    /** 服务器根地址（扫码时记下）；空=还没扫过码。 */
    static String base(Context c) {
        String v = prefs(c).getString(K_BASE, "");
        return v == null ? "" : v;
    }

    /** 手动设服务器根地址。 */
    static void setServer(Context c, String origin) {
        prefs(c).edit().putString(K_BASE, origin == null ? "" : origin.trim()).apply();
    }

    /** 通行钥（扫码时从 k 参数记下）；空=无。 */
    static String key(Context c) {
        String v = prefs(c).getString(K_KEY, "");
        return v == null ? "" : v;
    }

    /** 拼接待码地址；根地址未知→空串。 */
    static String urlFor(Context c, String code) {
        String b = base(c);
        if (b.isEmpty()) return "";
        String k = key(c);
        return b + "/s/" + Uri.encode(code.trim()) + (k.isEmpty() ? "" : "?k=" + Uri.encode(k));
    }

    /** 路径最后一段，无则空串。 */
    static String lastSegment(Uri u) {
        List<String> seg = u.getPathSegments();
        return seg.isEmpty() ? "" : seg.get(seg.size() - 1);
    }

    /** scheme://host[:port]。 */
    static String origin(Uri u) {
        String scheme = u.getScheme();
        if (scheme == null || u.getHost() == null) return "";
        int port = u.getPort();
        return u.getScheme() + "://" + u.getHost() + (port > 0 ? ":" + port : "");
    }

    // ── 身份 ──
    private static final String K_NAME = "user_name";
    private static final String K_LOGIN = "user_login";
    private static final String K_AT = "user_at";
    private static final String K_TOKEN = "token";

    static String userName(Context c) {
        String v = prefs(c).getString(K_NAME, ""); return v == null ? "" : v;
    }

    static String userLogin(Context c) {
        String v = prefs(c).getString(K_LOGIN, ""); return v == null ? "" : v;
    }

    static long lastLogin(Context c) {
        return prefs(c).getLong(K_AT, 0L);
    }

    /** 只记姓名与登录名，其余画像清空（caps 不动）。 */
    static void setUser(Context c, String name, String login) {
        setProfile(c, name, login, "", "", "", null, false);
    }

    // ── 角色：组别/职务/租户/可做清单/界面清单 ──
    private static final String K_ROLE = "user_role";
    private static final String K_GROUP = "user_group";
    private static final String K_TENANT = "user_tenant";
    private static final String K_CAPS = "user_caps";
    private static final String K_TABS = "user_tabs";
    private static final String K_CAPS_KNOWN = "user_caps_known";

    /** 一个顶级界面：key、标题、入口。 */
    static final class Tab {
        final String key, title, entry;
        Tab(String k, String t, String e) { key = k == null ? "" : k; title = t == null ? "" : t; entry = e == null ? "" : e; }
    }

    /** 组别。 */
    static String userGroup(Context c) { String v = prefs(c).getString(K_GROUP, ""); return v == null ? "" : v; }

    /** 岗位名。 */
    static String userRole(Context c) { String v = prefs(c).getString(K_ROLE, ""); return v == null ? "" : v; }

    /** 租户名。 */
    static String tenantName(Context c) { String v = prefs(c).getString(K_TENANT, ""); return v == null ? "" : v; }

    /** 可做清单：capability code 列表。 */
    static List<String> caps(Context c) {
        List<String> out = new ArrayList<>();
        String s = prefs(c).getString(K_CAPS, "");
        if (s == null || s.isEmpty()) return out;
        for (String x : s.split("\u0002")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }

    /** caps 数据是否可信；未知=false。 */
    static boolean capsKnown(Context c) {
        return prefs(c).getBoolean(K_CAPS_KNOWN, false);
    }

    /** 一次落盘身份画像；user_at 仅在登录名变化时更新；caps 为 null 时不动 caps。 */
    static void setProfile(Context c, String name, String login, String role, String group,
                           String tenant, List<String> caps, boolean capsKnown) {
        String who = login == null ? "" : login.trim();
        String old = prefs(c).getString(K_LOGIN, "");
        SharedPreferences.Editor e = prefs(c).edit()
                .putString(K_NAME, name == null ? "" : name.trim())
                .putString(K_LOGIN, who)
                .putString(K_ROLE, role == null ? "" : role.trim())
                .putString(K_GROUP, group == null ? "" : group.trim())
                .putString(K_TENANT, tenant == null ? "" : tenant.trim());
        if (!who.equals(old == null ? "" : old)) e.putLong(K_AT, System.currentTimeMillis());
        if (caps != null) {
            StringBuilder sb = new StringBuilder();
            for (String x : caps) if (x != null && !x.trim().isEmpty()) sb.append(x.trim()).append('\u0002');
            e.putString(K_CAPS, sb.toString()).putBoolean(K_CAPS_KNOWN, capsKnown);
        }
        e.apply();
    }

    /** 可做清单是否含此码。 */
    static boolean hasCap(Context c, String code) {
        return caps(c).contains(code);
    }

    /** caps 不可信时恒真；可信时看是否含此码。 */
    static boolean may(Context c, String code) {
        return !capsKnown(c) || hasCap(c, code);
    }

    /** 任一码命中即真。 */
    static boolean hasAnyCap(Context c, String... codes) {
        List<String> mine = caps(c);
        for (String x : codes) if (mine.contains(x)) return true;
        return false;
    }

    /** 界面清单；空=未存。 */
    static List<Tab> tabs(Context c) {
        List<Tab> out = new ArrayList<>();
        String s = prefs(c).getString(K_TABS, "");
        if (s == null || s.isEmpty()) return out;
        for (String rec : s.split("\u0003")) {
            if (rec.isEmpty()) continue;
            String[] f = rec.split("\u0002", -1);
            if (f.length >= 3) out.add(new Tab(f[0], f[1], f[2]));
        }
        return out;
    }

    static void setTabs(Context c, List<Tab> list) {
        if (list == null) return;
        StringBuilder sb = new StringBuilder();
        for (Tab t : list) sb.append(t.key).append('\u0002').append(t.title)
                .append('\u0002').append(t.entry).append('\u0003');
        prefs(c).edit().putString(K_TABS, sb.toString()).apply();
    }

    /** 有会话令牌即视为已登录。 */
    static boolean loggedIn(Context c) {
        return !token(c).isEmpty();
    }

    static String token(Context c) {
        String v = prefs(c).getString(K_TOKEN, ""); return v == null ? "" : v;
    }
    /** 设令牌；null 存为空串。 */
    static void setToken(Context c, String t) {
        prefs(c).edit().putString(K_TOKEN, t == null ? "" : t.trim()).apply();
    }
    static void clearToken(Context c) {
        prefs(c).edit().remove(K_TOKEN).apply();
    }
    static void clearUser(Context c) {
        prefs(c).edit().remove(K_NAME).remove(K_LOGIN).remove(K_AT).remove(K_TOKEN)
                .remove(K_ROLE).remove(K_GROUP).remove(K_TENANT).remove(K_CAPS).remove(K_CAPS_KNOWN)
                .remove(K_TABS)
                .apply();
    }
}
