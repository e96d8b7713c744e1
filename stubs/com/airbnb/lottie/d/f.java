/*
 * Stand-in for the animation library's obfuscated utility class, which no published artifact
 * holds under this name.
 */
package com.airbnb.lottie.d;

import java.util.Arrays;

public class f {
    /** A hash of a cubic curve's two control points. */
    public static int a(float x1, float y1, float x2, float y2) {
        return Arrays.hashCode(new float[]{x1, y1, x2, y2});
    }
}
