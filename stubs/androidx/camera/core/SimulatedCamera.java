// Stand-in for a device (the camera): what its lens sees is SimulatedCamera.picture, a Bitmap that the code
// driving it sets (none by default: then there are no frames). While bound to a started lifecycle it takes
// a frame of that picture every 50 ms for each image analysis: its luminance as the Y plane of a YUV_420_888 image.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class SimulatedCamera implements Camera, CameraInfo, CameraControl {
    /** What the camera sees; null: nothing, no frames. */
    public static volatile Bitmap picture;

    private static final long FRAME_INTERVAL_MILLIS = 50;
    private static final float MIN_ZOOM_RATIO = 1f;
    private static final float MAX_ZOOM_RATIO = 4f;

    private final LifecycleOwner owner;
    private final List<UseCase> useCases;
    private final ScheduledExecutorService shutter = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SimulatedCamera");
        thread.setDaemon(true);
        return thread;
    });
    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(new Zoom(MIN_ZOOM_RATIO));
    private final MutableLiveData<Integer> torchState = new MutableLiveData<>(0);

    /** The camera bound to the owner's lifecycle with these use cases: it starts taking frames. */
    public SimulatedCamera(LifecycleOwner owner, UseCase... useCases) {
        this.owner = owner;
        this.useCases = Arrays.asList(useCases);
        shutter.scheduleWithFixedDelay(this::takeFrame, 0, FRAME_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Unbound: no more frames. */
    public void close() {
        shutter.shutdownNow();
    }

    private void takeFrame() {
        Lifecycle.State state = owner.getLifecycle().getCurrentState();
        if (state == Lifecycle.State.DESTROYED) {
            close();
            return;
        }
        Bitmap seen = picture;
        if (seen == null || !state.isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                ((ImageAnalysis) useCase).deliver(seen);
            }
        }
    }

    /** A future already done with the value: the camera answers at once. */
    public static <V> ListenableFuture<V> done(V value) {
        return new ListenableFuture<V>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public V get() {
                return value;
            }

            @Override
            public V get(long timeout, TimeUnit unit) {
                return value;
            }
        };
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    @Override
    public LiveData<Integer> getTorchState() {
        return torchState;
    }

    @Override
    public boolean hasFlashUnit() {
        // This stub always returns true, whereas CameraX reports whether the bound camera has a
        // flash, so enableTorch here never fails for want of one.
        return true;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        torchState.setValue(torch ? 1 : 0);
        return done(null);
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        // This stub clamps an out-of-range ratio to 1–4, so 5 becomes 4. In CameraX the future
        // fails with IllegalArgumentException and the zoom stays unchanged.
        zoomState.setValue(new Zoom(Math.max(MIN_ZOOM_RATIO, Math.min(MAX_ZOOM_RATIO, ratio))));
        return done(null);
    }

    @Override
    public ListenableFuture<Void> setLinearZoom(float linearZoom) {
        // A linear zoom of 0.5 gives 1 + 0.5 × 3 = 2.5. This stub clamps values outside 0–1
        // through setZoomRatio instead of failing as CameraX does.
        return setZoomRatio(MIN_ZOOM_RATIO + linearZoom * (MAX_ZOOM_RATIO - MIN_ZOOM_RATIO));
    }

    @Override
    public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
        // This stub ignores the action and completes at once. CameraX's future completes only
        // after focusing and holds a FocusMeteringResult.
        return done(null);
    }

    private static final class Zoom implements ZoomState {
        private final float ratio;

        Zoom(float ratio) {
            this.ratio = ratio;
        }

        @Override
        public float getZoomRatio() {
            return ratio;
        }

        @Override
        public float getMaxZoomRatio() {
            return MAX_ZOOM_RATIO;
        }

        @Override
        public float getMinZoomRatio() {
            return MIN_ZOOM_RATIO;
        }

        @Override
        public float getLinearZoom() {
            return (ratio - MIN_ZOOM_RATIO) / (MAX_ZOOM_RATIO - MIN_ZOOM_RATIO);
        }
    }

    /** One frame of a picture: its luminance (Y plane) and flat chroma (U, V planes). */
    static final class Frame implements ImageProxy {
        private final int width;
        private final int height;
        private final PlaneProxy[] planes;
        private final Runnable onClose;

        Frame(Bitmap seen, Runnable onClose) {
            width = seen.getWidth();
            height = seen.getHeight();
            int[] colors = new int[width * height];
            seen.getPixels(colors, 0, width, 0, 0, width, height);
            byte[] luminance = new byte[colors.length];
            for (int i = 0; i < colors.length; i++) {
                int red = (colors[i] >> 16) & 0xff;
                int green = (colors[i] >> 8) & 0xff;
                int blue = colors[i] & 0xff;
                luminance[i] = (byte) ((299 * red + 587 * green + 114 * blue) / 1000);
            }
            byte[] chroma = new byte[((width + 1) / 2) * ((height + 1) / 2)];
            Arrays.fill(chroma, (byte) 128);
            planes = new PlaneProxy[] {plane(luminance), plane(chroma), plane(chroma)};
            this.onClose = onClose;
        }

        private static PlaneProxy plane(byte[] bytes) {
            return () -> ByteBuffer.wrap(bytes).asReadOnlyBuffer();
        }

        @Override
        public void close() {
            onClose.run();
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }
    }
}
