/*
 * Checks MoneyActivity's two sides: "ar" lists what customers owe and "ap" what is owed to
 * suppliers, each as a total card followed by one card per partner, read through
 * OrdersActivityTest.cards as "title|amount". An account without money permission must get a
 * message instead of figures. Amounts are built with Fmt.yuan so the test does not fix a number
 * format.
 */
package com.midarix.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static com.midarix.scan.OrdersActivityTest.cards;

@RunWith(RobolectricTestRunner.class)
public class MoneyActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Stub s = Stub.start();

    @After public void close() { s.close(); }

    /**
     * The "side" extra picks the list and the title.
     */
    private Activity open(String side) {
        return Robolectric.buildActivity(MoneyActivity.class, new Intent(ctx, MoneyActivity.class).putExtra("side", side)).setup().get();
    }

    /** Job 12: ar and ap each show the total over one row per partner; an account without erp.money.view is told so. */
    @Test public void totalsAndRowsBySideAndNoPermission() {
        s.login(ctx, "13812345678", "boss123");
        Activity ar = open("ar");
        Stub.until(() -> cards(ar).size() == 3);
        assertEquals("客户欠款", ar.getTitle().toString());
        // The total card equals the sum of the rows: 10000 + 5600 = 15600.
        assertEquals(Arrays.asList("客户一共欠|" + Fmt.yuan(15600), "顺达机械|" + Fmt.yuan(10000), "恒通电器|" + Fmt.yuan(5600)), cards(ar));
        Activity ap = open("ap");
        Stub.until(() -> cards(ap).size() == 2);
        assertEquals("欠供应商", ap.getTitle().toString());
        assertEquals(Arrays.asList("一共欠供应商|" + Fmt.yuan(4325), "华东钢材|" + Fmt.yuan(4325)), cards(ap));

        // Logging in as a second account replaces the stored token for the next activity.
        s.login(ctx, "13900001111", "cang123");
        Activity w = open("ar");
        // Only the permission message is expected, matched by its "看金额" wording.
        Stub.until(() -> cards(w).toString().contains("看金额"));
    }
}
