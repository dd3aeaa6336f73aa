// Stand-in for a device (the camera): CameraX's bound camera as zxing-lite uses it; SimulatedCamera is the one camera.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
