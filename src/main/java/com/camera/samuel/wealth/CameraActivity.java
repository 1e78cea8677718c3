/*
 * Hosts the full-screen camera screen. onCreate locks the activity to the display's natural
 * orientation, hides the system bars, records the real display size and adds a CameraFragment to
 * the container. A DeviceOrientationListener then reports how the device is held, and
 * onPositionChanged turns each report into a rotation value and counter-rotates the on-screen
 * buttons. The static fields hold this state at class level, so every instance shares it and other
 * classes in the package can reach it. The listener is switched off in onPause and back on in
 * onResume.
 */
package com.camera.samuel.wealth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class CameraActivity extends Activity implements DeviceOrientationListener.OrientationCallback {

    /**
     * Filled in onCreate by getRealSize with the display's full physical size, including the areas
     * taken by system bars.
     */
    static Point displaySize = new Point();
    /**
     * True when the display's natural (rotation 0) orientation is portrait. It is set in onCreate
     * and used by onPositionChanged to offset the rotation by 90 degrees.
     */
    static boolean portrait = false;
    /**
     * The device position in degrees (0, 90, 180 or 270). The buttons are set to its negative.
     */
    static int uiRotation = 0;
    /**
     * Degrees derived in onPositionChanged from the device position and the natural orientation.
     * It is separate from the local of the same name in onCreate.
     */
    static int rotation;
    static DeviceOrientationListener orientationListener;
    /**
     * The last position handled. Because it starts at POSITION0, a first report of POSITION0
     * leaves the buttons as laid out.
     */
    DeviceOrientationListener.DevicePosition currentPosition = DeviceOrientationListener.DevicePosition.POSITION0;
    ImageView settingsButton;
    ImageView switchCameraButton;
    ImageView cameraButton;
    ImageView videoButton;
    ImageView takeButton;
    ImageView dashboardButton;
    ImageView albumButton;
    ImageView shareButton;
    /**
     * Reloads the layout and swaps in the fragment. CameraFragment serves every API level; the tag
     * still tells whether the changeVersion preference was set.
     */
    void showInitialFragment() {
        setContentView(R.layout.activity_camera);
        String CHANGE_VERSION_STATUS = getResources().getString(R.string.changeVersion);
        boolean useSurfaceRecording = getSharedPreferences(getResources().getString(R.string.myPrefs),
                Context.MODE_PRIVATE).getBoolean(CHANGE_VERSION_STATUS, false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !useSurfaceRecording){
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, CameraFragment.newInstance(), "fragment5")
                    .commit();
        }else {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, CameraFragment.newInstance(), "fragment4")
                    .commit();
        }
    }
    @Override
    public void onPositionChanged(DeviceOrientationListener.DevicePosition position) {

        // Adds 90 degrees modulo 360 when the natural orientation is portrait, and otherwise uses
        // the position as it is. For example, POSITION270 on a portrait-natural device gives 270 +
        // 90 = 360, which is 0.
        switch (position) {
            case POSITION0:
                rotation = portrait ? 90 : 0;
                break;
            case POSITION180:
                rotation = portrait ? 270 : 180;
                break;
            case POSITION270:
                rotation = portrait ? 0 : 270;
                break;
            case POSITION90:
                rotation = portrait ? 180 : 90;
                break;
        }

        // Buttons are touched only when the position really changed. They are looked up again
        // because showInitialFragment calls setContentView, which replaces the views found in
        // onCreate.
        if (currentPosition != position) {
            settingsButton = (ImageView)findViewById(R.id.viewSetM);
            switchCameraButton = (ImageView) findViewById(R.id.viewForB);
            cameraButton =  (ImageView)findViewById(R.id.viewCamera);
            videoButton = (ImageView)findViewById(R.id.viewVideo);
            takeButton = (ImageView)findViewById(R.id.takeAction);
            albumButton = (ImageView)findViewById(R.id.album);
            shareButton = (ImageView)findViewById(R.id.shareSocial);
            switch (position) {
                case POSITION0:
                    uiRotation = 0;
                    break;
                case POSITION180:
                    uiRotation = 180;
                    break;
                case POSITION270:
                    uiRotation = 270;
                    break;
                case POSITION90:
                    uiRotation = 90;
                    break;
            }
            // Negating the position counter-rotates each icon, so at POSITION90 every button gets
            // -90 degrees.
            settingsButton.setRotation(-uiRotation);
            switchCameraButton.setRotation(-uiRotation);
            cameraButton.setRotation(-uiRotation);
            videoButton.setRotation(-uiRotation);
            takeButton.setRotation(-uiRotation);
            albumButton.setRotation(-uiRotation);
            shareButton.setRotation(-uiRotation);
        }

        currentPosition = position;

    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        String MY_PREFS_NAME = getResources().getString(R.string.myPrefs);
        String SCREEN_ORIENTATION_SETTINGS = getResources().getString(R.string.screenOrientSet);
        String OUTPUT_ORIENTATION_SETTINGS = getResources().getString(R.string.outputOrientSet);
        String ANIMATION_SIZE_SETTINGS = getResources().getString(R.string.animationSize);
        String ANIMATION_SPEED_SETTINGS = getResources().getString(R.string.animationSpeed);
        String ANIMATION_SHOW_SETTINGS = getResources().getString(R.string.animationShow);
        String CHANGE_VERSION_STATUS = getResources().getString(R.string.changeVersion);
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME,
                Context.MODE_PRIVATE);
        int screenOrient = prefs.getInt(SCREEN_ORIENTATION_SETTINGS, 0);
        int outputOrient = prefs.getInt(OUTPUT_ORIENTATION_SETTINGS, 0);
        int animationSize = prefs.getInt(ANIMATION_SIZE_SETTINGS, 1);
        int animationSpeed = prefs.getInt(ANIMATION_SPEED_SETTINGS, 1);
        boolean showAnimation = prefs.getBoolean(ANIMATION_SHOW_SETTINGS, true);
        // Read from the same preference key as in showInitialFragment. Here it only selects the
        // fragment tag below.
        boolean useSurfaceRecording = prefs.getBoolean(CHANGE_VERSION_STATUS, false);
        settingsButton = (ImageView)findViewById(R.id.viewSetM);
        switchCameraButton = (ImageView) findViewById(R.id.viewForB);
        cameraButton =  (ImageView)findViewById(R.id.viewCamera);
        videoButton = (ImageView)findViewById(R.id.viewVideo);
        takeButton = (ImageView)findViewById(R.id.takeAction);
        dashboardButton = (ImageView) findViewById(R.id.dashboard);
        albumButton = (ImageView)findViewById(R.id.album);
        shareButton = (ImageView)findViewById(R.id.shareSocial);
        uiRotation = 0;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        // A Surface.ROTATION_* constant for the current display. This local is separate from the
        // static rotation field, which holds degrees.
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Rotation 0 or 180 with a landscape configuration, or 90 or 270 with a portrait one,
        // means the natural orientation is landscape. For example, a phone held sideways reports
        // ROTATION_90 with landscape, so portrait stays true and the activity is locked to
        // portrait.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            portrait = false;
        }else{
            portrait = true;
        }
        if (portrait) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Passes this activity as the callback, so onPositionChanged runs for each position change
        // the listener detects.
        orientationListener = new DeviceOrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL, this);
        orientationListener.enable();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive mode keeps the navigation and status bars hidden; they reappear
            // only briefly after a swipe from the edge.
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
        Display display = getWindowManager().getDefaultDisplay();
        display.getRealSize(displaySize);
        // A fragment is added only on a fresh start; when savedInstanceState is present, the
        // fragment manager restores the earlier fragment itself. Both branches add a new
        // CameraFragment and differ only in the tag.
        if (null == savedInstanceState && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !useSurfaceRecording) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, CameraFragment.newInstance(), "fragment5")
                    .commit();
        }else if (null == savedInstanceState){
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, CameraFragment.newInstance(), "fragment4")
                    .commit();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor callbacks while the activity is not in the foreground. onResume turns them
        // back on.
        orientationListener.disable();
    }
    @Override
    public void onResume() {
        super.onResume();
        orientationListener.enable();
    }
}
