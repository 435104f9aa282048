package io.dalvero.biometricfacevalidator.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.face.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

/**
 * The oval check maps a face of a 640x480 sensor frame onto the view at each rotation, mirrored or
 * not. ML Kit reports faces in the upright image: 640x480 at 0 and 180, 480x640 at 90 and 270.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectionUtilsTest {
    private static final RectF OVAL = new RectF(40, 120, 340, 520);

    @Test
    public void faceInsideAndOutsideAtEveryRotationAndMirrored() throws Exception {
        // 220 px off along the upright image's long side is within 80% of the half-length (256 px);
        // 210 px off along its short side is beyond it (192 px).
        for (int rotation : new int[]{0, 90, 180, 270}) {
            boolean sideways = rotation == 90 || rotation == 270;
            Face inside = sideways ? face(240, 320 + 220) : face(320 + 220, 240);
            Face outside = sideways ? face(240 + 210, 320) : face(320, 240 + 210);
            for (boolean front : new boolean[]{false, true}) {
                String at = rotation + (front ? " mirrored" : "");
                assertTrue(at, FaceDetectionUtils.isFaceWithinOval(inside, 640, 480, OVAL, rotation, front, false));
                assertFalse(at, FaceDetectionUtils.isFaceWithinOval(outside, 640, 480, OVAL, rotation, front, false));
            }
        }
    }

    /** The stand-in's constructor is package-private; a detector hands faces out in real use. */
    private static Face face(int centerX, int centerY) throws Exception {
        Constructor<Face> c = Face.class.getDeclaredConstructor(
                Rect.class, Integer.class, Float.class, Float.class, float.class, float.class);
        c.setAccessible(true);
        return c.newInstance(new Rect(centerX - 40, centerY - 40, centerX + 40, centerY + 40), 1, 1f, 1f, 0f, 0f);
    }
}
