/*
 * Stand-in for the animation library's obfuscated math helper, which no published artifact holds
 * under this name.
 */
package com.airbnb.lottie.d;

public class e {
    /** Clamps number into [min, max]. */
    public static float b(float number, float min, float max) {
        return Math.max(min, Math.min(max, number));
    }
}
