// Stand-in for a device (the camera): CameraX's use case (preview, image analysis) bound to a camera.
package androidx.camera.core;

public abstract class UseCase {
}
