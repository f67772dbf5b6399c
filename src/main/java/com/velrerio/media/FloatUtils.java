/*
 * Float helper for stepping animated values.
 */
package com.velrerio.media;

public final class FloatUtils {
    /**
     * Moves current towards target by at most delta, landing exactly on target.
     */
    public static float animate(float current, float target, float delta) {
        if (current < target) {
            // Example: current 0, target 1 and delta 0.4 give 0.4, then 0.8, then 1 rather than
            // 1.2.
            return Math.min(current + delta, target);
        }
        return Math.max(current - delta, target);
    }
}
