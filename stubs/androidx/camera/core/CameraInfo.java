// Stand-in for a device (the camera): what CameraX tells of its camera (zoom, torch, flash unit).
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<ZoomState> getZoomState();

    /** 1 while the torch is on, 0 while it is off. */
    LiveData<Integer> getTorchState();

    boolean hasFlashUnit();
}
