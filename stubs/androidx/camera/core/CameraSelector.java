// Stand-in for a device (the camera): CameraX's camera selector; the stand-in has one camera, so it selects that one.
package androidx.camera.core;

public final class CameraSelector {
    public static final class Builder {
        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
