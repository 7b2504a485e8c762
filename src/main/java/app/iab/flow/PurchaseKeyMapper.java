/*
 * Maps a SKU string to a new ItemKey pairing IabUnlockProvider.ItemType.PURCHASE with that SKU.
 */
package app.iab.flow;

import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.util.function.Function;

import util.ItemKey;

public final class PurchaseKeyMapper implements Function {

    @Override
    public final Object apply(Object o) {
        String sku = (String) o;
        IabUnlockProvider.ItemType itemType = IabUnlockProvider.ItemType.PURCHASE;
        return new ItemKey<>(itemType, sku);
    }
}
