/*
 * Maps permission codes to the Chinese labels shown on the home grid. Output keeps the input order
 * with one entry per code, so its size always equals the input size.
 */
package com.midarix.scan;

import java.util.ArrayList;
import java.util.List;

/** 权限码 → 中文名（首页格子用到的那几项）。 */
final class Caps {
    private Caps() {}

    /** 认不出的码原样留着，这样个数和「N 项权限」对得上。 */
    static List<String> names(List<String> codes) {
        List<String> out = new ArrayList<>();
        for (String c : codes) out.add(name(c));
        return out;
    }

    private static String name(String code) {
        switch (code) {
            case "erp.doc.create": return "开单收发货";
            case "erp.stock.view": return "查库存";
            case "erp.production.report": return "报工";
            case "erp.issue.request": return "领料";
            case "erp.order.view": return "查订单";
            case "erp.money.view": return "看金额";
            // Unknown codes fall through unchanged rather than being dropped.
            default: return code;
        }
    }
}
