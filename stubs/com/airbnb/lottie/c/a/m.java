/*
 * Stand-in for the animation library's obfuscated animatable-value type, which no published
 * artifact holds under this name. Its factory turns a keyframe's JSON value into a value.
 */
package com.airbnb.lottie.c.a;

public interface m {
    interface a<T> {
        T b(Object json, float scale);
    }
}
