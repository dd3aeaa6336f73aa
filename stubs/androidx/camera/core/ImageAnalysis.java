// Stand-in for a device (the camera): CameraX's image analysis use case; the bound SimulatedCamera
// hands it frames of its picture, and it passes each to the analyzer on the analyzer's executor.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    private Executor executor;
    private Analyzer analyzer;
    private final AtomicBoolean busy = new AtomicBoolean();

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** A frame of the picture for the analyzer, dropped while it still holds the last one (keep only the latest). */
    synchronized void deliver(Bitmap picture) {
        if (analyzer == null || !busy.compareAndSet(false, true)) {
            return;
        }
        Analyzer target = analyzer;
        executor.execute(() -> target.analyze(new SimulatedCamera.Frame(picture, () -> busy.set(false))));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    /** Frames come at the picture's own size, and a busy analyzer always misses frames: the settings change nothing. */
    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
