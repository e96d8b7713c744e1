/*
 * Checks QrCodeWriter on a short text: the matrix size with a margin of 2, a light quiet zone, the
 * top-left finder pattern, and the rejection of formats other than QR_CODE.
 */
package com.google.zxing.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

import org.junit.Test;

public class QrCodeWriterTest {
    @Test
    public void encodesTextWithFinderPatternAndRequestedMargin() throws Exception {
        // A width and height of 0 request no scaling, so the matrix comes out at its natural size.
        BitMatrix matrix = new QrCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.MARGIN, 2));

        // Version 1 is 21 modules wide, plus a quiet zone of 2 on each side.
        assertEquals(25, matrix.getWidth());
        assertEquals(25, matrix.getHeight());
        for (int i = 0; i < 25; i++) {
            // Rows and columns 0 and 1 form the quiet zone and must all be light.
            assertFalse(matrix.get(i, 0) || matrix.get(i, 1) || matrix.get(0, i) || matrix.get(1, i));
        }
        // Top-left finder pattern: a dark 7x7 ring, a light ring, a dark 3x3 centre.
        for (int i = 0; i < 7; i++) {
            // The outer dark ring starts at the margin, offset 2, and spans 2 to 8.
            assertTrue(matrix.get(2 + i, 2) && matrix.get(2 + i, 8) && matrix.get(2, 2 + i) && matrix.get(8, 2 + i));
        }
        for (int i = 1; i < 6; i++) {
            // With i from 1 to 5, this checks row and column 3 from 3 to 7, the light ring inside.
            assertFalse(matrix.get(2 + i, 3) || matrix.get(3, 2 + i));
        }
        // The dark centre covers 4 to 6. Its corners and middle are sampled.
        assertTrue(matrix.get(5, 5) && matrix.get(4, 4) && matrix.get(6, 6));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesOtherFormats() throws Exception {
        // CODE_128 is not QR_CODE, so encode throws before it looks at the contents.
        new QrCodeWriter().encode("hello", BarcodeFormat.CODE_128, 10, 10);
    }
}
