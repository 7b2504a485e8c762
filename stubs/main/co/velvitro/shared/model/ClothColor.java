// Stand-in for the print shop SDK's (co.velvitro) colour of a cloth.
package co.velvitro.shared.model;

public class ClothColor {
    public final int id;
    public final String name;
    public final int rgb;

    public ClothColor(int id, String name, int rgb) {
        this.id = id;
        this.name = name;
        this.rgb = rgb;
    }
}
