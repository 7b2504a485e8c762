/*
 * Wraps a product id string in a new b_2, built from an a_2 whose a field holds the id; a null id
 * is rejected.
 */
package app.iab.flow;

import java.util.function.Function;

public final class ProductIdMapper implements Function {

    @Override
    public final Object apply(Object o) {
        String productId = (String) o;
        com.android.billingclient.api.c_2.b_2.a_2 productBuilder = new com.android.billingclient.api.c_2.b_2.a_2();
        productBuilder.a = productId;
        if (productId != null) {
            return new com.android.billingclient.api.c_2.b_2(productBuilder);
        }
        // The id is stored before the null check, so a null id still ends here with
        // IllegalArgumentException instead of producing an object.
        throw new IllegalArgumentException("Product id must be provided.");
    }
}
