package strings;

/**
 * File name helpers.
 */
public final class NameUtils {

    private NameUtils() {}

    /** Joins the parts, e.g. ("name", ".", "png") gives "name.png". */
    public static String join(String... parts) {
        return String.join("", parts);
    }
}
