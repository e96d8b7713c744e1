package com.airbnb.lottie.a;

import android.graphics.PointF;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.airbnb.lottie.c.a.m;
import com.airbnb.lottie.d.b;
import com.airbnb.lottie.d.f;
import com.airbnb.lottie.e;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class a_2<T> {

    public static class a {
        private static SparseArrayCompat<WeakReference<Interpolator>> a;

        private static SparseArrayCompat<WeakReference<Interpolator>> a() {
            if (a == null) {
                a = new SparseArrayCompat<>();
            }
            return a;
        }

        @Nullable
        private static WeakReference<Interpolator> a(int hash) {
            synchronized (a.class) {
                return a().get(hash);
            }
        }

        private static void a(int hash, WeakReference<Interpolator> interpolator) {
            synchronized (a.class) {
                a.put(hash, interpolator);
            }
        }

        private a() {
        }

        public static <T> List<a_2<T>> a(JSONArray json, e composition,
                                         float valueMultiplier, m.a<T> valueFactory) {
            int length = json.length();
            if (length == 0) {
                return Collections.emptyList();
            }

            List<a_2<T>> keyframes = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                JSONObject keyframeJson = json.optJSONObject(i);
                keyframes.add(a(keyframeJson, composition,
                        valueMultiplier, valueFactory));
            }

            a_2.a(keyframes);
            return keyframes;
        }

        public static <T> a_2<T> a(JSONObject json, e composition,
                                   float valueMultiplier, m.a<T> valueFactory) {
            T startValue = null;
            T endValue = null;
            float startFrame = 0;
            Interpolator interpolator = null;

            if (json.has("t")) {
                startFrame = (float) json.optDouble("t", 0D);
                Object startValueJson = json.opt("s");
                if (startValueJson != null) {
                    startValue = valueFactory.b(startValueJson, valueMultiplier);
                }

                Object endValueJson = json.opt("e");
                if (endValueJson != null) {
                    endValue = valueFactory.b(endValueJson, valueMultiplier);
                }

                PointF cp1 = null;
                PointF cp2 = null;
                JSONObject cp1Json = json.optJSONObject("o");
                JSONObject cp2Json = json.optJSONObject("i");
                if (cp1Json != null && cp2Json != null) {
                    cp1 = b.a(cp1Json, valueMultiplier);
                    cp2 = b.a(cp2Json, valueMultiplier);
                }

                boolean hold = json.optInt("h", 0) == 1;
                if (hold) {
                    interpolator = f_3;
                    endValue = startValue;
                } else if (cp1 != null) {
                    cp1.x = com.airbnb.lottie.d.e.b(cp1.x, -valueMultiplier, valueMultiplier);
                    cp1.y = com.airbnb.lottie.d.e.b(cp1.y, -100f, 100f);
                    cp2.x = com.airbnb.lottie.d.e.b(cp2.x, -valueMultiplier, valueMultiplier);
                    cp2.y = com.airbnb.lottie.d.e.b(cp2.y, -100f, 100f);
                    int hash = f.a(cp1.x, cp1.y, cp2.x, cp2.y);
                    WeakReference<Interpolator> interpolatorRef = a(hash);
                    if (interpolatorRef != null) {
                        interpolator = interpolatorRef.get();
                    }
                    if (interpolatorRef == null || interpolator == null) {
                        interpolator = PathInterpolatorCompat.create(
                                cp1.x / valueMultiplier, cp1.y / valueMultiplier,
                                cp2.x / valueMultiplier, cp2.y / valueMultiplier);
                        try {
                            a(hash, new WeakReference<>(interpolator));
                        } catch (ArrayIndexOutOfBoundsException ignored) {
                            // The interpolator is then simply not cached.
                        }
                    }
                } else {
                    interpolator = f_3;
                }
            } else {
                //noinspection unchecked
                endValue = startValue = valueFactory.b(json, valueMultiplier);
            }

            return new a_2<>(composition, startValue, endValue, interpolator, startFrame, null);
        }
    }

    public static void a(List<? extends a_2<?>> keyframes) {
        // This sets the end frame for the keyframe in the list from it's following
        // keyframe's start frame.
        for (int i = 0; i < keyframes.size() - 1; i++) {
            a_2<?> keyframe = keyframes.get(i);
            a_2<?> nextKeyframe = keyframes.get(i + 1);
            keyframe.e_3 = nextKeyframe.d;
        }

        // The last keyframe is dropped when it has no start value.
        a_2<?> lastKeyframe = keyframes.get(keyframes.size() - 1);
        if (lastKeyframe.a_3 == null) {
            keyframes.remove(lastKeyframe);
        }
    }

    private static final Interpolator f_3 = new LinearInterpolator();

    @Nullable
    public final T a_3;
    @Nullable
    public final T b_3;
    @Nullable
    public final Interpolator c;
    public final float d;
    @Nullable
    public Float e_3;

    private final e g;

    private float h_3 = Float.MIN_VALUE;
    private float i = Float.MIN_VALUE;

    public a_2(e composition, @Nullable T startValue, @Nullable T endValue,
               @Nullable Interpolator interpolator, float startFrame, @Nullable Float endFrame) {
        this.g = composition;
        this.a_3 = startValue;
        this.b_3 = endValue;
        this.c = interpolator;
        this.d = startFrame;
        this.e_3 = endFrame;
    }

    public float a() {
        if (h_3 == Float.MIN_VALUE) {
            h_3 = (d - g.g()) / g.m();
        }
        return h_3;
    }

    public float b() {
        if (i == Float.MIN_VALUE) {
            if (e_3 == null) {
                i = 1f;
            } else {
                float startProgress = a();
                float endLength = (e_3 - d) / g.m();
                i = startProgress + endLength;
            }
        }
        return i;
    }

    public boolean c() {
        return c == null;
    }

    public boolean a(@FloatRange(from = 0f, to = 1f) float progress) {
        return progress >= a() && progress < b();
    }

    @Override
    public String toString() {
        return "Keyframe{" +
                "startValue=" + a_3 +
                ", endValue=" + b_3 +
                ", startFrame=" + d +
                ", endFrame=" + e_3 +
                ", interpolator=" + c +
                '}';
    }
}
