/*
 * Stand-in for the animation library's obfuscated composition class, which no published artifact
 * holds under this name: the frame range that keyframes are measured against.
 */
package com.airbnb.lottie;

public class e {
    private final float startFrame;
    private final float endFrame;

    public e(float startFrame, float endFrame) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /** The composition's first frame. */
    public float g() {
        return startFrame;
    }

    /** The composition's length in frames. */
    public float m() {
        return endFrame - startFrame;
    }
}
