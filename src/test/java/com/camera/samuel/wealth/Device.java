package com.camera.samuel.wealth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's part: a phone with a back and a front camera, the permissions granted, a picture
 * in front of the camera and preview frames delivered.
 */
class Device {
    static final String PHONE = "w360dp-h640dp-port-xhdpi";

    ActivityController<CameraActivity> controller;
    CameraActivity activity;

    Device() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("picture-size-values", "4000x3000,3840x2160,1920x1080,1280x720,640x480");
        parameters.set("preview-size-values", "1920x1080,1280x960,1280x720,640x480");
        parameters.set("video-size-values", "3840x2160,1920x1080,1280x720,960x540,640x480");
        parameters.set("focus-mode-values", "auto,continuous-picture,continuous-video");
        parameters.set("max-num-focus-areas", "3");
        parameters.set("max-num-detected-faces-hw", "5");
        camera.release();
    }

    Device grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return this;
    }

    CameraActivity start() {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    CameraFragment fragment() {
        return (CameraFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    Camera camera() {
        return ReflectionHelpers.getField(fragment(), "camera");
    }

    AutoFitTextureView previewTexture() {
        return ReflectionHelpers.getField(fragment(), "previewTexture");
    }

    /** What the camera sees: sky over a field, drawn into previewTexture's surface. */
    void showScene() {
        AutoFitTextureView preview = previewTexture();
        Canvas canvas = preview.lockCanvas();
        canvas.drawColor(Color.rgb(100, 170, 230));
        android.graphics.Paint field = new android.graphics.Paint();
        field.setColor(Color.rgb(60, 140, 60));
        canvas.drawRect(0, canvas.getHeight() * 2 / 3f, canvas.getWidth(), canvas.getHeight(), field);
        preview.unlockCanvasAndPost(canvas);
    }

    void deliverFrames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(camera()).invokePreviewCallback(new byte[0]);
        }
        idle();
    }

    Bitmap screen() {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    void saveScreen(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
