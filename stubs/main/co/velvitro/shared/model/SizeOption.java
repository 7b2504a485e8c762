// Stand-in for the print shop SDK's (co.velvitro) size of a cloth, with the key of its price table.
package co.velvitro.shared.model;

public class SizeOption {
    public final int id;
    public final String name;
    public final String code;
    public final String priceKey;
    public final boolean outOfStock;

    public SizeOption(int id, String name, String code, String priceKey, boolean outOfStock) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.priceKey = priceKey;
        this.outOfStock = outOfStock;
    }
}
