/*
 * Checks that OrdersActivity lists four cards for the boss account and reads two of them through
 * cards, which flattens each card's texts with "|". cards is shared with MoneyActivityTest.
 */
package com.midarix.scan;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.midarix.scan.Stub.texts;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {
    private final Stub s = Stub.start();

    @After public void close() { s.close(); }

    /** Job 11: the boss sees purchase and sales orders, each with its partner, amount and progress. */
    @Test public void listsBothKindsWithAmounts() {
        s.login(RuntimeEnvironment.getApplication(), "13812345678", "boss123");
        Activity a = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        // Waits until the reply has been turned into four cards.
        Stub.until(() -> cards(a).size() == 4);
        List<String> c = cards(a);
        // The date is matched with ".+" so the check does not depend on the server's dates; cards
        // keep the server's order, purchase at 0 and sales at 2.
        assertTrue(c.get(0), c.get(0).matches("CG-001 · 采购\\|华东钢材 · .+\\|" + Fmt.yuan(4325) + "\\|待收货"));
        assertTrue(c.get(2), c.get(2).matches("XS-001 · 销售\\|顺达机械 · .+\\|" + Fmt.yuan(12800) + "\\|待发货"));
    }

    /** Each card of the page's column as its texts joined by "|". */
    static List<String> cards(Activity a) {
        // Walks content, its first child, then that child's first child to reach the page; this
        // breaks if the page's view nesting changes.
        ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ViewGroup col = (ViewGroup) page.getChildAt(1);  // under the title
        List<String> out = new ArrayList<>();
        // Each card's texts come out left side first, then amount and status.
        for (int i = 0; i < col.getChildCount(); i++) out.add(String.join("|", texts(col.getChildAt(i))));
        return out;
    }
}
