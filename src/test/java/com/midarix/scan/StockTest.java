/*
 * Robolectric tests that drive the warehouse screens against a local ERP server that Stub starts
 * for each test, usually after logging in as one of two accounts. Each test builds an activity,
 * finds and taps views by their shown text through Stub, and polls with Stub.until so the main
 * looper keeps running while server replies arrive. Launches are checked by taking intents off the
 * shadow activity's started-activity queue in order, and dialogs are read from the latest one
 * shown.
 */
package com.midarix.scan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.midarix.scan.Stub.dialog;
import static com.midarix.scan.Stub.find;
import static com.midarix.scan.Stub.root;
import static com.midarix.scan.Stub.tap;
import static com.midarix.scan.Stub.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home cells, the 仓库 page, stocktake, materials with photos, requisition (jobs 5, 7–10). */
@RunWith(RobolectricTestRunner.class)
public class StockTest {
    /**
     * Two server logins: the tests expect the first account to see prices and money cells and the
     * second not to.
     */
    private static final String BOSS = "13812345678", WORKER = "13900001111";
    private Stub s;
    private Context app;

    /**
     * A fresh server on a free port for each test; app lets Store be set up before any activity
     * exists.
     */
    @Before public void up() { s = Stub.start(); app = RuntimeEnvironment.getApplication(); }
    @After public void down() { s.close(); }

    /** Job 5: each home cell lands where it should. */
    @Test public void homeCells() {
        // Logging in before the activity is built means MainActivity starts with a server and
        // token already stored.
        s.login(app, BOSS, "boss123");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View r = root(a);
        // Taps wait until Store reports the account's capabilities known, because the money cell
        // below is decided by them.
        Stub.until(() -> Store.capsKnown(a));
        tap(r, "收货");
        WebView w = find(r, WebView.class, null);
        assertEquals(View.VISIBLE, w.getVisibility());
        // Only part of the URL is matched, since the loaded URL also carries the token (see
        // WebScanTest).
        assertTrue(shadowOf(w).getLastLoadedUrl().contains("/m.html?tab=receive&nav=0"));
        // Back returns home so the next cell is shown again; find only matches visible views.
        a.onBackPressed();
        tap(r, "查库存");
        // With a default of true, this passes only if the extra is present and false.
        assertFalse(started(a, MaterialActivity.class).getBooleanExtra("issue", true));
        tap(r, "领料");
        // The default of false means 领料 must set issue to true itself.
        assertTrue(started(a, MaterialActivity.class).getBooleanExtra("issue", false));
        tap(r, "查订单");
        started(a, OrdersActivity.class);
        // The account turns into the worker's (as when the page hands over another token): no money.
        s.login(a, WORKER, "cang123");
        // Syncs the profile with the worker's token; the wait below expects this to drop
        // erp.money.view from Store.
        Profile.sync(a, s.base, Store.token(a), null);
        Stub.until(() -> !Store.hasCap(a, "erp.money.view"));
        tap(r, "客户欠款");
        assertEquals("这个账号没有「看金额」的权限。要用请找管权限的人勾上。", ShadowToast.getTextOfLatestToast());
        // Null here shows the refused cell launched nothing and that the started() calls above
        // drained every earlier launch.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Job 7: after login the middle 仓库 page is StoreView with the seeded day; 收货 then 仓库 comes back to it. */
    @Test public void storePage() {
        // Built before login, so the 仓库 page is expected to pick up the server and token stored
        // afterwards.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View r = root(a);
        s.login(a, BOSS, "boss123");
        tap(r, "仓库");
        StoreView sv = find(r, StoreView.class, null);
        // texts includes hidden views, so the wait is on content: the first number and the seeded
        // rows appear only once data has loaded.
        Stub.until(() -> texts(sv).get(0).equals("3") && texts(sv).containsAll(List.of("余 40个", "余 12张", "平垫圈")));
        // Depth-first order gives count and label pairs: 3 in, 2 out, 2 running low.
        assertEquals(List.of("3", "今天进货", "2", "今天出货", "2", "快没了"), texts(sv).subList(0, 6));
        assertEquals(View.GONE, find(r, WebView.class, null).getVisibility());
        tap(sv, "开始盘点");
        started(a, CountActivity.class);
        tap(sv, "平垫圈");
        // A row opens WebActivity at base + "/s/" + its code, M-002 for 平垫圈.
        assertEquals(s.base + "/s/M-002", started(a, WebActivity.class).getStringExtra("url"));
        a.onBackPressed();
        tap(r, "收货");
        // The same StoreView instance is only hidden, so later checks can reuse sv.
        assertEquals(View.GONE, sv.getVisibility());
        // The scan page's middle slot comes back to 仓库 too, not to the last page opened.
        tap(r, "扫码");
        // Plays back the scan page returning goto_tab = Nav.T_PAGE, which should reveal the 仓库
        // page rather than 收货.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("goto_tab", Nav.T_PAGE));
        assertEquals(View.VISIBLE, sv.getVisibility());
        a.onBackPressed();
        tap(r, "收货");
        tap(r, "仓库");
        // Leaving for 收货 and tapping 仓库 again shows StoreView and keeps the WebView hidden.
        assertEquals(View.VISIBLE, sv.getVisibility());
        assertEquals(View.GONE, find(r, WebView.class, null).getVisibility());
    }

    /** Job 8: two lines counted, one off by 3; the stand-in finds one difference and the app says so. */
    @Test public void stocktake() {
        s.login(app, WORKER, "cang123");
        CountActivity a = Robolectric.buildActivity(CountActivity.class).setup().get();
        View r = root(a);
        // Submitting before anything is counted must only warn, even before the rows have loaded.
        tap(r, "交上去");
        assertTrue(texts(dialog()).contains("一样都还没数，先点下面的料填数。"));
        Stub.until(() -> texts(r).contains("六角螺栓"));
        tap(r, "六角螺栓");
        // With 37 entered, the expected 少 3 means the book figure compared against is 40.
        enter("37");
        tap(r, "平垫圈");
        // 800 must match its book figure exactly to read 对得上.
        enter("800");
        assertTrue(texts(r).containsAll(List.of("少 3", "对得上")));
        tap(r, "交上去");
        // Submission is asynchronous, so this waits for the result dialog counting one differing
        // line.
        Stub.until(() -> texts(dialog()).contains("有 1 样和账上不一样。差的数要在电脑上确认了，账才会改。"));
    }

    /** Job 9: thumbnails and prices; a camera shot is uploaded and listed. */
    @Test public void photos() throws Exception {
        // The token is kept to read the materials back straight from the server afterwards.
        String tk = s.login(app, BOSS, "boss123");
        MaterialActivity a = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        View r = root(a);
        Stub.until(() -> texts(r).contains("六角螺栓"));
        // The price line shows only because this account may see money.
        assertTrue(texts(r).containsAll(List.of("余 40个", "上回 ¥0.35")));
        Pic.Img thumb = find(r, Pic.Img.class, null);
        // The thumbnail loads in the background; a drawable appearing means the image arrived.
        Stub.until(() -> thumb.getDrawable() != null);
        tap(r, "六角螺栓");
        tap(dialog(), "拍张照上架");
        ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        // EXTRA_OUTPUT must name where the camera writes, because the result below carries no
        // data.
        assertNotNull(cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Puts a small file at cache/shot.jpg before the result, so the activity has a file to
        // upload.
        Files.write(new File(a.getCacheDir(), "shot.jpg").toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        Stub.until(() -> "照片传上去了".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject m = new JSONObject(s.get("/api/materials", tk)).getJSONArray("items").getJSONObject(0);
        assertEquals("M-001", m.getString("code"));
        // Two photos are expected listed for M-001 after this upload.
        assertEquals(2, m.getJSONArray("photos").length());
    }

    /** Job 10: an empty quantity sends nothing; a quantity is sent and waits for the warehouse. */
    @Test public void requisition() throws Exception {
        s.login(app, WORKER, "cang123");
        // issue=true opens the material list in requisition mode, as the 领料 cell does.
        Intent i = new Intent(app, MaterialActivity.class).putExtra("issue", true);
        MaterialActivity a = Robolectric.buildActivity(MaterialActivity.class, i).setup().get();
        View r = root(a);
        Stub.until(() -> texts(r).contains("平垫圈"));
        assertFalse(texts(r).contains("上回 ¥0.05"));  // the worker may not see money
        tap(r, "平垫圈");
        // Kept to prove that an empty answer opens no new dialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        enter("");
        // The pause and idle give any request sent by the empty answer time to come back and show
        // a dialog.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Still the same latest dialog, so nothing was sent or confirmed.
        assertSame(ask, ShadowDialog.getLatestDialog());
        tap(r, "平垫圈");
        enter("5");
        // A real quantity is sent and the app reports the requisition as issued.
        Stub.until(() -> texts(dialog()).contains("领料单发出去了"));
    }

    /** Sheet.number: non-numbers and negatives keep it open with the tip; empty answers null. */
    @Test public void numberRefusals() {
        Activity a = Robolectric.buildActivity(CountActivity.class).setup().get();
        // The -1.0 sentinel shows whether the callback ran; null later shows it ran with null.
        Double[] got = {-1.0};
        Sheet.number(a, "数", "", "", v -> got[0] = v);
        Dialog d = ShadowDialog.getLatestDialog();
        enter("abc");
        // A non-number keeps the sheet open and adds the tip.
        assertTrue(d.isShowing() && texts(dialog()).contains("这不是一个数字"));
        enter("-2");
        assertTrue(d.isShowing() && texts(dialog()).contains("数不可能是负的"));
        // Still -1.0: neither refused answer reached the callback.
        assertEquals(-1.0, got[0], 0);
        enter("");
        // An empty answer closes the sheet and reports null.
        assertFalse(d.isShowing());
        assertNull(got[0]);
    }

    /** StoreView: no server → its words; no token → 去登录; a stale token (401) → toLogin. */
    @Test public void storeViewEmptyAnd401() {
        // One-element arrays let the anonymous Host read a server that changes mid-test and count
        // toLogin calls.
        String[] srv = {""};
        int[] login = {0};
        StoreView v = new StoreView(app, new StoreView.Host() {
            public String server() { return srv[0]; }
            public void toLogin() { login[0]++; }
            public void openWeb(String p) {}
            public void openServer() {}
        });
        // Right after construction, with no server, the view already shows its message.
        assertTrue(texts(v).contains("还没连上厂里那台电脑。去「我的 → 当前服务器」绑一下。"));
        srv[0] = s.base;
        // A server is set but no token has been stored in this test, so loading should offer 去登录.
        v.load();
        tap(v, "去登录");
        assertEquals(1, login[0]);
        // A token the server rejects; load is expected to get a 401 and call toLogin by itself,
        // making the count 2.
        Store.setToken(app, "stale");
        v.load();
        Stub.until(() -> login[0] == 2);
        assertTrue(texts(v).contains("登录过期了，正在打开登录页…"));
    }

    /**
     * Takes the next started intent off the queue, so successive calls check launches in order;
     * with none queued, i is null and the test errors.
     */
    private static Intent started(Activity a, Class<?> k) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(k.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Types into the open number sheet and presses 好了. */
    private static void enter(String n) {
        // Text null finds the field whether shown or not.
        find(dialog(), EditText.class, null).setText(n);
        tap(dialog(), "好了");
    }
}
