// Stand-in for a device (the camera): CameraX's point to focus on; the stand-in's picture is always in focus.
package androidx.camera.core;

public class MeteringPoint {
}
