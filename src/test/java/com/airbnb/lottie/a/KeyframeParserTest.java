package com.airbnb.lottie.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.airbnb.lottie.c.a.m;
import com.airbnb.lottie.e;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class KeyframeParserTest {
    private static final m.a<Float> SCALED = (json, scale) -> {
        Object value = json instanceof JSONArray ? ((JSONArray) json).opt(0) : json;
        return ((Number) value).floatValue() * scale;
    };

    @Test
    public void parsesKeyframesAndLinksEndFrames() throws Exception {
        JSONArray json = new JSONArray("[{\"t\":10,\"s\":[1],\"e\":[3]},{\"t\":30,\"s\":[3],\"e\":[5]}]");
        e composition = new e(0f, 100f);

        List<a_2<Float>> keyframes = a_2.a.a(json, composition, 2f, SCALED);

        assertEquals(2, keyframes.size());
        assertEquals(10f, keyframes.get(0).d, 0f);
        assertEquals(2f, keyframes.get(0).a_3, 0f);
        assertEquals(6f, keyframes.get(0).b_3, 0f);
        assertEquals(30f, keyframes.get(0).e_3, 0f);
        assertEquals(30f, keyframes.get(1).d, 0f);
        assertNull(keyframes.get(1).e_3);
        // Progress is measured against the composition's frame range.
        assertEquals(0.1f, keyframes.get(0).a(), 1e-6f);
        assertEquals(0.3f, keyframes.get(0).b(), 1e-6f);
    }

    @Test
    public void dropsLastKeyframeWithoutStartValue() throws Exception {
        JSONArray json = new JSONArray("[{\"t\":0,\"s\":[1],\"e\":[2],\"h\":1},{\"t\":5}]");

        List<a_2<Float>> keyframes = a_2.a.a(json, new e(0f, 10f), 1f, SCALED);

        assertEquals(1, keyframes.size());
        // A hold keyframe keeps its start value to the end.
        assertEquals(1f, keyframes.get(0).b_3, 0f);
        assertEquals(5f, keyframes.get(0).e_3, 0f);
    }
}
