/*
 * Turns the raw degree readings of OrientationEventListener into one of four device positions. It
 * calls the registered callback only when the position changes. The last raw reading and the last
 * position stay readable through the getters.
 */
package com.camera.samuel.wealth;

import android.content.Context;
import android.view.OrientationEventListener;

public class DeviceOrientationListener extends OrientationEventListener {

    public enum DevicePosition {
        POSITION90, POSITION270, POSITION0, POSITION180
    }

    int orientation;
    public DevicePosition position;
    private OrientationCallback callback;

    public DeviceOrientationListener(Context context, int rate, OrientationCallback callback) {
        super(context, rate);
        setCallback(callback);
    }

    public DevicePosition getPosition() {
        return position;
    }

    public void setCallback(OrientationCallback callback) {
        this.callback = callback;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public void onOrientationChanged(int orientation) {

        // Stored before the check, so getOrientation can return ORIENTATION_UNKNOWN when the
        // device lies flat.
        this.orientation = orientation;

        if (orientation != ORIENTATION_UNKNOWN) {

            DevicePosition currentPosition;

            // Ranges share their edges and the first match wins. So 140 maps to POSITION90, 220 to
            // POSITION180 and 300 to POSITION270, while anything below 60 or above 300 maps to
            // POSITION0. A reading of 250 gives POSITION270.
            if (orientation >= 60 && orientation <= 140) {
                currentPosition = DevicePosition.POSITION90;
            } else if (orientation >= 140 && orientation <= 220) {
                currentPosition = DevicePosition.POSITION180;
            } else if (orientation >= 220 && orientation <= 300) {
                currentPosition = DevicePosition.POSITION270;
            } else {
                currentPosition = DevicePosition.POSITION0;
            }

            // position starts null, so the first known reading always fires the callback.
            if (currentPosition != position) {
                position = currentPosition;
                if (callback != null)
                    callback.onPositionChanged(position);
            }
        }
    }

    public interface OrientationCallback {
        void onPositionChanged(DevicePosition devicePosition);
    }
}
