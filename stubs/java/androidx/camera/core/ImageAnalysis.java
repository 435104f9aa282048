/*
 * Stand-in for CameraX's ImageAnalysis (androidx.camera.core). Once bound through
 * ProcessCameraProvider, the simulated camera hands each frame to deliver(), which runs the analyzer
 * on the analyzer's executor. The target resolution is noted but the camera always films 480x640.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private volatile Executor executor;
    private volatile Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Stand-in only, called by the simulated camera: runs the analyzer on its executor, or closes
     * the frame at once when no analyzer is set. Throws RejectedExecutionException when the
     * executor was shut down.
     */
    public void deliver(ImageProxy frame) {
        Analyzer current = analyzer;
        if (current == null) {
            frame.close();
            return;
        }
        executor.execute(() -> current.analyze(frame));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
