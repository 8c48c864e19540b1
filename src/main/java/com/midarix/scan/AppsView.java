/*
 * Builds the app's home tab as a vertical scroll column: a user card, a search box, a panel of
 * today's figures, a grid of shortcuts filtered by what the account is allowed to use, and a
 * notice strip. refreshUser is the main entry point. It fills the user card, then starts two async
 * requests: refreshStats, whose result reaches applyStats, and verifyToken, which on a 401 clears
 * the token and re-runs refreshUser. buildCell registers each cell's subtitle and badge views in
 * shared maps keyed by the cell's name, and applyStats writes through those maps. Every navigation
 * is passed out through Host.
 */
package com.midarix.scan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 应用 tab */
final class AppsView extends ScrollView {

    /**
     * Callbacks the containing screen implements. Every tap that leaves this view goes through
     * them, and server() supplies the base URL that verifyToken calls.
     */
    interface Host {
        void enterStore();
        void openTab(String tab);
        void openServer();
        void openLogin();
        String server();
        void openMaterial(boolean issue);      // 查库存/领料（走物料）
        void openMoney(boolean payable);       // 客户欠款
        void openOrders();                     // 进单独的「订单」页
    }

    private final Context ctx;
    private final Host host;
    /**
     * Assigned by buildTopCard and buildHero during construction. blank and applyStats check inNum
     * for null so they do nothing before the views exist.
     */
    private TextView hi, org, sub, inNum, outNum, recvNum, shipNum, recvCap, shipCap;
    private LinearLayout notice;
    private TextView noticeText;
    /**
     * Keyed by the exact CellSpec name. setStatus and tap use the same literal names, so renaming
     * a cell in one place alone makes its updates silently do nothing.
     */
    private final Map<String, TextView> cellStatus = new HashMap<>();  // 格子副标题：去哪看
    /**
     * Only cells built with badge=true get an entry, so only the 收货 and 发货 cells appear here, and
     * only if the account is allowed them.
     */
    private final Map<String, TextView> cellBadge = new HashMap<>();   // 收货/发货角标
    /*
     * 底部要让出、不被导航栏挡住的高度（dp），由上层通过 setNavPad 传进来。没接上时退回 92。
     */
    private int navPad = 92;
    /**
     * Kept as a field because rebuild swaps the grid inside it by index.
     */
    private LinearLayout col;   // 根列，setNavPad 要改它的 bottom padding
    private int padL;           // 左右留白，setNavPad 重设 padding 时要沿用
    private LinearLayout topCard;
    /* 常用功能网格：只在 capsKnown 状态翻转时重造 */
    private LinearLayout gridBox;

    /**
     * Holder returned by bigNum and smallNum, so the caller can keep the number and caption views
     * for later updates.
     */
    private static final class Num {
        LinearLayout box;
        TextView cap;
        TextView number;
    }

    /**
     * The order matters. builtWithKnownCaps is recorded before the first buildGrid so rebuild
     * compares against the state the grid was built with. refreshUser runs last because it writes
     * into views that the build steps create.
     */
    AppsView(Context ctx, Host host) {
        super(ctx);
        this.ctx = ctx;
        this.host = host;
        setFillViewport(true);
        setBackgroundColor(Ui.c(ctx, R.color.pg));

        col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        padL = dp(18);

        // Bottom padding starts at dp(92) until setNavPad supplies the real bar height.
        col.setPadding(padL, dp(4), padL, dp(navPad));
        addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        col.addView(topCard = buildTopCard());
        col.addView(buildSearch());
        col.addView(buildHero());
        col.addView(section("常用功能"));
        builtWithKnownCaps = Store.capsKnown(ctx);
        col.addView(buildGrid());

        notice = new LinearLayout(ctx);
        notice.setOrientation(LinearLayout.HORIZONTAL);
        notice.setGravity(Gravity.CENTER_VERTICAL);
        notice.setBackground(Ui.round(ctx, 0xFFFFF7E6, 12, 0.5f, 0xFFF5D9A0));
        int np = dp(11);
        notice.setPadding(np, np, np, np);
        noticeText = Ui.label(ctx, "", 12.5f, 0xFF8A5A00);
        notice.addView(noticeText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = Ui.label(ctx, "×", 16, 0xFFB99A63);
        close.setPadding(dp(8), 0, dp(4), 0);
        close.setOnClickListener(v -> Ui.gone(notice, true));
        notice.addView(close);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.topMargin = dp(12);
        col.addView(notice, nlp);
        // The strip starts hidden. setNotice with non-empty text is the only thing here that shows
        // it.
        Ui.gone(notice, true);

        refreshUser();
    }

    /** 让底部留白刚好让出 nav 栏高度（dp）。没接上就不动（保留 92）。 */
    void setNavPad(int padDp) {
        // Zero or negative values are ignored, so a not-yet-measured bar keeps 92. Repeats are
        // ignored too: setNavPad(64) sets dp(64), and a second setNavPad(64) returns early.
        if (padDp <= 0 || padDp == navPad) return;
        navPad = padDp;
        // Reapplies the constructor's left, top and right padding so only the bottom changes.
        if (col != null) col.setPadding(padL, dp(4), padL, dp(padDp));
    }

    /** 顶部用户卡：点了去服务器设置或登录。 */
    private LinearLayout buildTopCard() {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(Ui.round(ctx, 0xFFFFFFFF, 22, 0, 0));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        Ui.shadow(card, ctx, 1.5f);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = dp(4);
        card.setLayoutParams(cp);

        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        hi = Ui.label(ctx, "早上好", 12, Ui.c(ctx, R.color.t2));
        org = Ui.strong(ctx, "还没登录", 20, Ui.c(ctx, R.color.t1));
        org.setLetterSpacing(-0.02f);
        sub = Ui.label(ctx, "", 11.5f, Ui.c(ctx, R.color.t3));
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-2, -2);
        op.topMargin = dp(3); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.topMargin = dp(3);
        texts.addView(hi); texts.addView(org, op); texts.addView(sub, sp);
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        // 消息中心还没做，点了要讲清楚，不能装作能用
        FrameLayout bell = new FrameLayout(ctx);
        bell.setBackground(Ui.round(ctx, 0xFFFFFFFF, 19, 0.6f, 0xFFEDEFF3));
        TextView icon = Ui.label(ctx, "🔔", 16, Ui.c(ctx, R.color.t1));
        icon.setGravity(Gravity.CENTER);
        bell.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        View dot = new View(ctx);
        dot.setBackground(Ui.round(ctx, Ui.c(ctx, R.color.red), 4, 0, 0));
        FrameLayout.LayoutParams dotP = new FrameLayout.LayoutParams(dp(7), dp(7));
        dotP.gravity = Gravity.TOP | Gravity.END; dotP.topMargin = dp(8); dotP.rightMargin = dp(9);
        bell.addView(dot, dotP);
        bell.setOnClickListener(v -> toast("消息中心还没做，先在电脑上看提醒"));
        card.addView(bell, new LinearLayout.LayoutParams(dp(38), dp(38)));
        // The whole card is tappable, and where it leads depends on the login state at tap time,
        // not at build time.
        card.setOnClickListener(v -> { if (Store.loggedIn(ctx)) host.openServer(); else host.openLogin(); });
        return card;
    }

    private View buildSearch() {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setBackground(Ui.round(ctx, 0xFFFFFFFF, 20, 0, 0));
        box.setPadding(dp(14), 0, dp(14), 0);
        Ui.shadow(box, ctx, 1);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        p.topMargin = dp(14); box.setLayoutParams(p);
        TextView lu = Ui.label(ctx, "🔍", 13, Ui.c(ctx, R.color.t4));
        box.addView(lu);
        // 搜索还没做：点了如实说，别假装按了有反应
        TextView hint = Ui.label(ctx, "搜物料 / 单号 / 客户", 13, Ui.c(ctx, R.color.t4));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
        hp.leftMargin = dp(8);
        box.addView(hint, hp);
        box.setOnClickListener(v -> toast("搜索还在做：先在「仓库」页翻物料清单"));
        return box;
    }

    /** 今天 hero 条：进 / 出 一对 + 下方 收货 / 发货 两小块。点整条走 enterStore。 */
    private View buildHero() {
        LinearLayout hero = new LinearLayout(ctx);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackground(Ui.hero(ctx, 20));
        hero.setPadding(dp(18), dp(15), dp(18), dp(14));
        Ui.shadow(hero, ctx, 6);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.topMargin = dp(12); hero.setLayoutParams(hp);

        // The date is formatted once, when the panel is built.
        TextView lb = Ui.label(ctx, "今天 · " + dateCn(), 12, 0xFFFFFFFF);
        lb.setAlpha(0.85f); hero.addView(lb);
        LinearLayout row2 = new LinearLayout(ctx); row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.BOTTOM);
        LinearLayout.LayoutParams r2p = new LinearLayout.LayoutParams(-1, -2);
        r2p.topMargin = dp(8); hero.addView(row2, r2p);
        // 两列等宽
        Num inStat = bigNum("—", "进了这么多");
        inNum = inStat.number;
        row2.addView(inStat.box, new LinearLayout.LayoutParams(0, -2, 1));
        View bar = new View(ctx); bar.setBackgroundColor(0x38FFFFFF);
        // Math.max keeps the divider at least 1 pixel wide if dp(.8f) comes out as 0.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Math.max(1, dp(.8f)), dp(34));
        bp.bottomMargin = dp(2); row2.addView(bar, bp);
        Num outStat = bigNum("—", "出了这么多");
        outNum = outStat.number;
        // Left padding keeps the second column's text off the divider.
        outStat.box.setPadding(dp(14), 0, 0, 0);
        row2.addView(outStat.box, new LinearLayout.LayoutParams(0, -2, 1));
        View line = new View(ctx); line.setBackgroundColor(0x2EFFFFFF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(1, dp(.8f)));
        lp.topMargin = dp(11); hero.addView(line, lp);

        LinearLayout row3 = new LinearLayout(ctx); row3.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams r3p = new LinearLayout.LayoutParams(-1, -2);
        r3p.topMargin = dp(11); hero.addView(row3, r3p);
        Num recvStat = smallNum("—", "待收货");
        recvNum = recvStat.number; recvCap = recvStat.cap;
        row3.addView(recvStat.box, new LinearLayout.LayoutParams(0, -2, 1));
        Num shipStat = smallNum("—", "待发货");
        shipNum = shipStat.number; shipCap = shipStat.cap;
        shipStat.box.setPadding(dp(14), 0, 0, 0);
        row3.addView(shipStat.box, new LinearLayout.LayoutParams(0, -2, 1));
        hero.setOnClickListener(v -> host.enterStore());
        return hero;
    }

    /**
     * Large number with a bottom-aligned 笔 unit beside it and a caption underneath. The initial
     * value is a placeholder that applyStats overwrites.
     */
    private Num bigNum(String val, String cap) {
        Num k = new Num();
        LinearLayout box = new LinearLayout(ctx); box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout line = new LinearLayout(ctx); line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.BOTTOM);
        TextView num = Ui.strong(ctx, val, 30, 0xFFFFFFFF);
        num.setLetterSpacing(-0.03f); line.addView(num);
        TextView u = Ui.strong(ctx, "笔", 12, 0xFFFFFFFF); u.setAlpha(.85f);
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-2, -2);
        up.leftMargin = dp(3); up.bottomMargin = dp(4); line.addView(u, up);
        box.addView(line);
        TextView c = Ui.label(ctx, cap, 11, 0xFFFFFFFF); c.setAlpha(.82f);
        box.addView(c);
        k.box = box; k.number = num; k.cap = c; return k;
    }

    /**
     * Smaller version without the unit. The caption is kept too, because applyStats rewrites it
     * with the order count.
     */
    private Num smallNum(String val, String cap) {
        Num k = new Num(); LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView num = Ui.strong(ctx, val, 19, 0xFFFFFFFF); num.setLetterSpacing(-.02f);
        box.addView(num);
        TextView c = Ui.label(ctx, cap, 10.5f, 0xFFFFFFFF); c.setAlpha(.8f);
        box.addView(c); k.box = box; k.number = num; k.cap = c; return k;
    }

    /**
     * Filters the eight specs by permission, then lays them out two per row. With five permitted
     * cells the rows hold 2, 2 and 1, and the lone last cell takes the full row because of its
     * weight.
     */
    private LinearLayout buildGrid() {
        // 常用 8 格：名字、图标、底色、前景色、要的权限、副标题、是否带角标
        CellSpec[] specs = {
                new CellSpec("收货", "📥", 0xFFFFF1E6, 0xFFC2410C, "erp.doc.create", "—", true),
                new CellSpec("发货", "🚚", 0xFFE8F6EE, 0xFF14804A, "erp.doc.create", "—", true),
                new CellSpec("查库存", "📦", 0xFFEEF0FF, 0xFF4B45C6, "erp.stock.view", "看库存、上次什么价", false),
                new CellSpec("报工", "📋", 0xFFE7F4F7, 0xFF0E7490, "erp.production.report", "—", false),
                new CellSpec("领料", "🛒", 0xFFF3ECFE, 0xFF6D28D9, "erp.issue.request", "交申请，仓库确认才发", false),
                new CellSpec("查订单", "📄", 0xFFEAF1FE, 0xFF1F55C0, "erp.order.view", "看进度、看金额", false),
                new CellSpec("客户欠款", "💰", 0xFFFDECEA, 0xFFB4211D, "erp.money.view", "—", false),
                new CellSpec("拍照", "📷", 0xFFF1F3F7, 0xFF3D4757, "", "给物料拍图上架", false),
        };
        LinearLayout grid = new LinearLayout(ctx); grid.setOrientation(LinearLayout.VERTICAL);
        /*
         * 按权限挑：这个账号没有的功能直接不显示。不要权限的格子（cap 为空）总显示。
         */
        List<CellSpec> mine = new ArrayList<>();
        for (CellSpec spec : specs) {
            if (spec.cap.isEmpty() || Store.may(ctx, spec.cap)) mine.add(spec);
        }
        int row = 0;
        for (int i = 0; i < mine.size(); i += 2) {
            LinearLayout rw = new LinearLayout(ctx); rw.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            // Only rows after the first get the 9dp gap. In the inner loop, the second column gets
            // the matching left gap.
            if (row > 0) rp.topMargin = dp(9); grid.addView(rw, rp); row++;
            for (int c = 0; c < 2 && i + c < mine.size(); c++) {
                CellSpec s = mine.get(i + c); View cell = buildCell(s);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
                if (c == 1) cp.leftMargin = dp(9); rw.addView(cell, cp);
            }
        }
        // Recorded so rebuild can find this grid's position in col.
        gridBox = grid;
        return grid;
    }

    /** capsKnown 翻转时重造；别的时刻什么都不做，避免抖动 */
    void rebuild() {
        if (gridBox == null) return;
        boolean now = Store.capsKnown(ctx);
        if (now == builtWithKnownCaps) return;
        builtWithKnownCaps = now;
        int idx = col.indexOfChild(gridBox);
        if (idx < 0) return;
        col.removeViewAt(idx);
        cellStatus.clear();
        cellBadge.clear();
        col.addView(buildGrid(), idx);
    }

    /**
     * The capsKnown value the current grid was built against.
     */
    private boolean builtWithKnownCaps;

    /**
     * Immutable cell description. The constructor turns a null cap into "" so the isEmpty check in
     * buildGrid cannot fail on null.
     */
    private static final class CellSpec {
        final String name, emoji, cap, status; final int bg, fg; final boolean badge;
        CellSpec(String n, String e, int b, int f, String c, String s, boolean bd) {
            name = n; emoji = e; bg = b; fg = f; cap = c == null ? "" : c; status = s; badge = bd; }
    }

    /**
     * The 42dp frame holds a 36dp icon at bottom-start. That leaves room for a badge at top-end,
     * and with clipping off the badge can spread past the frame.
     */
    private View buildCell(CellSpec spec) {
        LinearLayout cell = new LinearLayout(ctx); cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setGravity(Gravity.CENTER_VERTICAL); cell.setBackground(Ui.round(ctx, 0xFFFFFFFF, 15, 0, 0));
        cell.setPadding(dp(11), dp(12), dp(11), dp(12)); Ui.shadow(cell, ctx, 1);

        FrameLayout wrap = new FrameLayout(ctx); wrap.setClipChildren(false); wrap.setClipToPadding(false);
        TextView ic = Ui.label(ctx, spec.emoji, 17, spec.fg); ic.setGravity(Gravity.CENTER);
        ic.setBackground(Ui.round(ctx, spec.bg, 12, 0, 0));
        FrameLayout.LayoutParams icp = new FrameLayout.LayoutParams(dp(36), dp(36)); icp.gravity = Gravity.BOTTOM | Gravity.START; wrap.addView(ic, icp);
        if (spec.badge) {
            TextView cn = Ui.strong(ctx, "", 10, 0xFFFFFFFF); cn.setGravity(Gravity.CENTER);
            cn.setBackground(Ui.round(ctx, Ui.c(ctx, R.color.red), 9, 0, 0)); cn.setPadding(dp(4), 0, dp(4), 0);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, dp(17)); bp.gravity = Gravity.TOP | Gravity.END; wrap.addView(cn, bp);
            // Badges start hidden. Only badge() shows them, when the count is positive.
            Ui.gone(cn, true); cellBadge.put(spec.name, cn);
        }
        cell.addView(wrap, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout texts = new LinearLayout(ctx); texts.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1); tp.leftMargin = dp(10);
        texts.addView(Ui.strong(ctx, spec.name, 12.5f, Ui.c(ctx, R.color.t1)));
        TextView s = Ui.label(ctx, spec.status, 10, Ui.c(ctx, R.color.t3));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2); sp.topMargin = dp(2); texts.addView(s, sp);
        cell.addView(texts, tp); cellStatus.put(spec.name, s);
        // The name, not the spec, is passed, so tap dispatches on the same strings that key the
        // maps.
        cell.setOnClickListener(v -> tap(spec.name));
        return cell;
    }

    /*
     * 每个格子落到对应功能上。拍照没有单独入口：先进物料，再说清楚怎么拍。
     */
    private void tap(String name) {
        if ("查订单".equals(name)) {
            // 有 erp.order.view 才进独立的「订单」页；没有就落到 orders 这个 tab
            if (Store.hasCap(ctx, "erp.order.view")) host.openOrders(); else host.openTab("orders");
        }
        else if ("收货".equals(name)) host.openTab("receive");
        else if ("发货".equals(name)) host.openTab("ship");
        else if ("查库存".equals(name)) host.openMaterial(false);
        else if ("领料".equals(name)) host.openMaterial(true);
        else if ("报工".equals(name)) toast("报工从工单上的码进：点下面「扫码」扫工单，直接落在报工那一屏。");
        else if ("客户欠款".equals(name)) {
            // 没有 erp.money.view 不放进去，点了说清楚
            if (Store.may(ctx, "erp.money.view")) host.openMoney(false);
            else toast("这个账号没有「看金额」的权限。要用请找管权限的人勾上。");
        }
        else {
            host.openMaterial(false);
            toast("先找到要拍的那个料，点进去有「拍张照上架」。");
        }
    }

    private TextView section(String text) {
        TextView t = Ui.label(ctx, text, 12, Ui.c(ctx, R.color.t2));
        t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(dp(2), dp(16), 0, dp(9)); return t;
    }

    /**
     * Uses Locale.CHINA for the weekday. For example, the fifth of March gives 3 月 5 日 followed by
     * the short Chinese weekday name.
     */
    private String dateCn() { return new SimpleDateFormat("M 月 d 日 EEE", Locale.CHINA).format(new Date()); }
    private int dp(float v) { return Ui.dp(ctx, v); }
    private void toast(String s) { Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Null or empty text hides the strip, which is how applyStats clears it.
     */
    void setNotice(String text) { if (text != null && !text.isEmpty()) { noticeText.setText(text); Ui.gone(notice, false); } else Ui.gone(notice, true); }

    // ====== 用户条 + 真实数 ======

    /** 重拉今天的数；没登录就全显示「—」 */
    void refreshStats() {
        // The flag drops calls while a load is running. It is cleared only inside the load
        // callback.
        if (loading) return;
        String base = Store.base(ctx), tok = Store.token(ctx);
        // Without a base URL or a token no request is made, and the figures go back to the dash
        // placeholders.
        if (base.isEmpty() || tok.isEmpty()) { blank(); return; }
        loading = true;
        Home.load(ctx, st -> { loading = false; applyStats(st); });
    }
    private boolean loading;

    /** 没登录时全是「—」：没数就老老实实显示没数，别假装是 0。 */
    private void blank() {
        if (inNum == null) return;
        inNum.setText("—");
        outNum.setText("—");
        recvNum.setText("—");
        shipNum.setText("—");
        recvCap.setText("待收货");
        shipCap.setText("待发货");
        // This also replaces the descriptive defaults such as the 查库存 subtitle, so after logout
        // every cell reads as having no data.
        for (TextView tv : cellStatus.values()) tv.setText("—");
        for (TextView b : cellBadge.values()) Ui.gone(b, true);
    }

    /** 取回的数落成字。哪边没取到就标「没取到」，别装是 0 —— 看起来一样是零，其实是坏了。 */
    private void applyStats(Home.Stats s) {
        // A negative count means the value was not fetched. For example, recv=3 shows 3, the
        // caption 待收货 · 3 张单 and a badge of 3. recv=-1 shows the dash, 待收货 · 没取到, and hides the
        // badge.
        if (inNum == null) return;
        inNum.setText(n(s.todayIn));
        outNum.setText(n(s.todayOut));
        recvNum.setText(n(s.recv));
        shipNum.setText(n(s.ship));
        recvCap.setText(s.recv >= 0 ? "待收货 · " + s.recv + " 张单" : "待收货 · 没取到");
        shipCap.setText(s.ship >= 0 ? "待发货 · " + s.ship + " 张单" : "待发货 · 没取到");

        // 常用功能格子下面那行小字
        setStatus("收货", s.recv >= 0 ? s.recv + " 张采购单等到货" : "没取到");
        setStatus("发货", s.ship >= 0 ? s.ship + " 张销售单待发走" : "没取到");
        // Both counts must be present, or the whole line reads 没取到.
        setStatus("查库存", s.materials >= 0 && s.low >= 0
                ? s.materials + " 种料 · " + s.low + " 种快没" : "没取到");
        setStatus("报工", s.wo >= 0 ? s.wo + " 张工单在做" : "没取到");
        // 客户欠款：没权限和没取到要分开说
        String arText;
        // Missing permission is checked before NaN, so a hidden amount is never reported as a
        // failed fetch.
        if (s.arHidden) arText = "这个账号看不到金额";
        else if (Double.isNaN(s.ar)) arText = "没取到";
        else arText = Fmt.yuan(s.ar) + " 未收";
        setStatus("客户欠款", arText);
        badge("收货", s.recv);
        badge("发货", s.ship);

        // 登录过期或取数失败，在提示条里说出来
        if (s.expired) setNotice("登录过期了，点最上面那张卡重新登一下");
        else if (!s.err.isEmpty()) setNotice("没取到今天的数：" + s.err);
        // A good load takes down what an earlier failed one said, and leaves the new-version notice.
        else if (!noticeText.getText().toString().startsWith("新版本")) setNotice("");
    }

    /** 把「去哪看 / 今天多少」写到对应格子底下。 */
    private void setStatus(String cell, String text) {
        // Cells filtered out by permission have no entry, so their updates are skipped.
        TextView t = cellStatus.get(cell);
        if (t != null) t.setText(text);
    }

    /** 收货 / 发货格子的角标：今天没单就藏起来，有单才显示，别一个红 0 摆着。 */
    private void badge(String cell, int k) {
        // Counts above 99 are capped. For example, 150 shows 99+, and 0 or a negative count hides
        // the badge.
        TextView b = cellBadge.get(cell);
        if (b == null) return;
        if (k <= 0) { Ui.gone(b, true); return; }
        b.setText(k > 99 ? "99+" : String.valueOf(k));
        Ui.gone(b, false);
    }

    /**
     * Maps the negative not-fetched marker to the dash and shows every other value as is,
     * including 0.
     */
    private static String n(int v) { return v < 0 ? "—" : String.valueOf(v); }

    /**
     * The token decides the branch. Once it is empty, neither refreshStats nor verifyToken runs.
     */
    void refreshUser() {
        String name = Store.userName(ctx), tok = Store.token(ctx);
        String tenant = Store.tenantName(ctx), group = Store.userGroup(ctx);
        if (tok.isEmpty()) {
            hi.setText(greeting()); org.setText("还没登录"); sub.setText("点这里登录 · 用平台开通时的手机号"); blank(); return;
        }
        // The name is appended after a full-width comma only when it is known.
        hi.setText(greeting() + (name.isEmpty() ? "" : "，" + name));
        org.setText(tenant.isEmpty() ? "很简单进销存" : tenant);
        StringBuilder s = new StringBuilder();
        s.append(group.isEmpty() ? "还没分组" : group).append(" · ").append(dateCn());
        if (name.isEmpty()) s.append(" · 正在取登录信息…");   // 名字还没取到，让人知道正在取
        sub.setText(s.toString());
        refreshStats();
        // 后台校一下这个登录还在不在：失效就清 token，回到「还没登录」
        verifyToken(host.server(), tok);
    }

    /**
     * Boundaries by hour: 0–5 gives 凌晨好, 6–11 早上好, 12–13 中午好, 14–17 下午好, and 18–23 晚上好. For
     * example, 13:30 gives 中午好.
     */
    private String greeting() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 6) return "凌晨好";
        if (h < 12) return "早上好";
        if (h < 14) return "中午好";
        if (h < 18) return "下午好";
        return "晚上好";
    }

    /**
     * Prevents overlapping identity checks when refreshUser is called repeatedly.
     */
    private boolean checking;

    /**
     * No base URL means no check. Only a 401 response logs the user out, and any other result
     * leaves the token in place.
     */
    private void verifyToken(String base, String tok) {
        if (base.isEmpty() || checking) return;
        checking = true;
        Net.getAsync(base + "/api/auth/me", tok, 5000, r -> {
            // Reset before handling the result, so the refreshUser below can start a fresh check
            // if it still has a token.
            checking = false;
            if (r.code == 401) {
                Store.clearToken(ctx);
                // With the token cleared, refreshUser takes the not-logged-in branch, blanks the
                // figures, and does not call back into this method.
                refreshUser();
            }
        });
    }
}
