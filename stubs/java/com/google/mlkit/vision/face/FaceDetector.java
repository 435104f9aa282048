/*
 * Stand-in for ML Kit's FaceDetector (com.google.mlkit.vision.face), which no registry here serves.
 * It finds faces in the pixels of a YUV_420_888 image by these rules (the example's simulated person
 * draws by them):
 * - The image is read on a grid, one sample every STEP pixels, taken as upright (the simulated
 *   camera films with rotation 0). Colours are full-range YCbCr.
 * - Skin: 77 <= Cb <= 127, 133 <= Cr <= 173 and Y >= 60. Dark: Y < 50.
 * - A face is a 4-connected region of skin samples whose bounding box is at least minFaceSize of the
 *   image's width wide. Its bounding box is the face's, in image pixels.
 * - Eyes are 4-connected regions of dark samples lying wholly inside a face's box, with their centre
 *   in its upper 55%; the two largest count. Facing the camera, the person's left eye is the one
 *   further right in the image.
 * - Eye openness (with classification on): r = height / width of the eye's region in samples,
 *   (r - 0.2) / 0.25 clamped to 0..1. A missing eye is closed (0).
 * - Yaw (Euler Y) = 200 * (eyes' midpoint x - box centre x) / box width: positive when the eyes sit
 *   right of centre, i.e. the person turned to their left. Pitch (Euler X) = 200 * (0.36 - (eyes'
 *   midpoint y - box top) / box height): positive when the eyes sit high, i.e. looking up. Without
 *   two eyes both are 0.
 * - Tracking (when on): a face keeps the id of a face of the previous image whose box overlaps its
 *   own and whose id no other face of this image took; otherwise it gets a new id.
 * process answers with a completed Task; after close, as with ML Kit, with a failed one.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FaceDetector {
    private static final int STEP = 4;

    private final FaceDetectorOptions options;
    private List<Face> previous = new ArrayList<>();
    private int nextTrackingId = 1;
    private volatile boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public synchronized Task<List<Face>> process(InputImage input) {
        try {
            if (closed) throw new IllegalStateException("This detector is already closed!");
            List<Face> faces = detect(input.getMediaImage());
            previous = faces;
            return Tasks.forResult(faces);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** Releases the detector. */
    public void close() {
        closed = true;
    }

    private List<Face> detect(Image image) {
        Image.Plane[] planes = image.getPlanes();
        int cols = image.getWidth() / STEP;
        int rows = image.getHeight() / STEP;
        boolean[] skin = new boolean[cols * rows];
        boolean[] dark = new boolean[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int x = c * STEP + STEP / 2;
                int y = r * STEP + STEP / 2;
                int luma = read(planes[0], x, y);
                int cb = read(planes[1], x / 2, y / 2);
                int cr = read(planes[2], x / 2, y / 2);
                skin[r * cols + c] = cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173 && luma >= 60;
                dark[r * cols + c] = luma < 50;
            }
        }
        List<int[]> eyes = regions(dark, cols, rows);
        List<Face> faces = new ArrayList<>();
        Set<Integer> taken = new HashSet<>();
        for (int[] region : regions(skin, cols, rows)) {
            if ((region[2] - region[0] + 1) * STEP < options.minFaceSize * image.getWidth()) continue;
            faces.add(face(region, eyes, taken));
        }
        return faces;
    }

    private static int read(Image.Plane plane, int x, int y) {
        return plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xFF;
    }

    /**
     * The 4-connected regions of set samples, each as {minCol, minRow, maxCol, maxRow, count,
     * sum of cols, sum of rows}.
     */
    private static List<int[]> regions(boolean[] set, int cols, int rows) {
        List<int[]> found = new ArrayList<>();
        boolean[] seen = new boolean[set.length];
        int[] stack = new int[set.length];
        for (int start = 0; start < set.length; start++) {
            if (!set[start] || seen[start]) continue;
            int[] region = {cols, rows, -1, -1, 0, 0, 0};
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int i = stack[--top];
                int c = i % cols, r = i / cols;
                region[0] = Math.min(region[0], c);
                region[1] = Math.min(region[1], r);
                region[2] = Math.max(region[2], c);
                region[3] = Math.max(region[3], r);
                region[4]++;
                region[5] += c;
                region[6] += r;
                int[] next = {c > 0 ? i - 1 : -1, c < cols - 1 ? i + 1 : -1, r > 0 ? i - cols : -1,
                        r < rows - 1 ? i + cols : -1};
                for (int n : next) {
                    if (n >= 0 && set[n] && !seen[n]) {
                        seen[n] = true;
                        stack[top++] = n;
                    }
                }
            }
            found.add(region);
        }
        return found;
    }

    private Face face(int[] region, List<int[]> darkRegions, Set<Integer> taken) {
        float left = region[0], top = region[1];
        float width = region[2] - region[0] + 1, height = region[3] - region[1] + 1;
        int[] first = null, second = null;
        for (int[] eye : darkRegions) {
            float centreY = (float) eye[6] / eye[4] + 0.5f;
            boolean inside = eye[0] > region[0] && eye[1] > region[1] && eye[2] < region[2]
                    && eye[3] < region[3] && centreY < top + 0.55f * height;
            if (!inside) continue;
            if (first == null || eye[4] > first[4]) {
                second = first;
                first = eye;
            } else if (second == null || eye[4] > second[4]) {
                second = eye;
            }
        }
        float yaw = 0, pitch = 0;
        if (second != null) {
            float midX = ((float) first[5] / first[4] + (float) second[5] / second[4]) / 2 + 0.5f;
            float midY = ((float) first[6] / first[4] + (float) second[6] / second[4]) / 2 + 0.5f;
            yaw = 200 * (midX - (left + width / 2)) / width;
            pitch = 200 * (0.36f - (midY - top) / height);
        }
        // Facing the camera, the person's left eye is the one further right in the image.
        int[] leftEye = second == null || (float) first[5] / first[4] > (float) second[5] / second[4]
                ? first : second;
        int[] rightEye = leftEye == first ? second : first;
        Rect box = new Rect(region[0] * STEP, region[1] * STEP, (region[2] + 1) * STEP, (region[3] + 1) * STEP);
        Integer id = null;
        if (options.tracking) {
            for (Face old : previous) {
                if (Rect.intersects(old.getBoundingBox(), box) && !taken.contains(old.getTrackingId())) {
                    id = old.getTrackingId();
                }
            }
            if (id == null) id = nextTrackingId++;
            taken.add(id);
        }
        return new Face(box, id,
                options.classification ? openness(leftEye) : null,
                options.classification ? openness(rightEye) : null,
                pitch, yaw);
    }

    private static float openness(int[] eye) {
        if (eye == null) return 0f;
        float ratio = (float) (eye[3] - eye[1] + 1) / (eye[2] - eye[0] + 1);
        return Math.max(0f, Math.min(1f, (ratio - 0.2f) / 0.25f));
    }
}
