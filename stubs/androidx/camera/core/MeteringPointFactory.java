// Stand-in for a device (the camera): CameraX's maker of focus points from view coordinates.
package androidx.camera.core;

public class MeteringPointFactory {
    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
