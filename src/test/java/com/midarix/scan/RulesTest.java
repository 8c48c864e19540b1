/*
 * Rule-level tests: numeric version order in Fmt.cmp, resource ids matching R, Nav slots following
 * tabs and group, Store's recent list and typed-code URL, the AppsView grid following caps with
 * capped badges, and ScanDecoder over a strided, padded frame.
 */
package com.midarix.scan;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** Rules the jobs rest on: version order, nav slots, recent list, home grid, QR frames. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void versionsCompareByNumber() {
        assertTrue(Fmt.cmp("1.10", "1.9") > 0);
        assertTrue(Fmt.cmp("2.3.0", "2.4.0") < 0);
        assertEquals(0, Fmt.cmp("v2.3.0", "2.3.0"));
        // Missing trailing parts compare equal to zeros and a leading "v" is ignored, while an
        // extra non-zero part makes the version greater.
        assertEquals(0, Fmt.cmp("2.3", "2.3.0"));
        assertTrue(Fmt.cmp("2.3.1", "2.3") > 0);
    }

    /** Each resource the code uses sits at the id R.java gives it (public.xml). */
    @Test public void resourcesAtRJavaIds() throws Exception {
        String[][] used = {{"color", "bg brand chev g100 g800 ink ink2 ink3 line ok pg red red_deep sep t1 t2 t3 t4 warn"},
                {"drawable", "ic_nav_apps ic_nav_count ic_nav_me ic_nav_orders ic_nav_scan ic_nav_store"},
                {"string", "app_name bad_qr official_hub permission_need"}, {"mipmap", "ic_launcher"}, {"xml", "file_paths"}};
        for (String[] t : used) {
            for (String n : t[1].split(" ")) {
                // Reads each R field by reflection and compares it with the id the runtime finds
                // by name.
                int id = Class.forName("com.midarix.scan.R$" + t[0]).getField(n).getInt(null);
                assertEquals(t[0] + "/" + n, id, ctx.getResources().getIdentifier(n, t[0], ctx.getPackageName()));
            }
        }
        assertEquals("很简单进销存", ctx.getString(R.string.app_name));
    }

    private static Store.Tab tab(String key, String title) { return new Store.Tab(key, title, ""); }

    @Test public void navMiddleSlot() {
        // With no tabs there are four slots and the middle one is the stock page.
        Store.setTabs(ctx, Collections.emptyList());
        assertEquals(4, Nav.slots(ctx).size());
        assertEquals("仓库", Nav.middle(ctx).label);
        assertEquals("stock", Nav.middle(ctx).tab);

        Store.setTabs(ctx, Arrays.asList(tab("receive", "收货"), tab("ship", "发货")));
        // With only receive and ship there is no middle slot, three slots remain, and the first
        // tab becomes the default.
        assertNull(Nav.middle(ctx));
        assertEquals(3, Nav.slots(ctx).size());
        assertEquals("receive", Nav.defaultTab(ctx));

        Store.setTabs(ctx, Arrays.asList(tab("count", "盘点"), tab("orders", "订单")));
        assertEquals("订单", Nav.middle(ctx).label);
        // With an orders tab the middle label follows the group name.
        Store.setProfile(ctx, "", "", "", "采购组", "", null, false);
        assertEquals("采购", Nav.middle(ctx).label);
        Store.setProfile(ctx, "", "", "", "销售组", "", null, false);
        assertEquals("销售", Nav.middle(ctx).label);
    }

    @Test public void recentListAndTypedCode() {
        assertEquals("", Store.urlFor(ctx, "M-001"));
        // Nine URLs are remembered but the list keeps eight, newest first, so M-001 drops out.
        for (int i = 1; i <= 9; i++) Store.remember(ctx, "http://127.0.0.1:8765/s/M-00" + i + "?k=K1");
        List<Store.Item> r = Store.recent(ctx);
        assertEquals(8, r.size());
        assertEquals("M-009", r.get(0).code);
        assertEquals("M-002", r.get(7).code);
        Store.setLabel(ctx, "M-003", "螺栓架");
        // Remembering an existing code moves it to the front without a duplicate and keeps its
        // label.
        Store.remember(ctx, "http://127.0.0.1:8765/s/M-003?k=K1");
        r = Store.recent(ctx);
        assertEquals(8, r.size());
        assertEquals("M-003", r.get(0).code);
        assertEquals("螺栓架", r.get(0).label);
        // A typed code is trimmed and its space percent-encoded in the built URL.
        assertEquals("http://127.0.0.1:8765/s/A%201?k=K1", Store.urlFor(ctx, " A 1 "));
    }

    @Test @SuppressWarnings("unchecked")
    public void homeGridFollowsCapsAndBadges() throws Exception {
        Store.setProfile(ctx, "李仓管", "13900001111", "仓管", "仓库组", "宏达五金厂",
                Arrays.asList("erp.doc.create", "erp.stock.view", "erp.issue.request"), true);
        AppsView v = new AppsView(ctx, null);
        for (String t : new String[]{"收货", "发货", "查库存", "领料", "拍照"}) assertNotNull(t, Stub.find(v, t));
        for (String t : new String[]{"报工", "查订单", "客户欠款"}) assertNull(t, Stub.find(v, t));

        Home.Stats st = new Home.Stats();
        st.recv = 150;
        st.ship = 0;
        // applyStats and cellBadge are private, so they are reached through reflection.
        Method apply = AppsView.class.getDeclaredMethod("applyStats", Home.Stats.class);
        apply.setAccessible(true);
        apply.invoke(v, st);
        Field f = AppsView.class.getDeclaredField("cellBadge");
        f.setAccessible(true);
        Map<String, TextView> badge = (Map<String, TextView>) f.get(v);
        // 150 shows as "99+", while a zero count hides the badge.
        assertEquals("99+", badge.get("收货").getText().toString());
        assertEquals(View.VISIBLE, badge.get("收货").getVisibility());
        assertEquals(View.GONE, badge.get("发货").getVisibility());
    }

    @Test public void qrFrameDecodes() throws Exception {
        String url = "http://127.0.0.1:8765/s/M-001?k=abc";
        BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 200);
        // rs = 2w + 8: two bytes per pixel plus eight bytes of padding per row.
        int w = m.getWidth(), h = m.getHeight(), rs = 2 * w + 8;
        // A camera-like Y plane: every other byte, rows padded.
        ByteBuffer buf = ByteBuffer.allocate(rs * h);
        // Dark modules become 0 and light ones 255 on even bytes, leaving the odd bytes unused.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) buf.put(y * rs + 2 * x, (byte) (m.get(x, y) ? 0 : 255));
        byte[] gray = ScanDecoder.luminance(buf, w, h, rs, 2);
        ScanDecoder d = new ScanDecoder();
        assertEquals(url, d.decode(gray, w, h, 0));
        assertEquals(url, d.decode(gray, w, h, 90));
        // A blank frame holds no code and gives null.
        assertNull(d.decode(new byte[w * h], w, h, 0));
        // One row short of rs*h fails the length check, since (h-1)*rs + (w-1)*2 + 1 bytes are
        // needed.
        assertNull(ScanDecoder.luminance(ByteBuffer.allocate(rs * (h - 1)), w, h, rs, 2));
    }
}
