/*
 * Refreshes the signed-in user's profile from /api/auth/me and writes it to Store. The optional Cb
 * gets 0 when base or token is missing, 401 after the stored token is cleared, and otherwise the
 * response code. On success it reads name, login, role, permission group, tenant and caps, falling
 * back between the user object and the top level. When mobile_tabs is present, it replaces the
 * stored tabs.
 */
package com.midarix.scan;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录后个人资料/权限同步。
 * 调用 /api/auth/me 刷新姓名/角色/权限/动态页；401 登录失效并清 Token。
 */
final class Profile {
    interface Cb { void on(int code); }

    private Profile() {}

    static void sync(Context c, String base, String token) { sync(c, base, token, null); }

    static void sync(final Context c, final String base, final String token, final Cb cb) {
        if (base == null || base.isEmpty() || token == null || token.isEmpty()) {
            if (cb != null) cb.on(0);
            return;
        }
        Net.getAsync(base + "/api/auth/me", token, 8000, resp -> {
            if (resp.code == 401) {
                Store.clearToken(c);
                if (cb != null) cb.on(401);
                return;
            }
            if (resp.ok()) {
                try {
                    JSONObject j = new JSONObject(resp.body);
                    JSONObject u = j.optJSONObject("user");
                    // 先取账号 login，缺省时用本地已保存的
                    String login = u == null ? "" : u.optString("login", "");
                    // A missing or empty login keeps the locally stored one, so a partial response
                    // does not blank it.
                    if (login.isEmpty()) login = Store.userLogin(c);
                    String name = "";
                    // display_name is preferred, then name; if both are absent the name is empty.
                    if (u != null) { name = u.optString("display_name", ""); if (name.isEmpty()) name = u.optString("name", ""); }
                    String role = j.optString("role", "");
                    if (role.isEmpty() && u != null) role = u.optString("role", "");
                    String perm = j.optString("perm_group", "");
                    String tenant = u != null ? u.optString("tenant_name", "") : "";
                    if (tenant.isEmpty()) { JSONObject t = j.optJSONObject("tenant"); if (t != null) tenant = t.optString("name", ""); }
                    boolean known = j.optBoolean("caps_known", false);
                    List<String> caps = null;
                    JSONArray ja = j.optJSONArray("caps");
                    // caps stays null when the array is absent and is an empty list when every
                    // entry is blank; entries are trimmed and blanks dropped.
                    if (ja != null) { caps = new ArrayList<>(); for (int i = 0; i < ja.length(); i++) { String s = ja.optString(i, "").trim(); if (!s.isEmpty()) caps.add(s); } }
                    Store.setProfile(c, name, login, role, perm, tenant, caps, known);
                    // 动态页（后端下发的 key/title/entry）
                    JSONArray tabs = j.optJSONArray("mobile_tabs");
                    // Without mobile_tabs the stored tabs are left untouched.
                    if (tabs != null) {
                        List<Store.Tab> list = new ArrayList<>();
                        for (int i = 0; i < tabs.length(); i++) {
                            JSONObject t = tabs.optJSONObject(i);
                            // A tab with no ready field counts as ready; only entries with ready
                            // set to false are skipped.
                            if (t == null || !t.optBoolean("ready", true)) continue;
                            list.add(new Store.Tab(t.optString("key", ""), t.optString("title", ""), t.optString("entry", "")));
                        }
                        Store.setTabs(c, list);
                    }
                } catch (Exception ignore) {}
            }
            // If parsing throws, later fields are not stored, but the callback still receives the
            // response code.
            if (cb != null) cb.on(resp.code);
        });
    }
}
