package com.camera.samuel.wealth;

import org.junit.Rule;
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

    @Rule
    public final Device device = new Device();

    @Test
    public void start() throws Exception {
        device.grantAll().start();
        device.showScene();
        device.deliverFrames(3);
        device.saveScreen(new File("target/screen.png"));
    }
}
