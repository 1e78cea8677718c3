// Stand-in for the device's video encoder input: under Robolectric's native graphics a Surface made
// from a SurfaceTexture has no buffer, so the recorder's surface is released from the start. This
// recorder hands out a surface that keeps each posted frame in a bitmap of the video size, and keeps
// the parameters (such as the orientation hint) that the native recorder would take.
package com.camera.samuel.wealth.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MediaRecorderStandIn extends ShadowMediaRecorder {
    private final Map<String, String> parameters = new HashMap<>();
    private EncoderInput input;

    @Implementation
    protected void setParameter(String nameValuePair) {
        String[] parts = nameValuePair.split("=", 2);
        parameters.put(parts[0], parts[1]);
    }

    /** A value given to the native recorder, such as video-param-rotation-angle-degrees. */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Implementation
    protected Surface getSurface() {
        super.getSurface();
        if (input == null) {
            input = new EncoderInput(getVideoWidth(), getVideoHeight());
        }
        return input;
    }

    /** The newest frame posted to the recorder's surface, or null. */
    public Bitmap getLastFrame() {
        return input == null ? null : input.frame;
    }

    static class EncoderInput extends Surface {
        private final int width;
        private final int height;
        private Bitmap locked;
        private Bitmap frame;

        EncoderInput(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            locked = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(locked);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frame = locked;
        }
    }
}
