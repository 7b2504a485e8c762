package math;

/**
 * Linear interpolation.
 */
public final class Interpolator {

    private Interpolator() {}

    /**
     * Goes from b at t = 0 to a at t = 1. A t that is not a number (two samples at one time)
     * gives def.
     */
    public static float lerp(float a, float b, float t, float def) {
        if (Float.isNaN(t) || Float.isInfinite(t)) {
            return def;
        }
        return b + (a - b) * t;
    }
}
