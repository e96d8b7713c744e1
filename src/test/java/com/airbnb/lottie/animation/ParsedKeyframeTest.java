/*
 * Checks how ParsedKeyframe.Factory turns Lottie keyframe JSON into keyframes. Values pass through
 * a factory that scales them, and each keyframe's end frame is the next keyframe's start frame. A
 * last keyframe with no start value is dropped, and progress is measured against the composition's
 * frame range.
 */
package com.airbnb.lottie.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.animatable.AnimatableValue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsedKeyframeTest {
    /**
     * Takes the first element of an array, or the number itself, and multiplies it by the scale:
     * [1] at scale 2 gives 2f.
     */
    private static final AnimatableValue.Factory<Float> SCALED = (json, scale) -> {
        Object value = json instanceof JSONArray ? ((JSONArray) json).opt(0) : json;
        return ((Number) value).floatValue() * scale;
    };

    /** A composition of no layers whose frames run from startFrame to endFrame, 100 to a second. */
    private static LottieComposition composition(int startFrame, int endFrame) throws Exception {
        // The frame rate is 100. ip and op are the start and end frames, and the empty layers
        // array is enough to parse.
        JSONObject json = new JSONObject().put("v", "4.6.0").put("fr", 100)
                .put("ip", startFrame).put("op", endFrame).put("layers", new JSONArray());
        return LottieComposition.Factory.fromJsonSync(RuntimeEnvironment.getApplication().getResources(), json);
    }

    @Test
    public void parsesKeyframesAndLinksEndFrames() throws Exception {
        JSONArray json = new JSONArray("[{\"t\":10,\"s\":[1],\"e\":[3]},{\"t\":30,\"s\":[3],\"e\":[5]}]");
        LottieComposition composition = composition(0, 100);

        // At scale 2, s [1] becomes 2 and e [3] becomes 6.
        List<ParsedKeyframe<Float>> keyframes = ParsedKeyframe.Factory.parseKeyframes(json, composition, 2f, SCALED);

        assertEquals(2, keyframes.size());
        assertEquals(10f, keyframes.get(0).startFrame, 0f);
        assertEquals(2f, keyframes.get(0).startValue, 0f);
        assertEquals(6f, keyframes.get(0).endValue, 0f);
        // The end frame comes from the next keyframe's t of 30.
        assertEquals(30f, keyframes.get(0).endFrame, 0f);
        assertEquals(30f, keyframes.get(1).startFrame, 0f);
        // The last keyframe has no next one to take an end frame from.
        assertNull(keyframes.get(1).endFrame);
        // Progress is measured against the composition's frame range.
        assertEquals(0.1f, keyframes.get(0).getStartProgress(), 1e-6f);
        // Over the range 0 to 100, frame 10 gives 0.1 and frame 30 gives 0.3.
        assertEquals(0.3f, keyframes.get(0).getEndProgress(), 1e-6f);
    }

    @Test
    public void dropsLastKeyframeWithoutStartValue() throws Exception {
        // The second keyframe has only a t, no s, and "h":1 marks the first as a hold keyframe.
        JSONArray json = new JSONArray("[{\"t\":0,\"s\":[1],\"e\":[2],\"h\":1},{\"t\":5}]");

        List<ParsedKeyframe<Float>> keyframes = ParsedKeyframe.Factory.parseKeyframes(json, composition(0, 10), 1f, SCALED);

        assertEquals(1, keyframes.size());
        // A hold keyframe keeps its start value to the end.
        assertEquals(1f, keyframes.get(0).endValue, 0f);
        // The dropped keyframe's t of 5 still becomes the first keyframe's end frame.
        assertEquals(5f, keyframes.get(0).endFrame, 0f);
    }
}
