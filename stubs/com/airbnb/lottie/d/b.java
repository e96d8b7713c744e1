/*
 * Stand-in for the animation library's obfuscated JSON helper, which no published artifact holds
 * under this name: reads a point {"x": .., "y": ..} whose coordinates are numbers or one-element
 * arrays, scaled.
 */
package com.airbnb.lottie.d;

import android.graphics.PointF;

import org.json.JSONArray;
import org.json.JSONObject;

public class b {
    public static PointF a(JSONObject json, float scale) {
        return new PointF(coordinate(json.opt("x")) * scale, coordinate(json.opt("y")) * scale);
    }

    private static float coordinate(Object value) {
        if (value instanceof JSONArray) {
            value = ((JSONArray) value).opt(0);
        }
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }
}
