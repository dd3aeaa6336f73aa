// Stand-in for a device (the camera): CameraX's tap-to-focus request; the stand-in's picture is always in focus.
package androidx.camera.core;

public final class FocusMeteringAction {
    public static final class Builder {
        public Builder(MeteringPoint point) {
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
