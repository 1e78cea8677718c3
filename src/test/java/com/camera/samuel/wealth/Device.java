/*
 * A JUnit rule that builds a Robolectric phone before each test and restores it afterwards.
 * before() sets the VM policy from the app's target and resets the statics of the app, the camera
 * shadow and FileProvider. It also places shared storage, registers a media store, adds an
 * accelerometer, and adds a back camera (sensor at 90 degrees) and a front camera (sensor at 270)
 * with fixed size lists. Tests call start or startWithScene before any helper that reads activity,
 * fragment or camera. showScene and deliverFrames then stand in for the camera's picture and frame
 * callbacks, and the other helpers feed clicks, sensor events, faces and focus results to the app.
 */
package com.camera.samuel.wealth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's part: a phone with a back and a front camera, the permissions granted, a picture
 * in front of the camera and preview frames delivered.
 */
class Device extends ExternalResource {
    /**
     * 360 x 640 dp in portrait at xhdpi's factor of 2 gives a 720 x 1280 px screen, the sizes the
     * tests compute with.
     */
    static final String PHONE = "w360dp-h640dp-port-xhdpi";

    /** The phone's media store: it takes each insert and gives it a row. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Counts inserts for this provider instance, across every URI, so the returned ids are 1,
         * 2, 3 and so on.
         */
        private long rows;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    ActivityController<CameraActivity> controller;
    CameraActivity activity;
    /**
     * The policy in place before the test, kept so after() can restore it.
     */
    private StrictMode.VmPolicy vmPolicy;

    @Override
    protected void before() {
        // A phone sets each app's VM policy from its target when the app starts.
        vmPolicy = StrictMode.getVmPolicy();
        Application app = RuntimeEnvironment.getApplication();
        // Calls StrictMode's hidden initVmDefaults through reflection, with this app's info, so
        // the policy follows the manifest's target.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "initVmDefaults",
                ReflectionHelpers.ClassParameter.from(android.content.pm.ApplicationInfo.class, app.getApplicationInfo()));
        ShadowCamera.clearCameraInfo();
        // Empties the shadow's per-id parameter store, so addCamera writes onto defaults rather
        // than onto an earlier test's edits.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
        // The app's statics outlive a test in Robolectric's sandbox, as they outlive an activity.
        ReflectionHelpers.setStaticField(CameraFragment.class, "lastSavedFile", null);
        ReflectionHelpers.setStaticField(CameraFragment.class, "pendingPhotoSave", false);
        CameraFragment.isVideoMode = false;
        CameraActivity.rotation = 0;
        CameraActivity.uiRotation = 0;
        // FileProvider caches its path rules per authority. Clearing the cache makes them be built
        // again against this test's storage directory.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Shared storage: Pictures lies in the external storage directory, as on a phone, and the
        // media store takes files by path, as it does for an app that targets API 23.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Makes Pictures' parent the external storage root, so saves under Pictures land in shared
        // storage.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    /**
     * Opens the camera only to fill in its parameters, which the shadow keeps per id, then
     * releases it so the app can open it. The size lists are given largest first.
     */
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

    Device grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants on the application, so every activity started afterwards sees these permissions.
        shadowOf(app).grantPermissions(permissions);
        return this;
    }

    Device grantAll() {
        return grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The newest permission request that the system shows, "permission code", or null when none came. */
    String lastPermissionAsked() {
        String asked = null;
        ShadowActivity.IntentForResult request;
        // Drains every queued request and keeps the last. A call therefore also clears the queue,
        // which tests use to skip older requests. Only the first permission name of each request
        // is kept.
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]
                    + " " + request.requestCode;
        }
        return asked;
    }

    /** The camera ends the autofocus that it was asked for. */
    void focusDone() {
        // Clears the shadow's autoFocusing flag, so hasRequestedAutoFocus reports false until the
        // app asks again.
        ReflectionHelpers.setField(shadowOf(camera()), "autoFocusing", false);
    }

    /** The camera's face detection reports these faces, in camera coordinates. */
    void reportFaces(Rect... rects) {
        Camera.Face[] faces = new Camera.Face[rects.length];
        for (int i = 0; i < rects.length; i++) {
            faces[i] = new Camera.Face();
            faces[i].rect = rects[i];
            // Gives every face the same score, so only size and position tell them apart.
            faces[i].score = 100;
        }
        Camera camera = camera();
        // Calls the listener the app registered, on the test's thread, as the camera would with a
        // face result.
        ReflectionHelpers.<Camera.FaceDetectionListener>getField(camera, "mFaceListener").onFaceDetection(faces, camera);
    }

    CameraActivity start() {
        // setup() takes the activity through create, start and resume. The idle then runs the work
        // those steps posted.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @Override
    protected void after() {
        // Only tears down an activity if this test started one.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        StrictMode.setVmPolicy(vmPolicy);
    }

    static SharedPreferences prefs() {
        // The app's own preferences file. Mode 0 is private.
        return RuntimeEnvironment.getApplication().getSharedPreferences("WealthCameraPrefs", 0);
    }

    /** Starts the app with every permission, shows it the scene and delivers a frame. */
    CameraFragment startWithScene() {
        grantAll().start();
        showScene();
        deliverFrames(1);
        return fragment();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Drains the looper so posted results of the click are applied before the caller checks.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    CameraFragment fragment() {
        // Looks the fragment up anew on each call, so after a restart it returns the current one.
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
        // The field fills the bottom third: on a 1280 px high canvas, from y ≈ 853 down.
        canvas.drawRect(0, canvas.getHeight() * 2 / 3f, canvas.getWidth(), canvas.getHeight(), field);
        preview.unlockCanvasAndPost(canvas);
    }

    /** Turns the phone to the given degrees, as its accelerometer reports it. */
    void turn(int degrees) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        double radians = Math.toRadians(degrees);
        // Gravity along the phone's axes: at 0 degrees y is 9.81 and x is 0; at 90 degrees x is
        // -9.81 and y ≈ 0.
        float[] gravity = {(float) (-9.81 * Math.sin(radians)), (float) (9.81 * Math.cos(radians)), 0f};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
        idle();
    }

    void deliverFrames(int count) {
        for (int i = 0; i < count; i++) {
            // The frame data is empty. What the tests check comes from the scene painted on the
            // texture.
            shadowOf(camera()).invokePreviewCallback(new byte[0]);
        }
        idle();
    }

    Bitmap screen() {
        View decor = activity.getWindow().getDecorView();
        // Draws the whole window, buttons and menus included, at its own size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    void saveScreen(File file) throws IOException {
        // Writes the screen as a lossless PNG, creating the folders it needs.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
