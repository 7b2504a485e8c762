// Stand-in for the print shop's server, behind the SDK's (co.velvitro) tasks and payment screen:
// currencies, shipping methods per country, coupons, saved designs, orders and their payment.
package co.velvitro.sdk.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import co.velvitro.sdk.model.Coupon;
import co.velvitro.shared.model.Shipping;
import co.velvitro.shared.util.ClothManager.Prices;

public final class Shop {
    /** An order waiting for its payment, or paid. */
    public static final class Order {
        public final String id;
        public final String address;
        public final float amount;
        public boolean paid;

        Order(String id, String address, float amount) {
            this.id = id;
            this.address = address;
            this.amount = amount;
        }
    }

    private static final Map<String, String> designs = new HashMap<>();
    private static final Map<String, Order> orders = new HashMap<>();
    private static int orderCount;

    private Shop() {
    }

    /** The currency of a quote: the one asked for where the shop sells in it, else US dollars. */
    static String currency(String requested) {
        return Arrays.asList(Prices.CURRENCIES).contains(requested) ? requested : "USD";
    }

    /** Shipping methods to a country, costs in the currency (USD, HKD, EUR). */
    static List<Shipping> shippings(String country, String currency) {
        List<Shipping> list = new ArrayList<>();
        if ("HK".equals(country)) {
            list.add(new Shipping(3, "Local courier", "2-3 working days", new Prices(3f, 25f, 3f).forCurrency(currency)));
            list.add(new Shipping(1, "Standard", "Registered mail, 5-7 working days", new Prices(5f, 40f, 5f).forCurrency(currency)));
        } else {
            list.add(new Shipping(1, "Standard", "Registered airmail, 10-20 working days", new Prices(8f, 62f, 8f).forCurrency(currency)));
            list.add(new Shipping(2, "Express", "Courier, 3-5 working days", new Prices(20f, 156f, 19f).forCurrency(currency)));
        }
        return list;
    }

    /** The coupon of a code in the currency, or null for an unknown code. */
    static Coupon coupon(String code, String currency) {
        switch (code.trim().toUpperCase()) {
            case "SAVE10":
                return new Coupon(10f, 0f, 0);
            case "FIVEOFF":
                return new Coupon(0f, new Prices(5f, 40f, 5f).forCurrency(currency), 0);
            case "FREESHIP":
                return new Coupon(0f, 0f, 1);
            default:
                return null;
        }
    }

    static String sizeChartUrl(String country) {
        return "http://printshop.example/size-chart/?country=" + country;
    }

    /** Keeps a design and answers its token. */
    static synchronized String saveDesign(String canvasPath) {
        String token = "design-" + UUID.randomUUID();
        designs.put(token, canvasPath);
        return token;
    }

    static synchronized boolean hasDesign(String token) {
        return token != null && designs.containsKey(token);
    }

    /** Books an order for a design and answers the token its payment goes by. */
    static synchronized String placeOrder(String address, float amount) {
        String token = "pay-" + UUID.randomUUID();
        orders.put(token, new Order(String.format("VV%06d", ++orderCount), address, amount));
        return token;
    }

    /** Marks the order of a payment token paid; null for an unknown token. */
    public static synchronized Order pay(String token) {
        Order order = orders.get(token);
        if (order != null) {
            order.paid = true;
        }
        return order;
    }
}
