// Stand-in for the print shop SDK's (co.velvitro) catalogue of clothes: categories (styles) with
// their colours, sizes and print areas, price tables per currency, and the current choice.
package co.velvitro.shared.util;

import android.graphics.RectF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import co.velvitro.sdk.model.ClothImages;
import co.velvitro.shared.model.CartItem;
import co.velvitro.shared.model.ClothCategory;
import co.velvitro.shared.model.ClothColor;
import co.velvitro.shared.model.SizeOption;

public class ClothManager {
    private static final String IMAGES = "file:///android_asset/co_velvitro/";
    private static ClothManager instance;

    public final List<ClothCategory> categories = new java.util.ArrayList<>();
    public ClothCategory selectedCategory;
    public ClothColor selectedColor;
    public List<SizeOption> sizes;
    public SizeOption selectedSize;
    private final Map<String, Prices> prices = new HashMap<>();
    private final Map<String, ClothImages> images = new HashMap<>();

    /** Prices of one table in each currency the shop sells in. */
    public static class Prices {
        public static final String[] CURRENCIES = {"USD", "HKD", "EUR"};
        private final float[] values;

        public Prices(float... values) {
            this.values = values;
        }

        public float forCurrency(String currency) {
            for (int i = 0; i < CURRENCIES.length; i++) {
                if (CURRENCIES[i].equals(currency)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("No price in " + currency);
        }
    }

    public static synchronized ClothManager getInstance() {
        if (instance == null) {
            instance = new ClothManager();
        }
        return instance;
    }

    private ClothManager() {
        ClothColor white = new ClothColor(1, "white", 0xFFFFFFFF);
        ClothColor black = new ClothColor(2, "black", 0xFF212121);
        ClothColor red = new ClothColor(3, "red", 0xFFC62828);
        ClothColor navy = new ClothColor(4, "navy", 0xFF1A237E);

        ClothCategory tee = new ClothCategory(1, "T-shirt", new RectF(88, 90, 233, 296));
        tee.colors.add(white);
        tee.colors.add(black);
        tee.colors.add(red);
        tee.colors.add(navy);
        tee.sizes.add(new SizeOption(1, "S", "TS", "tee", false));
        tee.sizes.add(new SizeOption(2, "M", "TM", "tee", false));
        tee.sizes.add(new SizeOption(3, "L", "TL", "tee", false));
        tee.sizes.add(new SizeOption(4, "XL", "TXL", "tee_plus", false));

        ClothCategory hoodie = new ClothCategory(2, "Hoodie", new RectF(88, 120, 233, 326));
        hoodie.colors.add(black);
        hoodie.colors.add(navy);
        hoodie.sizes.add(new SizeOption(11, "M", "HM", "hoodie", false));
        hoodie.sizes.add(new SizeOption(12, "L", "HL", "hoodie", false));
        hoodie.sizes.add(new SizeOption(13, "XL", "HXL", "hoodie_plus", false));
        hoodie.sizes.add(new SizeOption(14, "XXL", "HXXL", "hoodie_plus", true));

        categories.add(tee);
        categories.add(hoodie);
        // USD, HKD, EUR
        prices.put("tee", new Prices(20f, 158f, 19f));
        prices.put("tee_plus", new Prices(23f, 180f, 22f));
        prices.put("hoodie", new Prices(38f, 298f, 36f));
        prices.put("hoodie_plus", new Prices(42f, 328f, 40f));
        selectCategory(tee);
    }

    /** Keeps the chosen size and colour where the category has them, else takes its first ones. */
    public void selectCategory(ClothCategory category) {
        selectedCategory = category;
        sizes = category.sizes;
        if (!sizes.contains(selectedSize)) {
            selectedSize = sizes.get(0);
        }
        if (!category.colors.contains(selectedColor)) {
            selectedColor = category.colors.get(0);
        }
    }

    public Prices getPrices(String priceKey) {
        return prices.get(priceKey);
    }

    /** The chosen category in the chosen colour. */
    public CartItem getCloth() {
        String key = selectedCategory.id + "/" + selectedColor.id;
        ClothImages cloth = images.get(key);
        if (cloth == null) {
            cloth = new ClothImages(selectedCategory.id, selectedColor.id,
                    IMAGES + selectedColor.name + ".png", IMAGES + "overlay.png", selectedCategory.bounds);
            images.put(key, cloth);
        }
        return cloth;
    }
}
