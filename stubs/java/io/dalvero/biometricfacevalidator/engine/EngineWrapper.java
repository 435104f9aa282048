/*
 * Stand-in for the native liveness engine behind EngineWrapper (io.dalvero.biometricfacevalidator.engine),
 * whose library and models are not part of this project. It judges an NV21 frame by this rule:
 * - Every second pixel of every second row is a sample. A sample is skin when its chroma has
 *   77 <= U <= 127 and 133 <= V <= 173 and its luma is at least 60 (the skin rule of the face
 *   detector stand-in).
 * - There is a face when at least 1% of the samples are skin.
 * - Texture T is the mean absolute luma difference between a skin sample and the pixel to its
 *   right, over the samples where it is at most EDGE (larger steps are edges between regions, not
 *   grain). Live skin has fine grain; a flat print or screen of a face has almost none.
 * - Confidence = 1 - exp(-T / 3), from 0 (flat) towards 1 (about 0.98 at T = 12).
 * The orientation does not change the rule.
 */
package io.dalvero.biometricfacevalidator.engine;

import android.content.res.AssetManager;

import io.dalvero.biometricfacevalidator.model.DetectionResult;

public class EngineWrapper {
    private static final int EDGE = 48;

    public EngineWrapper(AssetManager assets) {
    }

    public boolean init() {
        return true;
    }

    public DetectionResult detect(byte[] nv21, int width, int height, int orientation) {
        int samples = 0, skin = 0, grain = 0;
        long texture = 0;
        int chroma = width * height;
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x + 1 < width; x += 2) {
                samples++;
                int luma = nv21[y * width + x] & 0xFF;
                int vu = chroma + (y / 2) * width + (x / 2) * 2;
                int v = nv21[vu] & 0xFF, u = nv21[vu + 1] & 0xFF;
                if (u < 77 || u > 127 || v < 133 || v > 173 || luma < 60) continue;
                skin++;
                int step = Math.abs(luma - (nv21[y * width + x + 1] & 0xFF));
                if (step > EDGE) continue;
                grain++;
                texture += step;
            }
        }
        if (skin == 0 || skin < samples / 100) return new DetectionResult(false, 0f);
        return new DetectionResult(true, (float) (1 - Math.exp(-(double) texture / Math.max(1, grain) / 3)));
    }

    public void destroy() {
    }
}
