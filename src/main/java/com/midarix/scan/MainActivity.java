/*
 * Builds a single-activity shell in which three screens share one FrameLayout and are switched by
 * changing visibility, with a frosted navigation bar floating above them that resamples the
 * content behind it. setTab is the hub: it shows one screen, recolours the nav items and refreshes
 * that screen, loading the middle one either as a native StoreView or as a server page in a
 * WebView. Server address, token and user name are read from Store. A token found in the web page
 * is copied back into Store and the profile is synced, after which the nav and screens are
 * rebuilt. A throwable during startup replaces the whole UI with a report page.
 */
package com.midarix.scan;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * ERP 手机壳：原生底部导航 + 三屏
 *
 * 首页 AppsView / 中间 一个 WebView 在线业务（m.html）/ 我的 MeView。
 * 导航用毛玻璃 Frosted 浮在内容层之上（取景=本 Activity 的 content 容器）。
 */
public class MainActivity extends AppCompatActivity implements AppsView.Host, MeView.Host, StoreView.Host {

    /**
     * Request codes that onActivityResult uses to tell a scan result apart from a return from the
     * login screen.
     */
    private static final int REQ_SCAN  = 101;
    private static final int REQ_LOGIN = 102;

    private AppsView apps;
    private FrameLayout content;
    private MeView me;
    private android.webkit.WebView store;
    private StoreView storeView;             // 中间页是 stock 时顶替 WebView
    /**
     * While false, the next loadStore always does a full load instead of a reload, because every
     * change flag below is ANDed with it.
     */
    private boolean storeLoaded = false;
    // 记录已载入的服务器、账号、页：有变化才整页重载，都没变只 reload。
    private String storeBase = "", storeToken = "", storeLoadedPath = "";
    private FrameLayout.LayoutParams storeP;

    private Frosted navBar;
    /**
     * Starts at -1 so the first insets callback always counts as a change, even when the real
     * inset is 0; navReserveDp treats the -1 as 0.
     */
    private int lastInsetBottom = -1;
    private static final int NAV_H_DP = 60, NAV_SPACE_DP = NAV_H_DP + 30;

    private final List<NavItem> navItems = new ArrayList<>();
    // 当前导航槽位，与 navItems 一一对应
    private final List<Nav.Slot> slots = new ArrayList<>();
    private String storePath = "";           // 中间屏要打开的页（空=默认页）
    private int tab = Nav.T_APPS;            // 当前所在屏：首页 / 中间 / 我的
    private TextView storeErr;               // 中间屏出错或没连服务器时的提示，叠在 WebView 之上
    private String erpVersion = "";          // 当前 ERP 版本（连上才有，供"我的"里标注）

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            // Views are built and attached before setTab, because setTab hides and shows apps,
            // store and me and recolours the nav items.
            View root = buildRoot();
            setContentView(root);
            setTab(Nav.T_APPS);
            // 内容滚动时重采导航底下的取景
            apps.setOnScrollChangeListener((v, x, y, ox, oy) -> { if (navBar != null) navBar.refresh(); });
            me.setOnScrollChangeListener((v, x, y, ox, oy) -> { if (navBar != null) navBar.refresh(); });
            // 延后检查升级，不和启动抢时间
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The check runs 1.5 s after startup, outside the startup try block, so any
                // throwable is swallowed here to keep a failed check from crashing the running
                // app.
                try { Update.check(this); } catch (Throwable ignore) {}
            }, 1500);
        } catch (Throwable t) {
            // 启动即出错：保存日志，并换成一页可截图反馈的说明
            CrashLog.save(this, t);
            showCrashPage(t);
        }
    }

    /** 启动阶段出错时顶替主界面：白底说明 + 机型/系统 + 最近崩溃摘要（可截图反馈）。*/
    private void showCrashPage(Throwable cause) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xFFFFFFFF);
        int pad = Ui.dp(this, 20);
        box.setPadding(pad, Ui.dp(this, 40), pad, pad);
        TextView head = Ui.strong(this, "这个软件在这台手机上一启动就出问题了", 15, Ui.c(this, R.color.ink));
        box.addView(head);
        TextView tip = Ui.label(this,
                "这不是你的操作问题。请把下面这几行截图发给我们，我们照着改。\n"
                        + "手机型号：" + Build.MANUFACTURER + " " + Build.MODEL + "\n系统：" + Build.VERSION.RELEASE,
                12.5f, Ui.c(this, R.color.ink3));
        tip.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        box.addView(tip);
        String msg = CrashLog.brief(this);
        // Falls back to the caught throwable's string when CrashLog has no summary, so the page
        // never shows an empty error line.
        TextView stamp = Ui.label(this, msg.isEmpty() ? String.valueOf(cause) : msg, 11.5f, Ui.c(this, R.color.warn));
        box.addView(stamp);
        setContentView(box);
    }

    // ---- 壳布局：内容层 + 浮在底部的毛玻璃导航 ----
    private View buildRoot() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.c(this, R.color.pg));
        View pages = buildContent();
        root.addView(pages, new FrameLayout.LayoutParams(-1, -1));
        buildNav();
        // The bar is 60 dp tall and pinned to the bottom with 8 dp side and bottom margins; the
        // bottom margin grows with the system inset below.
        FrameLayout.LayoutParams navLp = new FrameLayout.LayoutParams(-1, Ui.dp(this, NAV_H_DP));
        navLp.gravity = Gravity.BOTTOM;
        navLp.setMargins(Ui.dp(this, 8), 0, Ui.dp(this, 8), Ui.dp(this, 8));
        root.addView(navBar, navLp);
        // 导航按底部系统 inset 自己抬高，内容区底部同步留出空间
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int inset = insets.getSystemWindowInsetBottom();
            // Only a changed bottom inset moves the bar and resets the screens' reserve, so
            // repeated dispatches with the same value do no layout work.
            if (inset != lastInsetBottom) {
                lastInsetBottom = inset;
                navLp.bottomMargin = Ui.dp(this, 8) + inset;
                navBar.setLayoutParams(navLp);
                applyNavReserve();
            }
            return insets;
        });
        // Applied once before any insets arrive, with the inset counted as 0.
        applyNavReserve();
        return root;
    }

    /** 内容区底部预留（dp）：导航占位 + 当前底部 inset。*/
    private int navReserveDp() {
        // Converts the stored pixel inset to dp; e.g. 126 px at density 3.0 gives 42 dp, so the
        // reserve is 42 + 92 = 134 dp.
        int inset = Math.round(lastInsetBottom / getResources().getDisplayMetrics().density);
        if (inset < 0) inset = 0;
        return inset + 92;
    }
    /**
     * Pushes one reserve to every screen: the two native views get it through setNavPad, while the
     * WebView gets it as a bottom margin on storeP.
     */
    private void applyNavReserve() {
        int dp = navReserveDp();
        if (apps != null) apps.setNavPad(dp);
        if (me != null) me.setNavPad(dp);
        // StoreView is added with this same storeP object, so the new margin is written into its
        // params too.
        if (storeP != null && store != null) {
            storeP.bottomMargin = Ui.dp(this, dp);
            store.setLayoutParams(storeP);
        }
    }

    // 各屏都挂在 content 里，隐藏而不销毁。
    private View buildContent() {
        // Child order sets stacking: apps, then the WebView, then the error overlay, then MeView
        // on top; showStoreView later inserts StoreView just above the WebView.
        content = new FrameLayout(this);
        apps = new AppsView(this, this);
        content.addView(apps, new FrameLayout.LayoutParams(-1, -1));

        store = buildStoreWeb();
        storeP = new FrameLayout.LayoutParams(-1, -1);
        // The WebView gets a bottom margin from navReserveDp so the page ends above the floating
        // bar.
        storeP.bottomMargin = Ui.dp(this, navReserveDp());
        content.addView(store, storeP);

        // 提示叠在 WebView 之上（默认隐藏）
        storeErr = new TextView(this);
        storeErr.setBackgroundColor(0xFFFFFFFF);
        storeErr.setTextColor(Ui.c(this, R.color.ink2));
        storeErr.setTextSize(15);
        storeErr.setGravity(Gravity.CENTER);
        storeErr.setPadding(Ui.dp(this, 28), Ui.dp(this, 28), Ui.dp(this, 28), Ui.dp(this, 28));
        // Hidden until showStoreErr is given non-null text while the middle web page is showing.
        storeErr.setVisibility(View.GONE);
        content.addView(storeErr, new FrameLayout.LayoutParams(-1, -1));

        me = new MeView(this, this);
        content.addView(me, new FrameLayout.LayoutParams(-1, -1));
        return content;
    }

    /** 中间这屏：直接加载服务器上的 m.html。 */
    private android.webkit.WebView buildStoreWeb() {
        android.webkit.WebView w = new android.webkit.WebView(this);
        android.webkit.WebSettings s = w.getSettings();
        // JavaScript and DOM storage are on because the page keeps its login in localStorage,
        // which copyWebToken and clearWebTokenThen read and clear through evaluateJavascript; file
        // and content access are off and nothing is served from cache.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        w.setBackgroundColor(0xFFFFFFFF);
        w.setWebViewClient(new android.webkit.WebViewClient() {
            // 只有载入的是服务器上的页才收掉提示
            @Override public void onPageFinished(android.webkit.WebView v, String url) {
                String base = Store.base(MainActivity.this);
                // A page outside the server base, such as about:blank, keeps the hint;
                // grabStoreToken applies the same base-prefix test before reading the token.
                if (url != null && !base.isEmpty() && url.startsWith(base)) showStoreErr(null);
                grabStoreToken(url);
            }
            @Override public void onReceivedError(android.webkit.WebView v, android.webkit.WebResourceRequest req, android.webkit.WebResourceError e) {
                // Only a main-frame failure shows the overlay; a failed image or script request
                // leaves the page as it is.
                if (req.isForMainFrame()) showStoreErr(WebActivity.errText(String.valueOf(req.getUrl()), e.getErrorCode()));
            }
        });
        return w;
    }
    private void showStoreErr(String text) {
        if (storeErr == null) return;
        // Null hides the overlay on any screen.
        if (text == null) storeErr.setVisibility(View.GONE);
        // Only over the middle web page: a late error or a reload from another screen leaves it
        // hidden, and setTab(Nav.T_PAGE) loads again.
        else if (tab == Nav.T_PAGE && !stockPage()) { storeErr.setText(text); storeErr.setVisibility(View.VISIBLE); }
    }

    /** 载中间屏：服务器、账号或页变了才整页载入，否则只 reload。 */
    private void loadStore() {
        // Three outcomes: the stock key goes to the native StoreView, no server shows a hint over
        // a blank page, otherwise the WebView loads or reloads.
        if (store == null) return;
        if (stockPage()) { showStoreErr(null); showStoreView(); return; }
        String base = Store.base(this);
        if (base.isEmpty()) {  // 没地址：清空页面，给一句行动指令
            // Reset so that once an address exists, the next call does a full load instead of
            // reloading the blank page.
            storeLoaded = false;
            store.loadUrl("about:blank");
            showStoreErr("还没连上厂里那台电脑。\n\n去「我的 → 当前服务器」扫一下码，或者手输地址。");
            return;
        }
        String tok = Store.token(this);
        String path = storePath.isEmpty() ? "stock" : storePath;
        // Worked case: loaded with base A, token T, page p. Same A, T and p gives a plain reload.
        // Token T2 sets tokChange and reload, so the old web login is cleared first. Page q sets
        // only pageChange, a full load without clearing.
        boolean tokChange = storeLoaded && !tok.equals(storeToken);
        boolean reload = storeLoaded && (!base.equals(storeBase) || tokChange);
        boolean pageChange = storeLoaded && !path.equals(storeLoadedPath);
        if (storeLoaded && !reload && !pageChange) { store.reload(); return; }
        storeBase = base; storeToken = tok; storeLoaded = true; storeLoadedPath = path;
        // e.g. page key orders on base B becomes B/m.html?tab=orders&nav=0 before
        // WebActivity.withToken gets it.
        String url = WebActivity.withToken(this, base + "/m.html?tab=" + path + "&nav=0");
        if (tokChange) clearWebTokenThen(url);
        else store.loadUrl(url);
    }

    /** 账号换了：先清掉网页里旧的登录信息，再载入新地址。 */
    private void clearWebTokenThen(String url) {
        String cur = null;
        try { cur = store.getUrl(); } catch (Throwable ignore) {}
        // A null URL or an about: page goes straight to loadUrl without running the clearing
        // script.
        if (cur != null && !cur.startsWith("about:")) {
            store.evaluateJavascript("(function(){try{localStorage.removeItem('erp_token');localStorage.removeItem('erp_name');}catch(e){}})()",
                    v -> store.loadUrl(url));
            return;
        }
        store.loadUrl(url);
    }

    /** 中间屏载完服务器上的页后，把网页里的登录令牌拷回本机。 */
    private void grabStoreToken(String url) {
        if (store == null) return;
        String base = Store.base(this);
        // Only pages under the current server base count, so about:blank or another site never
        // feeds a token into Store.
        if (url == null || base.isEmpty() || !url.startsWith(base)) return;
        copyWebToken();
    }

    /** 读网页 localStorage 的 erp_token；与本机不同则存下并刷新资料。 */
    private void copyWebToken() {
        if (store == null) return;
        String base = Store.base(this);
        if (base.isEmpty()) return;
        // The value comes back later on the callback as a JSON-encoded string and is passed
        // through WebActivity.unquote.
        store.evaluateJavascript("(function(){try{return localStorage.getItem('erp_token')||''}catch(e){return ''}})()",
                v -> {
                    String t = WebActivity.unquote(v);
                    // Stops when the page has no token, holds the same one, or holds the one it was
                    // loaded with or gave last, so repeated finishes and resumes write nothing and a
                    // token that expired or was logged out here doesn't come back.
                    if (t.isEmpty() || t.equals(Store.token(this)) || t.equals(storeToken)) return;
                    // Writing both Store and storeToken keeps the next loadStore from seeing a
                    // token change and clearing the page the token came from.
                    Store.setToken(this, t);
                    storeToken = t;
                    // With name and capabilities already stored the nav is rebuilt at once;
                    // otherwise the profile is fetched first, and onProfileReady runs whatever
                    // code comes back.
                    if (!Store.userName(this).isEmpty() && Store.capsKnown(this)) onProfileReady();
                    else Profile.sync(this, base, t, code -> onProfileReady());
                });
    }

    // ---- 底部导航 ----
    private void buildNav() {
        navBar = new Frosted(this, 30f);
        navBar.source(content);  // 取景=内容层
        paintNav();
    }

    /** 按当前账号重建导航项。*/
    private void paintNav() {
        if (navBar == null) return;
        // Slots and nav items are cleared and rebuilt together so index k in one list matches
        // index k in the other, which applyNavState relies on.
        slots.clear();
        slots.addAll(Nav.slots(this));
        navBar.row().removeAllViews(); navItems.clear();
        for (Nav.Slot s : slots) addNav(s);
        applyNavState();
    }

    private static final class NavItem {
        /**
         * applyNavState reads only icon and text; addNav passes null and zeros for the rest.
         */
        FrameLayout box; ImageView icon; TextView text; int on, off;
        NavItem(FrameLayout box, ImageView i, TextView t, int on, int off) { this.box = box; this.icon = i; this.text = t; this.on = on; this.off = off; }
    }

    private void addNav(Nav.Slot s) {
        LinearLayout it = new LinearLayout(this); it.setOrientation(LinearLayout.VERTICAL); it.setGravity(Gravity.CENTER);
        ImageView ic = new ImageView(this); ic.setImageResource(s.icon); ic.setColorFilter(Ui.c(this, R.color.t4));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Ui.dp(this, 21), Ui.dp(this, 21)); it.addView(ic, ip);
        TextView tv = Ui.label(this, s.label, 10, Ui.c(this, R.color.t4)); tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.topMargin = Ui.dp(this, 2); it.addView(tv, tp);
        // Nav.T_SCAN = 扫码，其余为切屏
        it.setOnClickListener(v -> {
            // Scan opens a separate activity for a result instead of switching screens, so the
            // current tab and its highlight stay as they were.
            if (s.target == Nav.T_SCAN) startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN);
            else { if (s.target == Nav.T_PAGE) storePath = s.tab; setTab(s.target); }
        });
        // Width 0 with weight 1 splits the row evenly among the slots.
        navBar.row().addView(it, new LinearLayout.LayoutParams(0, -1, 1));
        navItems.add(new NavItem(null, ic, tv, 0, 0));
    }

    private void applyNavState() {
        for (int k = 0; k < navItems.size() && k < slots.size(); k++) {
            NavItem it = navItems.get(k);
            // Any slot whose target is T_PAGE lights up whenever the middle screen shows,
            // whichever page key it carries.
            boolean on = slots.get(k).target == tab;
            it.icon.setColorFilter(Ui.c(this, on ? R.color.g800 : R.color.t4));
            it.text.setTextColor(Ui.c(this, on ? R.color.g800 : R.color.t4));
            it.text.setTypeface(on ? android.graphics.Typeface.DEFAULT_BOLD : null);
        }
    }

    /** 本地切屏。*/
    private void setTab(int t) {
        tab = t;
        // Entering the middle screen with no page chosen picks Nav's default key.
        if (t == Nav.T_PAGE && storePath.isEmpty()) storePath = Nav.defaultTab(this);
        // Each screen is hidden unless t selects it; on the middle screen the stock key shows
        // StoreView and any other key shows the WebView.
        Ui.gone(apps, t != Nav.T_APPS);
        Ui.gone(store, t != Nav.T_PAGE || stockPage());
        if (storeView != null) Ui.gone(storeView, t != Nav.T_PAGE || !stockPage());
        Ui.gone(me, t != Nav.T_ME);
        // Leaving the middle screen always drops the error overlay.
        if (t != Nav.T_PAGE) showStoreErr(null);
        applyNavState();
        // Posted rather than called, so the resample runs after the current visibility changes
        // have been handled.
        if (navBar != null) navBar.post(() -> navBar.refresh());
        // Each branch refreshes what its screen shows; copying the web token first on home and Me
        // lets a login made inside the web page appear there.
        if (t == Nav.T_APPS) { copyWebToken(); apps.refreshUser(); apps.setNotice(""); loadErpVersion(); ensureProfile(); }
        else if (t == Nav.T_PAGE) { loadStore(); loadErpVersion(); }
        else { copyWebToken(); me.refresh(); loadErpVersion(); ensureProfile(); }
    }

    /** 头一回到仓库页才建 StoreView（建好就拉数），叠在 WebView 之上、同一份 storeP；之后只重拉。 */
    private void showStoreView() {
        // Only the first call constructs StoreView; later calls just reload its data.
        if (storeView != null) { storeView.load(); return; }
        storeView = new StoreView(this, this);
        // One above the WebView's index keeps storeErr and MeView stacked over it.
        content.addView(storeView, content.indexOfChild(store) + 1, storeP);
        Ui.gone(storeView, tab != Nav.T_PAGE);  // refreshStore/logout can get here from another screen
    }

    /** 中间页的 key（空=stock）是 stock：用原生 StoreView。 */
    private boolean stockPage() { return "stock".equals(storePath.isEmpty() ? "stock" : storePath); }

    @Override public void openTab(String tabKey) {
        // Refuses only when the account has no middle page and no key was named; a named key opens
        // even then.
        if (!Nav.hasMiddle(this) && (tabKey == null || tabKey.isEmpty())) {
            Toast.makeText(this, "这个账号还没分到能看的页。让老板在电脑上给他一个权限组。", Toast.LENGTH_LONG).show();
            return;
        }
        // Null becomes "", so setTab picks the default page.
        storePath = tabKey == null ? "" : tabKey;
        setTab(Nav.T_PAGE);
    }

    /**
     * Reset by openLogin and logout so a new login gets its own automatic sync.
     */
    private boolean profileTried;  // 会话内只自动同步一次
    /**
     * Set while a sync is pending, so a second call can't start another before the callback clears
     * it.
     */
    private boolean syncingProfile;

    /** 有服务器和令牌但缺用户资料时，同步一次资料。*/
    private void ensureProfile() {
        String base = Store.base(this), tok = Store.token(this);
        if (base.isEmpty() || tok.isEmpty()) return;
        // Nothing to fetch once both name and capabilities are stored.
        if (!Store.userName(this).isEmpty() && Store.capsKnown(this)) return;
        if (syncingProfile || profileTried) return;
        syncingProfile = true; profileTried = true;
        // The result code is ignored, so even a failed sync repaints with whatever Store holds.
        Profile.sync(this, base, tok, code -> {
            syncingProfile = false;
            onProfileReady();
        });
    }

    /** 资料到手：重绘导航，刷新首页与"我的"。*/
    private void onProfileReady() {
        if (navBar != null) paintNav();
        if (apps != null) { apps.rebuild(); apps.refreshUser(); }
        if (me != null) me.refresh();
    }

    private void loadErpVersion() {
        String base = Store.base(this);
        if (base.isEmpty()) return;
        Net.getAsync(base + "/api/version", 4000, r -> {
            if (!r.ok()) return;  // 离线：留空，"我的"不标版本
            // The Me screen redraws to show the version; on home the official check runs here
            // because it needs erpVersion set first.
            try { erpVersion = new org.json.JSONObject(r.body).optString("version", ""); if (tab == Nav.T_ME) me.refresh(); if (tab == Nav.T_APPS) checkOfficial(); }
            catch (Exception ignore) {}
        });
    }

    @Override public String server() { return Store.base(this); }

    /**
     * Checked in order: no server opens server setup, no token opens login, otherwise the middle
     * screen opens on its default page.
     */
    @Override public void enterStore() {
        String base = Store.base(this);
        if (base.isEmpty()) { startActivity(new Intent(this, ServerActivity.class)); return; }
        if (Store.token(this).isEmpty()) { openLogin(); return; }
        storePath = "";
        setTab(Nav.T_PAGE);
    }

    @Override public void openLogin() {
        if (Store.base(this).isEmpty()) {
            Toast.makeText(this, "先扫电脑上的码绑一下，再登录", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, ServerActivity.class));
            return;
        }
        // Cleared so ensureProfile may sync again after this login.
        profileTried = false;
        startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
    }

    @Override public void openOrders() { startActivity(new Intent(this, OrdersActivity.class)); }
    @Override public void openMoney(boolean payable) {
        Intent i = new Intent(this, MoneyActivity.class); i.putExtra("side", payable ? "ap" : "ar"); startActivity(i);
    }
    @Override public void openMaterial(boolean issue) {
        Intent i = new Intent(this, MaterialActivity.class); i.putExtra("issue", issue); startActivity(i);
    }

    @Override public void openServer() { startActivity(new Intent(this, ServerActivity.class)); }

    /** 令牌失效：清掉令牌，回首页，重新登录。*/
    @Override public void toLogin() {
        Store.clearToken(this);
        // Switching to home first means the login screen returns to home unless login stores a
        // token, in which case onActivityResult moves to the middle screen.
        setTab(Nav.T_APPS);
        apps.refreshUser();
        String base = Store.base(this);
        if (base.isEmpty()) { Toast.makeText(this, "还没连上厂里那台电脑，先扫码或输个地址", Toast.LENGTH_LONG).show(); startActivity(new Intent(this, ServerActivity.class)); }
        else { Toast.makeText(this, "登录过期了，重新登一次就好", Toast.LENGTH_SHORT).show(); openLogin(); }
    }

    @Override public void openWeb(String path) {
        Intent i = new Intent(this, WebActivity.class); i.putExtra("url", path); startActivity(i);
    }

    @Override public String appVersion() {
        // Falls back to "?" when the package info can't be read.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return "?"; }
    }
    @Override public String erpVersion() { return erpVersion; }
    @Override public void refreshStore() { loadStore(); loadErpVersion(); Toast.makeText(this, "刷新了", Toast.LENGTH_SHORT).show(); }

    /**
     * checkOfficial shows a notice only when erpVersion is already known from an earlier version
     * fetch.
     */
    @Override public void checkUpdate() { Update.checkNow(this); checkOfficial(); }

    /** 退出登录：清网页 cookie 与本机用户信息，回首页。*/
    @Override public void logout() {
        try {
            // The null callback means removal is not waited on; flush then persists the cookie
            // store.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } catch (Throwable t) {
            CrashLog.log("退登录时清网页数据失败：" + t);
        }
        // User data is cleared before repainting so paintNav, both screens and loadStore all read
        // the logged-out state; setTab then returns to home.
        Store.clearUser(this);
        profileTried = false;
        paintNav();
        apps.rebuild();
        apps.refreshUser();
        me.refresh();
        loadStore();
        setTab(Nav.T_APPS);
        Toast.makeText(this, "退出了。下次进来要重新登。", Toast.LENGTH_LONG).show();
    }

    /** 查官方最新版本，比当前 ERP 新就在首页提示。*/
    private void checkOfficial() {
        String hub = getString(R.string.official_hub);
        Net.getAsync(hub + "/api/latest-version", 4000, r -> {
            if (!r.ok()) return;
            try {
                String ver = new org.json.JSONObject(r.body).optString("version", "");
                // Fmt.cmp above 0 means the hub's version is newer; an empty version on either
                // side shows nothing.
                if (!ver.isEmpty() && !erpVersion.isEmpty() && Fmt.cmp(ver, erpVersion) > 0)
                    apps.setNotice("新版本 " + ver + " 已发布，装新版之前先把账备份一份");
            } catch (Exception ignore) {}
        });
    }

    @Override protected void onResume() {
        super.onResume();
        if (apps == null) return;  // 启动出错，只剩说明页
        // Copies first so a login made in the web page while away counts before the refresh; this
        // also runs right after onCreate, where profileTried stops a second sync.
        copyWebToken();
        if (tab == Nav.T_APPS) { apps.refreshUser(); ensureProfile(); }
        else if (tab == Nav.T_PAGE) loadStore();
        else { me.refresh(); ensureProfile(); }
        if (navBar != null) navBar.post(() -> navBar.refresh());
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success is judged by a stored token, not by resultCode; onProfileReady repaints before
        // the middle screen opens on its default page.
        if (requestCode == REQ_LOGIN && !Store.token(this).isEmpty()) {  // 登录成功→进中间屏默认页
            onProfileReady(); storePath = "";
            setTab(Nav.T_PAGE);
        } else if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null) {
            // If goto_tab is present, it switches screens and any result_url is ignored.
            // The middle slot there is Nav's middle slot, so it opens that slot's page (the default).
            if (data.hasExtra("goto_tab")) { storePath = ""; setTab(data.getIntExtra("goto_tab", Nav.T_APPS)); }
            else {
                // 普通扫描结果：网址，用内置浏览器打开
                String url = data.getStringExtra("result_url");
                // A missing or empty URL opens nothing.
                if (url != null && !url.isEmpty()) { Intent i = new Intent(this, WebActivity.class); i.putExtra("url", url); startActivity(i); }
            }
        }
    }

    @Override public void onBackPressed() {
        if (tab != Nav.T_APPS) { setTab(Nav.T_APPS); return; }  // 不在首页时返回先回首页
        super.onBackPressed();
    }
}
