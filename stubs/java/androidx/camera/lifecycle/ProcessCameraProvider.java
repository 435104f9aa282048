/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle) and, behind it, the
 * camera itself. Binding an ImageAnalysis starts a camera thread that films the scene of the frame
 * source set through setFrameSource (a plain background when none is set): each frame is drawn
 * upright into a 480x640 ARGB bitmap, converted to YUV_420_888 (full-range BT.601, three planes,
 * chroma taken from the top-left pixel of each 2x2 block) with rotation 0, and handed to the
 * analyzer. The next frame comes only after the previous one was closed, and no sooner than
 * FRAME_INTERVAL_MS after it. unbindAll, or the lifecycle owner's destruction, stops the thread.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.FrameSource;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

/**
 * Plays CameraX's process-wide provider with looser rules than the library: the lens selector is
 * never consulted, and a bound camera runs from binding until unbindAll or ON_DESTROY, whatever
 * state the lifecycle is in.
 */
public class ProcessCameraProvider {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 640;
    private static final long FRAME_INTERVAL_MS = 80;
    private static final int BACKGROUND = 0xFFB4BEC8;

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static volatile FrameSource frameSource;

    private final List<CameraThread> cameras = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // Completes at once and ignores the context, whereas CameraX's future completes only after
        // the camera service has been initialised.
        return Futures.immediateFuture(INSTANCE);
    }

    /** Stand-in only: what the camera films from now on; null films an empty scene. */
    public static void setFrameSource(FrameSource source) {
        frameSource = source;
    }

    /**
     * Unlike CameraX, this runs on any thread rather than only the main thread, and it returns
     * nothing instead of a Camera. It ignores the selector, where CameraX throws
     * IllegalArgumentException when no camera matches it.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (!(useCase instanceof ImageAnalysis)) continue;
            CameraThread camera = new CameraThread((ImageAnalysis) useCase);
            synchronized (cameras) {
                cameras.add(camera);
            }
            camera.start();
            owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                // Only destruction stops the camera here; CameraX already stops it when the owner
                // leaves the started state and restarts it when the owner starts again.
                if (event == Lifecycle.Event.ON_DESTROY) stop(camera);
            });
        }
    }

    public void unbindAll() {
        synchronized (cameras) {
            for (CameraThread camera : new ArrayList<>(cameras)) stop(camera);
        }
    }

    private void stop(CameraThread camera) {
        synchronized (cameras) {
            cameras.remove(camera);
        }
        camera.running = false;
        camera.interrupt();
    }

    private static class CameraThread extends Thread {
        private final ImageAnalysis analysis;
        private final Semaphore closed = new Semaphore(1);
        private final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        private final Canvas canvas = new Canvas(bitmap);
        private final int[] argb = new int[WIDTH * HEIGHT];
        volatile boolean running = true;

        CameraThread(ImageAnalysis analysis) {
            super("simulated-camera");
            setDaemon(true);
            this.analysis = analysis;
        }

        @Override
        public void run() {
            long next = 0;
            try {
                while (running) {
                    closed.acquire();
                    long wait = next - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    next = System.currentTimeMillis() + FRAME_INTERVAL_MS;
                    if (!running) break;
                    analysis.deliver(film());
                }
            } catch (InterruptedException | RejectedExecutionException e) {
                running = false;
            }
        }

        /** Draws the scene and converts it to a YUV_420_888 frame. */
        private Frame film() {
            canvas.drawColor(BACKGROUND);
            FrameSource source = frameSource;
            if (source != null) source.drawFrame(canvas, WIDTH, HEIGHT);
            bitmap.getPixels(argb, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
            byte[] y = new byte[WIDTH * HEIGHT];
            byte[] u = new byte[WIDTH * HEIGHT / 4];
            byte[] v = new byte[WIDTH * HEIGHT / 4];
            for (int row = 0; row < HEIGHT; row++) {
                for (int col = 0; col < WIDTH; col++) {
                    int p = argb[row * WIDTH + col];
                    int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                    y[row * WIDTH + col] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        int i = (row / 2) * (WIDTH / 2) + col / 2;
                        u[i] = (byte) Math.max(0, Math.min(255, ((-43 * r - 85 * g + 128 * b) >> 8) + 128));
                        v[i] = (byte) Math.max(0, Math.min(255, ((128 * r - 107 * g - 21 * b) >> 8) + 128));
                    }
                }
            }
            return new Frame(closed, new CameraPlane(y, WIDTH), new CameraPlane(u, WIDTH / 2), new CameraPlane(v, WIDTH / 2));
        }
    }

    private static class CameraPlane implements ImageProxy.PlaneProxy {
        final ByteBuffer buffer;
        final int rowStride;

        CameraPlane(byte[] data, int rowStride) {
            this.buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    private static class Frame implements ImageProxy {
        private final Semaphore closed;
        private final CameraPlane[] planes;
        private final long timestamp = System.nanoTime();
        private final MediaImage image = new MediaImage();
        private boolean isClosed;

        Frame(Semaphore closed, CameraPlane... planes) {
            this.closed = closed;
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> 0;
        }

        @Override
        public synchronized Image getImage() {
            return isClosed ? null : image;
        }

        @Override
        public synchronized void close() {
            if (isClosed) return;
            isClosed = true;
            closed.release();
        }

        /** The same frame as an android.media.Image. */
        private class MediaImage extends Image {
            @Override
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return WIDTH;
            }

            @Override
            public int getHeight() {
                return HEIGHT;
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                Plane[] result = new Plane[planes.length];
                for (int i = 0; i < planes.length; i++) {
                    ImageProxy.PlaneProxy plane = planes[i];
                    result[i] = new Plane() {
                        @Override
                        public int getRowStride() {
                            return plane.getRowStride();
                        }

                        @Override
                        public int getPixelStride() {
                            return plane.getPixelStride();
                        }

                        @Override
                        public ByteBuffer getBuffer() {
                            return plane.getBuffer();
                        }
                    };
                }
                return result;
            }

            @Override
            public void close() {
                Frame.this.close();
            }
        }
    }
}
