package com.camera.samuel.wealth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts CameraActivity on the phone that Device stands for, delivers a few frames and writes a
 * PNG of the screen: mvn test -Dtest=Start (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
public class Start {

    @Test
    public void start() throws Exception {
        Device device = new Device().grantAll();
        device.start();
        device.showScene();
        device.deliverFrames(3);
        device.saveScreen(new File("target/screen.png"));
    }
}
