package math;

/**
 * Linear interpolation.
 */
public final class Interpolator {

    private Interpolator() {}

    /**
     * Goes from start at t = 0 to end at t = 1. A t that is not a number (two samples at one
     * time) gives fallback.
     */
    public static float lerp(float end, float start, float t, float fallback) {
        if (Float.isNaN(t) || Float.isInfinite(t)) {
            return fallback;
        }
        return start + (end - start) * t;
    }
}
