// Stand-in for a device (the camera): CameraX's camera provider; binding use cases to a lifecycle
// turns on the SimulatedCamera (its picture is set through SimulatedCamera.picture).
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.SimulatedCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private SimulatedCamera camera;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return SimulatedCamera.done(INSTANCE);
    }

    /** The one camera with these use cases while the owner is started; an earlier binding ends. */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        unbindAll();
        camera = new SimulatedCamera(owner, useCases);
        return camera;
    }

    public synchronized void unbindAll() {
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }
}
