/*
 * Builds the scrollable "Me" screen as one vertical column: a header card, an account card, three
 * rounded groups of tappable rows and a logout row. Row actions either go out through the Host
 * callbacks or open Sheet dialogs, and account details are read from Store. The constructor builds
 * every view once and then calls refresh(), which rewrites the account card and shows or hides the
 * logout row according to login state. refresh() reads Store only when it is called, so the card
 * keeps its old text until it is called again after a login or logout. setNavPad only changes the
 * column's bottom padding.
 */
package com.midarix.scan;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

final class MeView extends ScrollView {

    /**
     * Supplies the version strings and carries out the navigation and account actions this screen
     * delegates; erpVersion() must not return null, because aboutBox calls isEmpty on it.
     */
    interface Host {
        String server();
        String appVersion();
        String erpVersion();
        void checkUpdate();
        void openLogin();
        void openServer();
        void logout();
        void refreshStore();
    }

    private final Context ctx;
    private final Host host;

    /**
     * The constructor fills these once; refresh() later rewrites their text, click handler and
     * visibility, so they must exist before refresh() runs.
     */
    private TextView av, userLine, userSub, userCap, versionValue;
    private LinearLayout accountCard, quitRow;

    /**
     * Bottom padding in dp, default 92; it is kept so setNavPad can skip unchanged values.
     */
    private int navPad = 92;
    private LinearLayout col;
    private int padL;

    MeView(final Context c, final Host h) {
        super(c);
        this.ctx = c;
        this.host = h;
        setFillViewport(true);
        setBackgroundColor(Ui.c(c, R.color.pg));

        col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        padL = Ui.dp(c, 18);
        // The bottom padding equals navPad so the last group can scroll clear of the bottom
        // navigation.
        col.setPadding(padL, Ui.dp(c, 4), padL, Ui.dp(c, navPad));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; with setFillViewport the column stretches
        // to at least the viewport height.
        addView(col, new ViewGroup.LayoutParams(-1, -2));

        // ── 顶部卡：我的 + 铃铛 ──
        col.addView(buildHead());

        // ── 头像卡 ──
        col.addView(buildAccountCard());

        // ── 账号与安全 / 消息通知 / 连接设置 ──
        LinearLayout g1 = group();
        g1.addView(item("\uD83D\uDC64", 0xFFE8F6EE, 0xFF0C5A3E, "账号与安全", true, null,
                v -> showAccount()));
        g1.addView(divider());
        g1.addView(item("\uD83D\uDD14", 0xFFEAF1FE, 0xFF1F55C0, "消息通知", false, "3 条未读",
                v -> toast("消息中心还没做：先在电脑上看提醒")));
        g1.addView(divider());
        g1.addView(item("\uD83D\uDD17", 0xFFF3ECFE, 0xFF6D28D9, "连接设置", true, null,
                v -> host.openServer()));
        col.addView(g1);

        // ── 数据与备份 / 帮助中心 / 关于 ──
        LinearLayout g2 = group();
        g2.addView(item("\uD83D\uDCBE", 0xFFFEF6E7, 0xFF95620B, "数据与备份", true, null,
                v -> host.refreshStore()));
        g2.addView(divider());
        g2.addView(item("\u2753", 0xFFF1F3F7, 0xFF3D4757, "帮助中心", true, null,
                v -> help()));
        g2.addView(divider());
        // Must be created before the about row is built, because item() writes the version into
        // versionValue; moving this below the next call would throw a NullPointerException.
        versionValue = valueText();
        g2.addView(item("\u2139\uFE0F", 0xFFF1F3F7, 0xFF3D4757, "关于", false, null,
                v -> aboutBox()));
        col.addView(g2);

        // ── 退出 ──
        LinearLayout g3 = group();
        quitRow = new LinearLayout(ctx);
        quitRow.setOrientation(LinearLayout.HORIZONTAL);
        quitRow.setGravity(Gravity.CENTER);
        quitRow.setPadding(0, Ui.dp(ctx, 13), 0, Ui.dp(ctx, 13));
        TextView quit = Ui.label(ctx, "退出登录", 13.5f, Ui.c(ctx, R.color.red_deep));
        quitRow.addView(quit);
        quitRow.setOnClickListener(v -> confirmQuit());
        g3.addView(quitRow);
        col.addView(g3);

        // Runs last because it touches av, the user lines, accountCard and quitRow, which are all
        // created above.
        refresh();
    }

    // 底部导航高度变化时调整底部留白
    void setNavPad(int dp) {
        // Non-positive and unchanged values are ignored; for example, setNavPad(64) sets the
        // bottom padding to 64dp, while setNavPad(0) keeps the current value.
        if (dp <= 0 || dp == navPad) return;
        navPad = dp;
        if (col != null) col.setPadding(padL, Ui.dp(ctx, 4), padL, Ui.dp(ctx, dp));
    }

    // ── 构建：顶部卡 ──
    private View buildHead() {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(Ui.round(ctx, 0xFFFFFFFF, 22, 0, 0x00000000));
        card.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 14));
        Ui.shadow(card, ctx, 1.5f);
        LinearLayout.LayoutParams cp =
                new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = Ui.dp(ctx, 4);
        card.setLayoutParams(cp);

        TextView t = Ui.strong(ctx, "我的", 19, Ui.c(ctx, R.color.t1));
        t.setLetterSpacing(-0.02f);
        // Width 0 with weight 1 makes the title take the remaining width, which pushes the bell to
        // the right edge.
        card.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));

        FrameLayout bell = new FrameLayout(ctx);
        bell.setBackground(Ui.round(ctx, 0xFFFFFFFF, 19, .6f, 0xFFEDEFF3));
        TextView ico = Ui.label(ctx, "\uD83D\uDD14", 16, Ui.c(ctx, R.color.t1));
        ico.setGravity(Gravity.CENTER);
        bell.addView(ico, new FrameLayout.LayoutParams(-1, -1));
        bell.setOnClickListener(v -> toast("消息中心还没做，先在电脑上看提醒"));
        card.addView(bell, new LinearLayout.LayoutParams(Ui.dp(ctx, 38), Ui.dp(ctx, 38)));
        return card;
    }

    // ── 构建：账号头像卡 ──
    private LinearLayout buildAccountCard() {
        accountCard = new LinearLayout(ctx);
        accountCard.setOrientation(LinearLayout.HORIZONTAL);
        accountCard.setGravity(Gravity.CENTER_VERTICAL);
        accountCard.setBackground(Ui.hero(ctx, 20));
        accountCard.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 16), Ui.dp(ctx, 16), Ui.dp(ctx, 16));
        Ui.shadow(accountCard, ctx, 6f);
        LinearLayout.LayoutParams cp =
                new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = Ui.dp(ctx, 12);
        accountCard.setLayoutParams(cp);

        av = Ui.strong(ctx, "我", 19f, 0xFFFFFFFF);
        av.setGravity(Gravity.CENTER);
        av.setBackground(Ui.round(ctx, 0x33FFFFFF, 26, 0, 0x00000000));
        accountCard.addView(av, new LinearLayout.LayoutParams(Ui.dp(ctx, 52), Ui.dp(ctx, 52)));

        LinearLayout who = new LinearLayout(ctx);
        who.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams whoP =
                new LinearLayout.LayoutParams(0, -2, 1f);
        whoP.leftMargin = Ui.dp(ctx, 13);
        userLine = Ui.strong(ctx, "还没登录", 17f, 0xFFFFFFFF);
        userSub = Ui.label(ctx, "", 11f, 0xFFFFFFFF);
        userSub.setAlpha(.85f);
        userCap = Ui.label(ctx, "", 10.5f, 0xFFFFFFFF);
        userCap.setAlpha(.72f);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(-2, -2);
        p2.topMargin = Ui.dp(ctx, 3);
        LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(-2, -2);
        p3.topMargin = Ui.dp(ctx, 2);
        who.addView(userLine);
        who.addView(userSub, p2);
        who.addView(userCap, p3);
        accountCard.addView(who, whoP);
        return accountCard;
    }

    private LinearLayout group() {
        LinearLayout g = new LinearLayout(ctx);
        g.setOrientation(LinearLayout.VERTICAL);
        g.setBackground(Ui.round(ctx, 0xFFFFFFFF, 16, 0, 0x00000000));
        Ui.shadow(g, ctx, 1f);
        // Clips the rows and dividers to the group's rounded outline.
        g.setClipToOutline(true);
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(ctx, 12);
        g.setLayoutParams(p);
        return g;
    }

    private View divider() {
        View v = new View(ctx);
        v.setBackgroundColor(Ui.c(ctx, R.color.sep));
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(ctx, 0.5f)));
        // 53dp is the row's 14dp left padding plus the 28dp icon plus the 11dp title margin, so
        // the line starts under the title text.
        p.leftMargin = Ui.dp(ctx, 53);
        v.setLayoutParams(p);
        return v;
    }

    private TextView valueText() {
        TextView t = Ui.label(ctx, "", 10.5f, Ui.c(ctx, R.color.t4));
        // Caps the width so a long version string cannot squeeze the title.
        t.setMaxWidth(Ui.dp(ctx, 180));
        return t;
    }

    private View item(String emoji, int iconBg, int iconFg, String title,
                      boolean chev, String badge, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 13), Ui.dp(ctx, 14), Ui.dp(ctx, 13));

        TextView ii = Ui.label(ctx, emoji, 14, iconFg);
        ii.setGravity(Gravity.CENTER);
        ii.setBackground(Ui.round(ctx, iconBg, 9, 0, 0x00000000));
        r.addView(ii, new LinearLayout.LayoutParams(Ui.dp(ctx, 28), Ui.dp(ctx, 28)));

        TextView t = Ui.label(ctx, title, 13.5f, 0xFF1F2937);
        LinearLayout.LayoutParams tp =
                new LinearLayout.LayoutParams(0, -2, 1f);
        tp.leftMargin = Ui.dp(ctx, 11);
        r.addView(t, tp);

        // Only one trailing element is added, chosen in priority order: a non-empty badge, then
        // the version for the row titled 关于, then the chevron if chev is set. The about row passes
        // chev false and gets the version only through the title match.
        if (badge != null && !badge.isEmpty()) {
            TextView b = Ui.strong(ctx, badge, 10.5f, Ui.c(ctx, R.color.g800));
            b.setBackground(Ui.round(ctx, Ui.c(ctx, R.color.g100), 9, 0, 0x00000000));
            b.setPadding(Ui.dp(ctx, 7), Ui.dp(ctx, 2), Ui.dp(ctx, 7), Ui.dp(ctx, 2));
            r.addView(b);
        } else if ("关于".equals(title)) {
            // 「关于」一行右侧显示版本号
            versionValue.setText("v" + host.appVersion());
            r.addView(versionValue);
        } else if (chev) {
            TextView ch = Ui.label(ctx, "\u203A", 16, Ui.c(ctx, R.color.chev));
            r.addView(ch);
        }
        // A null listener leaves the row without a click handler.
        if (click != null) r.setOnClickListener(click);
        return r;
    }

    // 按登录状态刷新账号卡
    void refresh() {
        // All Store strings are used with isEmpty and no null check, so they are assumed non-null.
        boolean in = Store.loggedIn(ctx);
        String name = Store.userName(ctx);
        String login = Store.userLogin(ctx);
        String group = Store.userGroup(ctx);
        String tenant = Store.tenantName(ctx);

        // Logged out: placeholder texts are shown, tapping the card opens login, the quit row is
        // hidden, and the method returns before the logged-in fields are filled.
        if (!in) {
            av.setText("我");
            userLine.setText("还没登录");
            userSub.setText("点这里登录");
            userCap.setText("用平台开通时的手机号");
            accountCard.setOnClickListener(v -> host.openLogin());
            Ui.gone(quitRow, true);
            return;
        }

        // The avatar shows the first character of the name; for example, "Ann" shows "A", and an
        // empty name falls back to 我.
        av.setText(name.isEmpty() ? "我" : name.substring(0, 1));
        userLine.setText(name.isEmpty() ? "已登录" : name);

        StringBuilder sub = new StringBuilder();
        sub.append(tenant.isEmpty() ? "很简单进销存" : tenant);
        // The login is passed through Fmt.mask before display and follows the tenant after " · ".
        if (!login.isEmpty()) sub.append(" · ").append(Fmt.mask(login));
        userSub.setText(sub.toString());

        StringBuilder cap = new StringBuilder();
        cap.append(group.isEmpty() ? "还没分组" : group);
        // The permission count is shown only when the list is known; for example, 7 codes give
        // "<group> · 7 项权限".
        if (Store.capsKnown(ctx)) {
            List<String> codes = Store.caps(ctx);
            cap.append(" · ").append(codes.size()).append(" 项权限");
        } else {
            cap.append(" · 清单还没同步");
        }
        userCap.setText(cap.toString());

        accountCard.setOnClickListener(v -> showAccount());
        Ui.gone(quitRow, false);
    }

    // 账号详情
    private void showAccount() {
        String name = Store.userName(ctx);
        String login = Store.userLogin(ctx);
        String group = Store.userGroup(ctx);
        String tenant = Store.tenantName(ctx);

        StringBuilder sb = new StringBuilder();
        sb.append("名字：").append(name.isEmpty() ? "还没取到" : name).append('\n');
        sb.append("手机号：").append(login.isEmpty() ? "—" : Fmt.mask(login)).append('\n');
        sb.append("权限组：").append(group.isEmpty() ? "还没分到组" : group).append('\n');
        if (!tenant.isEmpty()) sb.append("企业：").append(tenant).append('\n');
        sb.append("上次登录：").append(Fmt.ago(Store.lastLogin(ctx))).append('\n');
        sb.append("能做的事：").append(capsSummary());

        // Besides acknowledging, the dialog offers 切换账号, which is wired to host.openLogin.
        Sheet.ask(ctx, "我的账号", sb.toString(), "知道了",
                "切换账号", () -> host.openLogin());
    }

    /**
     * Counts the names returned by Caps.names, not the raw codes. For example, names [a, b, c, d,
     * e] give "5 项 · a、b…", and exactly two names give "2 项 · a、b" with no ellipsis.
     */
    private String capsSummary() {
        if (!Store.capsKnown(ctx)) return "这台电脑还没给清单";
        List<String> codes = Store.caps(ctx);
        if (codes.isEmpty()) return "还没分到权限";
        List<String> names = Caps.names(codes);
        StringBuilder sb = new StringBuilder();
        sb.append(names.size()).append(" 项 · ");
        // At most two names are listed; the ellipsis marks that more exist.
        int show = Math.min(names.size(), 2);
        for (int i = 0; i < show; i++) {
            if (i > 0) sb.append("、");
            sb.append(names.get(i));
        }
        if (names.size() > show) sb.append("…");
        return sb.toString();
    }

    private void confirmQuit() {
        Sheet.ask(ctx, "退出登录",
                "退出后要重新输手机号和密码才能进。\n账不会丢，还在厂里那台电脑上。",
                "算了", "退出", () -> {
                    host.logout();
                });
    }

    private void help() {
        StringBuilder sb = new StringBuilder();
        sb.append("① 先连电脑\n")
          .append("电脑上的软件开着，手机连同一个 WiFi。")
          .append("「我的 → 连接设置」扫码绑定，或者手输地址。\n\n")
          .append("② 登录\n")
          .append("「我的 → 账号与安全 → 切换账号」（或点应用页最上面那张卡），")
          .append("用平台开通时的手机号和密码，不是另记一套。\n\n")
          .append("③ 仓库看数\n")
          .append("底下「仓库」：今天进了几笔、出了几笔、哪几样快没了。\n\n")
          .append("④ 扫码看料\n")
          .append("底下「扫码」，对着货架上的标签，")
          .append("就知道这个料还有多少（只给数量，不给单价）。\n\n")
          .append("⑤ 盘点\n")
          .append("仓库页往下「开始盘点」，按货架数一遍填进去；")
          .append("差异回电脑上确认入账。\n\n")
          .append("⑥ 连不上怎么办\n")
          .append("按顺序看：电脑上的软件开着没；手机是不是同一个 WiFi")
          .append("（别用 4G/5G）；电脑防火墙放行没（软件里「放行防火墙」）。");

        // 有上次崩溃的摘要就附在末尾
        String crash = CrashLog.brief(ctx);
        // The crash summary from CrashLog.brief is appended only when it is non-empty.
        if (!crash.isEmpty()) {
            sb.append("\n\n上次出过问题：\n").append(crash);
        }
        Sheet.tell(ctx, "使用帮助", sb.toString());
    }

    private void aboutBox() {
        Sheet.ask(ctx, "关于",
                "示例软件工作室\n\n"
                + "很简单进销存 · 手机端\n"
                + "版本 " + host.appVersion()
                + "\n" + "账本 " + (host.erpVersion().isEmpty()
                        ? "未连接" : "v" + host.erpVersion())
                + "\n\n"
                + "账存在你自己厂里那台电脑上，手机只是看和盘点。\n\n"
                + "浙ICP备0000000000号-1",
                "知道了", "检查更新", () -> host.checkUpdate());
    }

    private void toast(String s) {
        Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
    }
}
