/*
 * Robolectric tests of MainActivity against a Stub server. A start with a corrupt saved setting
 * must fall into the crash page; a normal start shows the nav and tab switching; the home page
 * shows today's figures and an expired-login notice; the me page shows the account and logs out.
 * Each test builds its own Stub, closed in close().
 */
package com.midarix.scan;

import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.midarix.scan.Stub.dialog;
import static com.midarix.scan.Stub.find;
import static com.midarix.scan.Stub.root;
import static com.midarix.scan.Stub.tap;
import static org.junit.Assert.*;

/** Jobs 1, 4 and 15 through MainActivity with the stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test starts its own Stub here.
     */
    private final Stub s = Stub.start();

    @After public void close() { s.close(); }

    private View start() { return root(Robolectric.buildActivity(MainActivity.class).setup().get()); }

    @Test public void startShowsScreensOrCrashPage() {
        // A start that throws (a broken saved setting, read by the nav or by the home page being
        // built) gives the crash page with the saved summary.
        for (String key : new String[]{"user_tabs", "user_caps_known"}) {
            // Clearing first leaves only this one wrong-typed value in the "scan" preferences, so
            // the start fails reading it with a ClassCastException.
            ctx.getSharedPreferences("scan", 0).edit().clear().putInt(key, 1).commit();
            View bad = start();
            // The saved summary must name the exception and be shown on the crash page itself.
            String brief = CrashLog.brief(ctx);
            assertTrue(brief, brief.contains("ClassCastException"));
            assertNotNull(find(bad, "一启动就出问题"));
            assertNotNull(find(bad, brief));
        }

        // Preferences are reset so the normal start that follows is not broken by the last bad
        // key.
        ctx.getSharedPreferences("scan", 0).edit().clear().commit();
        s.login(ctx, "13812345678", "boss123");
        View root = start();
        Stub.until(() -> find(root, "仓库") != null);
        assertNotNull(find(root, "常用功能"));
        for (String n : new String[]{"应用", "扫码", "我的"}) assertNotNull(n, find(root, n));
        tap(root, "仓库");
        assertNotNull(find(root, "开始盘点"));
        // Switching to the stock tab removes the home grid's heading.
        assertNull(find(root, "常用功能"));
        tap(root, "我的");
        assertNotNull(find(root, "退出登录"));
        // help carries the last crash
        tap(root, "帮助中心");
        // The help dialog reports the crash recorded by the loop above.
        assertNotNull(find(dialog(), "上次出过问题"));
    }

    @Test public void homeShowsTodayAndExpiredLogin() {
        s.login(ctx, "13812345678", "boss123");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = root(a);
        // Waits for both the receivable figure and the user's name before checking the other home
        // figures.
        Stub.until(() -> find(root, "¥15,600 未收") != null && find(root, "王老板") != null);
        for (String t : new String[]{"宏达五金厂", "3", "2", "1 张采购单等到货", "1 张销售单待发走",
                "5 种料 · 2 种快没", "2 张工单在做", "待收货 · 1 张单"}) assertNotNull(t, find(root, t));

        // A token the server doesn't know: the home page says the login expired.
        Store.setToken(ctx, "not-a-token");
        // A fresh MainActivity reads the rejected token and must show the expired notice on top of
        // the logged-out card.
        View home = start();
        Stub.until(() -> find(home, "登录过期了，点最上面那张卡") != null);
        assertNotNull(find(home, "还没登录"));
    }

    @Test public void meShowsAccountAndLogsOut() {
        s.login(ctx, "13812345678", "boss123");
        View root = start();
        // Waits for caps to arrive so the account dialog has its permission summary.
        Stub.until(() -> Store.capsKnown(ctx));
        tap(root, "我的");
        tap(root, "王老板");
        View d = dialog();
        // The phone is shown masked, and the caps line gives a count plus a sample.
        for (String t : new String[]{"手机号：138****5678", "上次登录：刚刚", "能做的事：6 项 · 开单收发货、查库存…"})
            assertNotNull(t, find(d, t));
        tap(root, "退出登录");
        tap(dialog(), "退出");
        // Logging out clears token and name, and the page falls back to the logged-out card.
        assertEquals("", Store.token(ctx));
        assertEquals("", Store.userName(ctx));
        assertNotNull(find(root, "还没登录"));
    }
}
