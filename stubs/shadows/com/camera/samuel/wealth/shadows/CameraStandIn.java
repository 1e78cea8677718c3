// Stand-in for the device's camera, on top of Robolectric's: setDisplayOrientation turns only what
// the preview shows (Robolectric's also rewrites the sensor's mounting angle in CameraInfo),
// stopPreview ends face detection, and face detection is refused while no preview runs, as a
// device's camera does.
package com.camera.samuel.wealth.shadows;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    @RealObject
    private Camera realCamera;
    private int displayOrientation;

    @Implementation
    protected void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Implementation
    protected void _startFaceDetection(int type) {
        if (!isPreviewing()) {
            throw new RuntimeException("start face detection failed");
        }
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        ReflectionHelpers.setField(realCamera, "mFaceDetectionRunning", false);
    }
}
