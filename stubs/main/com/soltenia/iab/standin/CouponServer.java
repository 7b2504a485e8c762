// Stand-in for the coupon (entitlement) server that a redeem asks. It has issued no coupons, so
// it refuses every code; no licence can be had from it.
package com.soltenia.iab.standin;

import java.util.Collections;
import java.util.Map;

final class CouponServer {
    /** Issued codes, and whether each is used: none were issued. */
    private static final Map<String, Boolean> ISSUED = Collections.emptyMap();

    private CouponServer() {}

    /** @return Why the code is refused: "INVALID" (not issued) or "CONSUMED" (used). */
    static String redeem(String code) {
        Boolean used = ISSUED.get(code);
        if (used == null) return "INVALID";
        return "CONSUMED";
    }
}
