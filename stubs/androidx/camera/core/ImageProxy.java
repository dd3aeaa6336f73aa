// Stand-in for a device (the camera): one camera frame as CameraX hands it to an analyzer.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy {
    /** Hands the frame back to the camera (the analyzer then gets the next one). */
    void close();

    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
