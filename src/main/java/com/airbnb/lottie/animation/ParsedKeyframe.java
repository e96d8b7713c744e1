/*
 * Turns a Lottie keyframe JSON array into keyframes, each with a start and end value, an
 * interpolator and a frame range, and maps those frames to progress across the composition.
 * parseKeyframes builds each keyframe through newInstance, then setEndFrames closes each frame
 * range with the next keyframe's start frame. Eased keyframes share path interpolators through a
 * static cache keyed by a hash of their clamped control points. The cache holds them by weak
 * reference, so an interpolator no keyframe uses can be collected and is rebuilt on the next miss.
 * Progress values are computed on first use and memoised.
 */
package com.airbnb.lottie.animation;

import android.graphics.PointF;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.utils.JsonUtils;
import com.airbnb.lottie.utils.MiscUtils;
import com.airbnb.lottie.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParsedKeyframe<T> {

    public static class Factory {
        /**
         * Created lazily by pathInterpolatorCache(), which putInterpolator skips; newInstance
         * always calls getInterpolator before putInterpolator, so the array exists by then.
         */
        private static SparseArrayCompat<WeakReference<Interpolator>> pathInterpolatorCache;

        private static SparseArrayCompat<WeakReference<Interpolator>> pathInterpolatorCache() {
            if (pathInterpolatorCache == null) {
                pathInterpolatorCache = new SparseArrayCompat<>();
            }
            return pathInterpolatorCache;
        }

        @Nullable
        private static WeakReference<Interpolator> getInterpolator(int hash) {
            // Both reads and writes lock Factory.class, so one lock serialises every access to the
            // shared cache.
            synchronized (Factory.class) {
                return pathInterpolatorCache().get(hash);
            }
        }

        private static void putInterpolator(int hash, WeakReference<Interpolator> interpolator) {
            synchronized (Factory.class) {
                pathInterpolatorCache.put(hash, interpolator);
            }
        }

        private Factory() {
        }

        public static <T> List<ParsedKeyframe<T>> parseKeyframes(JSONArray json, LottieComposition composition,
                float valueMultiplier, AnimatableValue.Factory<T> valueFactory) {
            int length = json.length();
            // An empty array returns an immutable empty list here, which also keeps setEndFrames
            // from reading index -1.
            if (length == 0) {
                return Collections.emptyList();
            }

            List<ParsedKeyframe<T>> keyframes = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                JSONObject keyframeJson = json.optJSONObject(i);
                keyframes.add(newInstance(keyframeJson, composition,
                        valueMultiplier, valueFactory));
            }

            setEndFrames(keyframes);
            return keyframes;
        }

        public static <T> ParsedKeyframe<T> newInstance(JSONObject json, LottieComposition composition,
                float valueMultiplier, AnimatableValue.Factory<T> valueFactory) {
            T startValue = null;
            T endValue = null;
            float startFrame = 0;
            Interpolator interpolator = null;

            // Only an object with "t" is an animated keyframe. Without it, the whole object is one
            // static value used as both start and end, with a null interpolator, so isStatic is
            // true.
            if (json.has("t")) {
                startFrame = (float) json.optDouble("t", 0D);
                Object startValueJson = json.opt("s");
                if (startValueJson != null) {
                    startValue = valueFactory.valueFromObject(startValueJson, valueMultiplier);
                }

                Object endValueJson = json.opt("e");
                if (endValueJson != null) {
                    endValue = valueFactory.valueFromObject(endValueJson, valueMultiplier);
                }

                PointF cp1 = null;
                PointF cp2 = null;
                JSONObject cp1Json = json.optJSONObject("o");
                JSONObject cp2Json = json.optJSONObject("i");
                // Both handles are needed for an eased curve; with only one, cp1 stays null and
                // the keyframe falls through to linear.
                if (cp1Json != null && cp2Json != null) {
                    cp1 = JsonUtils.pointFromJsonObject(cp1Json, valueMultiplier);
                    cp2 = JsonUtils.pointFromJsonObject(cp2Json, valueMultiplier);
                }

                // A hold keyframe gets an end value equal to its start value, so interpolating
                // shows a constant value until the next keyframe.
                boolean hold = json.optInt("h", 0) == 1;
                if (hold) {
                    interpolator = LINEAR_INTERPOLATOR;
                    endValue = startValue;
                } else if (cp1 != null) {
                    // The x values are clamped to plus or minus valueMultiplier and the y values
                    // to plus or minus 100 before they are divided by valueMultiplier. For
                    // example, with a multiplier of 1, a cp1.y of 250 becomes 100.
                    cp1.x = MiscUtils.clamp(cp1.x, -valueMultiplier, valueMultiplier);
                    cp1.y = MiscUtils.clamp(cp1.y, -100f, 100f);
                    cp2.x = MiscUtils.clamp(cp2.x, -valueMultiplier, valueMultiplier);
                    cp2.y = MiscUtils.clamp(cp2.y, -100f, 100f);
                    int hash = Utils.hashFor(cp1.x, cp1.y, cp2.x, cp2.y);
                    WeakReference<Interpolator> interpolatorRef = getInterpolator(hash);
                    if (interpolatorRef != null) {
                        interpolator = interpolatorRef.get();
                    }
                    // This is a miss when the hash was never stored or its interpolator has
                    // already been collected.
                    if (interpolatorRef == null || interpolator == null) {
                        interpolator = PathInterpolatorCompat.create(
                                cp1.x / valueMultiplier, cp1.y / valueMultiplier,
                                cp2.x / valueMultiplier, cp2.y / valueMultiplier);
                        try {
                            putInterpolator(hash, new WeakReference<>(interpolator));
                        } catch (ArrayIndexOutOfBoundsException ignored) {
                            // The interpolator is then simply not cached.
                        }
                    }
                } else {
                    interpolator = LINEAR_INTERPOLATOR;
                }
            } else {
                //noinspection unchecked
                endValue = startValue = valueFactory.valueFromObject(json, valueMultiplier);
            }

            return new ParsedKeyframe<>(composition, startValue, endValue, interpolator, startFrame, null);
        }
    }

    public static void setEndFrames(List<? extends ParsedKeyframe<?>> keyframes) {
        // This sets the end frame for the keyframe in the list from it's following
        // keyframe's start frame.
        for (int i = 0; i < keyframes.size() - 1; i++) {
            ParsedKeyframe<?> keyframe = keyframes.get(i);
            ParsedKeyframe<?> nextKeyframe = keyframes.get(i + 1);
            // The loop stops before the last keyframe, so the last one keeps a null endFrame and
            // getEndProgress gives it 1. For example, start frames 0, 30 and 60 give end frames
            // 30, 60 and null.
            keyframe.endFrame = nextKeyframe.startFrame;
        }

        // The last keyframe is dropped when it has no start value.
        ParsedKeyframe<?> lastKeyframe = keyframes.get(keyframes.size() - 1);
        if (lastKeyframe.startValue == null) {
            keyframes.remove(lastKeyframe);
        }
    }

    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    @Nullable
    public final T startValue;
    @Nullable
    public final T endValue;
    @Nullable
    public final Interpolator interpolator;
    public final float startFrame;
    @Nullable
    public Float endFrame;

    private final LottieComposition composition;

    /**
     * Float.MIN_VALUE marks a value not yet computed. A real progress equal to it would only be
     * recomputed, with the same result.
     */
    private float startProgress = Float.MIN_VALUE;
    private float endProgress = Float.MIN_VALUE;

    public ParsedKeyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
               @Nullable Interpolator interpolator, float startFrame, @Nullable Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public float getStartProgress() {
        if (startProgress == Float.MIN_VALUE) {
            // For example, a composition starting at frame 0 and lasting 60 frames puts a
            // startFrame of 30 at progress 0.5.
            startProgress = (startFrame - composition.getStartFrame()) / composition.getDurationFrames();
        }
        return startProgress;
    }

    public float getEndProgress() {
        if (endProgress == Float.MIN_VALUE) {
            if (endFrame == null) {
                endProgress = 1f;
            } else {
                float startProgress = getStartProgress();
                // Continuing the example, an endFrame of 45 adds (45 - 30) / 60 = 0.25, so
                // endProgress is 0.75.
                float endLength = (endFrame - startFrame) / composition.getDurationFrames();
                endProgress = startProgress + endLength;
            }
        }
        return endProgress;
    }

    public boolean isStatic() {
        // Only keyframes built without "t" have a null interpolator. Hold keyframes get the linear
        // one, so they are not static.
        return interpolator == null;
    }

    public boolean containsProgress(@FloatRange(from = 0f, to = 1f) float progress) {
        // The range is half-open, so a progress on a boundary belongs to the later keyframe. A
        // progress of exactly 1 matches none of them.
        return progress >= getStartProgress() && progress < getEndProgress();
    }

    @Override
    public String toString() {
        return "Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + interpolator +
                '}';
    }
}
