/*
 * Runs a camera screen on the android.hardware.Camera API. The camera previews into
 * previewTexture, and each preview callback runs processPreviewFrame, which copies the frame,
 * paints a sprite effect, images and a caption onto it, and posts it to layoutTexture, to a photo
 * save or to the MediaRecorder surface. Opening runs setupCamera, refreshDisplayOrientation,
 * resetOverlay and adjustExposure before startPhotoPreview or startVideoPreview, and each reopen
 * first releases the camera. Control listeners keep settings in fields and SharedPreferences for
 * the next frame to read. Gestures drag the overlay and set tap-focus areas for updateFocus.
 */
package com.camera.samuel.wealth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.MediaActionSound;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Instances come from newInstance or the no-argument constructor. onViewCreated must run before
 * onResume, since it sets shutterButton, layoutTexture and rootLayout and, through
 * setupPreviewLayout, creates previewTexture, which every open path reads. Several fields are
 * static, so their values are shared by all instances and outlive any one of them.
 */
public class CameraFragment extends Fragment {
    /**
     * Request codes for the three runtime permission requests and their rationale dialogs; the
     * storage code is also what processPreviewFrame and savePhotoAsync pass to
     * saveBitmapWhenPermitted.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_AUDIO_PERMISSION = 10;
    private static final int REQUEST_STORAGE_PERMISSION = 100;
    /**
     * Tag under which the rationale dialogs are shown in the child fragment manager; all three
     * share it.
     */
    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Built by takePicture from CameraActivity.uiRotation and read when a photo is saved, both by
     * savePhotoAsync and by the pendingPhotoSave branch of processPreviewFrame, to turn the frame
     * upright and mirror it when needed.
     */
    static Matrix rotationMatrix;
    /**
     * Index of the opened camera, stored by setupCamera; transformFocusRect,
     * computeRecordingRotation, takePicture and setCameraDisplayOrientation look up its facing and
     * sensor orientation through Camera.getCameraInfo.
     */
    static int cameraId;
    /**
     * Last photo or video path, set by getVideoFilePath and saveBitmapToPictures before the file
     * is written. The share and album buttons use it when the file exists and tell images from
     * videos by its last three characters being jpg.
     */
    private static File lastSavedFile;
    /**
     * Activity captured in onViewCreated; setupPreviewLayout finds the root layout through it and
     * saveBitmapWhenPermitted requests the storage permission on it.
     */
    static Activity hostActivity;
    static ImageView shutterButton;
    private static final SparseIntArray orientationMap = new SparseIntArray();
    /**
     * The three sounds are loaded in onViewCreated and played only while shutterSoundEnabled is
     * true.
     */
    static MediaActionSound shutterSound = new MediaActionSound();
    /**
     * Photo or video mode. It decides what the shutter button does and, in setupCamera, whether
     * captureSize is the video or the picture size, so a change takes effect only after the camera
     * is reopened.
     */
    static boolean isVideoMode = false;
    static boolean shutterSoundEnabled = true;
    /**
     * Set by takePicture. savePhotoAsync clears it once it has started a save from
     * lastFrameBitmap; when no frame has been drawn yet it stays set and the next
     * processPreviewFrame saves that frame instead.
     */
    private static boolean pendingPhotoSave = false;
    /**
     * Facing of the open camera, from setupCamera. With the plain picture (no animation, no
     * couplets, no overlay) it makes takePicture and prepareMediaRecorder mirror the output.
     */
    static boolean isFrontCamera = false;
    /**
     * Video size choice: 0 small, 1 medium, 2 large, from the radio group or preferences. It
     * indexes candidateSizes in reverse, so 2 takes entry 0, 1 takes entry 1 and 0 takes entry 2,
     * in the order the camera lists its sizes.
     */
    static int videoSizeIndex = 0;
    /**
     * Up to three video sizes matching the preview ratio, refilled by selectCandidateSizes on each
     * video preview start and read by startRecording.
     */
    static ArrayList<Camera.Size> candidateSizes = new ArrayList<>();

    static {
        orientationMap.append(Surface.ROTATION_0, 90);
        orientationMap.append(Surface.ROTATION_90, 0);
        orientationMap.append(Surface.ROTATION_180, 270);
        orientationMap.append(Surface.ROTATION_270, 180);
    }

    /**
     * The 25 caption strings from resources; onViewCreated picks one at random as the starting
     * captionText, which the edit field can then replace.
     */
    List<String> captionList;
    /**
     * Centre of the overlay in preview view coordinates. resetOverlay sets it, dragging in
     * onScroll moves it, and drawCaption places the text relative to it.
     */
    Point overlayPosition;
    /**
     * Copy of the last processed frame at preview size, taken before focus frames are drawn;
     * savePhotoAsync builds the photo from it.
     */
    Bitmap lastFrameBitmap;
    /**
     * rs is created once, on the first prepareSpriteEffect call, and kept. tmpIn and tmpOut are
     * replaced on every frame with Allocations wrapping that frame's input and output bitmaps.
     */
    RenderScript rs;
    Allocation tmpIn, tmpOut;
    /**
     * Null until the first prepareSpriteEffect call; that method builds the twelve sprite frames
     * only while it is null and then creates it, so it is created once.
     */
    WealthScript sc;
    /**
     * Loaded by resetOverlay only while faceDetectionEnabled is on; processPreviewFrame draws
     * accessories only when hatDrawable is non-null, so both stay unused until then.
     */
    Drawable hatDrawable;
    Drawable clothesDrawable;
    /**
     * Built in setupGestureDetector; the fragment view's touch listener feeds it every event.
     */
    GestureDetector gestureDetector;
    /**
     * Time of the last tap; processPreviewFrame empties tapRect one second after it, which hides
     * the drawn focus frame.
     */
    long lastTapTime;
    /**
     * Inflated into rootLayout by setupControlMenus and hidden at first; toggleMenu and
     * toggleOptionsMenu change their margins and visibility through the matching layout params.
     */
    LinearLayout menuLayout, optionsLayout;
    WindowManager windowManager;
    RelativeLayout.LayoutParams menuLayoutParams, optionsLayoutParams;
    /**
     * 0 when the display's long side is 1.75 to 1.85 times its short side, else 1; used as the
     * imageRatio default when no preference is stored.
     */
    int defaultRatioIndex;
    RelativeLayout rootLayout;
    /**
     * Input surface of the MediaRecorder when it records from a surface; set after prepare and
     * cleared by stopRecording, and processPreviewFrame draws into it only while it is set.
     */
    Surface recorderSurface;
    int captionIndex;
    /**
     * Built in prepareMediaRecorder from the sensor orientation and, for the plain front image, a
     * mirror; each recorded frame is transformed by it before being scaled to videoSize.
     */
    Matrix recordingMatrix;
    /**
     * Replaced on each flashAlbumButton and restartCameraActivity call by a new Handler on the
     * main looper, so their runnables run on the UI thread whatever thread calls them.
     */
    Handler mainHandler;
    /**
     * Scaled photo handed to the save thread, which recycles it afterwards. Being a single field,
     * it relies on isProcessingPhoto keeping a second save from starting before the first ends.
     */
    Bitmap pendingBitmap;
    HandlerThread backgroundThread;
    Handler backgroundHandler;
    /**
     * Parameters of the open camera, read in setupCamera and again in each preview start.
     * adjustExposure, updateFocus and the face detection switch use and change this one object.
     */
    Camera.Parameters cameraParams;
    /**
     * Video size in video mode, picture size otherwise, chosen in setupCamera. The preview size is
     * picked to match its ratio, and photo output sizes are derived from it.
     */
    Camera.Size captureSize;
    /**
     * Largest supported picture size whose ratio matches some preview size; savePhotoAsync caps a
     * photo's short side at its height.
     */
    Camera.Size largestPictureSize;
    /**
     * 0 uses a 1600 x 900 reference ratio when choosing sizes, any other value 1600 x 1200.
     */
    int imageRatioIndex;
    /**
     * Camera preview size picked in setupCamera; used as the texture buffer size, for the view's
     * aspect ratio and as the reference for the video candidates.
     */
    private Camera.Size previewSize;
    private boolean flashSupported;
    /**
     * Created anew by each prepareMediaRecorder call and released by stopRecording, onPause or the
     * video menu.
     */
    private MediaRecorder mediaRecorder;
    /**
     * The view the processed frames are drawn on.
     */
    private AutoFitTextureView layoutTexture;
    /**
     * The view receiving the raw camera preview.
     */
    private AutoFitTextureView previewTexture;
    /**
     * Replaced by each createOverlayBitmap call with a paint carrying that call's alpha and colour
     * filter, so every drawRotatedBitmap call paints with the settings of the latest bitmap built.
     */
    private Paint overlayPaint;
    /**
     * Recording size, chosen by selectCandidateSizes when the video preview starts and again by
     * startRecording; frames are stretched to it before being drawn into the recorder.
     */
    private Camera.Size videoSize;
    /**
     * Sensor orientation of the open camera in degrees, from setupCamera; prepareMediaRecorder
     * turns it into the rotation of recordingMatrix.
     */
    private int sensorOrientation;
    /**
     * Latest face detection result. faceRects holds the same rects in camera coordinates
     * (-1000..1000) and is null when no face is detected.
     */
    Camera.Face[] faces;
    Rect[] faceRects;
    Paint focusPaint;
    private Camera camera;
    /**
     * Index into colorPalette for the caption; processPreviewFrame picks a new random one every 20
     * frames.
     */
    int colorIndex;
    Button recordButton;
    ImageView dashboardButton, albumButton;
    FrameLayout controlLayout;
    Drawable overlayDrawable;
    Bitmap overlayBitmap, leftCoupletBitmap, leftHangingBitmap, rightCoupletBitmap, rightHangingBitmap;
    int randomStyleIndex;
    AdView adView;
    boolean startInCameraMode;
    /**
     * Caption colours as ARGB ints; colorIndex chooses among all 29 entries.
     */
    int[] colorPalette = {Color.RED, Color.BLUE, Color.GREEN, Color.CYAN, Color.YELLOW, Color.MAGENTA, -914432, -45536, -65385, -3773,
            -1376426, -22991, -35584, -5251806, -16729070, -14954075, -12267786, -12653081, -8381010, -1191464,
            -797721, -2821401, -2952972, -13574157, -14288693, -1040, -200728, -1389194, -1447953};
    /**
     * Extra quarter turns, 0 to 3, added to the recording orientation hint by
     * computeRecordingRotation.
     */
    int outputOrientIndex = 0;
    /**
     * Single permit. releaseAllCameraResources holds it while tearing down; the open methods wait
     * up to 2.5 s to take it and give it back at once, so an open does not start its preview while
     * a teardown holds it.
     */
    private Semaphore cameraOpenLock = new Semaphore(1);
    private Semaphore frameLock = new Semaphore(1, true);
    /**
     * State of the shutter button in video mode, toggled on each click; recordingActive tracks the
     * recorder itself.
     */
    boolean isRecording = false;
    Long animationStartTime = 0L;
    int angle = 100;
    int animationY = 0;
    int animationDirection = 0;
    int animationFrame = 0;
    String drawState = "draw_State0";
    final String drawStateStart = "draw_State0";
    final String drawStateEnter = "draw_State1";
    final String drawStateEnterPhaseOne = "draw_State1_1_";
    final String drawStateEnterPhaseTwo = "draw_State1_2_";
    final String drawStateEnterPhaseThree = "draw_State1_3_";
    final String drawStateSettled = "draw_State2";
    /**
     * overlayWidth and overlayHeight are the overlay's size in pixels, set by the size choice to a
     * third, 1/2.5 or a half of the shorter window side; a 1080 px side at medium gives 432.
     * overlayAlpha is passed to every createOverlayBitmap call.
     */
    int overlayAlpha = 255, overlayWidth = 480, overlayHeight = 480;
    /**
     * resetOverlay divides the window by gridDivisorX and gridDivisorY, rounding, into gridColumns
     * and gridRows; a 1920 x 1080 window gives 10 and 5.
     */
    int gridDivisorX = 200, gridDivisorY = 200, gridCenterX = 0, gridColumns = 0, gridRows = 0;
    int startVariant = 0;
    boolean pendingFlag = false;
    final int cellSizeLarge = 200, cellSizeMedium = 150, cellSizeSmall = 100;
    ColorMatrix colorMatrix = null;
    /**
     * Sizes of the couplet and hanging bitmaps, recomputed by resetOverlay as 60 and 50 percent of
     * the window height, with widths keeping each drawable's ratio.
     */
    int leftCoupletWidth = 100, leftCoupletHeight = 300, hangingWidth = 100, hangingHeight = 300;
    /**
     * Set to -uiRotation by each createOverlayBitmap call; drawRotatedBitmap turns the canvas by
     * it when asked, which the face accessories use.
     */
    int overlayRotation = 0;
    Point lastTouchPoint = new Point();
    Point lastDragPoint = new Point();
    /**
     * A touch within this many pixels of the left edge opens the side menu.
     */
    int sideMenuTriggerWidth = 35;
    /**
     * Turns on the sprite effect in processPreviewFrame; it also takes part in the plain-picture
     * test that mirrors front camera output.
     */
    boolean animationEnabled = true;
    String captionText = "";
    /**
     * True records through a surface that processPreviewFrame draws the finished frames into (API
     * 21 and up); false lets MediaRecorder read the unlocked camera, so the drawn overlays are not
     * recorded. Its switch is checked when this is false.
     */
    boolean useSurfaceRecording = false;
    /**
     * 0 draws the couplets; the couplet-off choice stores 1, and any other value also skips them.
     */
    int coupletMode = 0;
    /**
     * Set when the caption field is touched; closing the options panel then reopens the camera.
     */
    boolean captionEdited = false;
    /**
     * 0, 1 and 2 select the overlay drawable and accessories; 3 draws no overlay, accessories or
     * caption.
     */
    int selectedImage = 0;
    /**
     * Offset of the centred preview in the root layout, set by layoutViewCentered; touch
     * coordinates are shifted by it into preview coordinates.
     */
    Point layoutOffset = new Point();
    /**
     * Set when the texture size changes; the next preview callback stops the preview and starts it
     * again with the current sizes.
     */
    boolean restartPreviewPending = false;
    /**
     * Installed on previewTexture by onResume when layoutTexture is not yet available; its
     * availability callback opens the camera in the stored start mode.
     */
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // startInCameraMode comes from the stored start mode; the video path also sets
            // isVideoMode and the video shutter icon before opening.
            if (startInCameraMode) {
                openPhotoCamera(width, height);
            } else {
                isVideoMode = true;
                shutterButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_videocam_white_48dp));
                openVideoCamera(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true hands the release of the SurfaceTexture to the TextureView.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // A new size rebuilds the overlay and centres both textures again; the preview itself
            // restarts on the next frame through restartPreviewPending, since the buffer size is
            // set only at preview start.
            overlayPosition = resetOverlay(true, false, null);
            refreshDisplayOrientation(width, height);
            layoutViewCentered(previewTexture, previewTexture.getWidth(), previewTexture.getHeight());
            layoutViewCentered(layoutTexture, previewTexture.getWidth(), previewTexture.getHeight());
            measureAndLayout(rootLayout);
            restartPreviewPending = true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };
    /**
     * True from startRecording until stopRecording, onPause or reopenVideoCamera; while true
     * prepareMediaRecorder sets an output file and processPreviewFrame feeds the recorder surface.
     */
    private boolean recordingActive = false;
    int previewFrameCount = 0;
    int captionTick = 0;
    /**
     * Overlay width, selected image, UI rotation and face detection state the overlay bitmaps were
     * last built for; processPreviewFrame compares against them.
     */
    int lastOverlayWidth = 1, lastSelectedImage = 0, lastOrientation = 0;
    boolean lastFaceDetection = false;
    float blendRatio = .5f;
    int blurStrength = 20;
    int blurSpan = 200;
    float blurScale = 5f;
    /**
     * Twelve copies of the sprite drawable, each turned 30 degrees further, built once by
     * prepareSpriteEffect and wrapped in new Allocations each frame.
     */
    Bitmap spinFrame0 = null, spinFrame30 = null, spinFrame60 = null,
            spinFrame90 = null, spinFrame120 = null, spinFrame150 = null,
            spinFrame180 = null, spinFrame210 = null, spinFrame240 = null,
            spinFrame270 = null, spinFrame300 = null, spinFrame330 = null;
    /**
     * Time of the last grid step; prepareSpriteEffect moves the sprites only when 500 ms have
     * passed since it.
     */
    Long lastGridUpdateTime = 0L;
    /**
     * When on, prepareSpriteEffect uses sprites four times as large and an intensity of 0.6
     * instead of 1.0.
     */
    boolean highResolutionMode = false;
    /**
     * When on, each cell gets a random accessory value 0..4 on every grid step; otherwise 0.
     */
    boolean showAccessories = false;
    /**
     * sweepCounter counts grid steps; new sprites enter the first row only on steps where it
     * equals sweepTarget, which is then redrawn as 1 or 2.
     */
    int sweepCounter = 0, sweepTarget = 0;
    /**
     * Per-cell style values for up to 100 cells, stored row-major; 6 marks an empty cell and 0..5
     * a sprite.
     */
    long[] cellStyleA = new long[100], cellStyleB = new long[100];
    /**
     * Result of validating the stored compensation against the camera's range; the preview start
     * applies exposureCompensation only when true.
     */
    boolean exposureAdjusted = false;
    /**
     * Exposure compensation in camera steps, stored in preferences; adjustExposure keeps it within
     * the camera's range.
     */
    int exposureCompensation = 0;
    /**
     * True while a photo save thread runs; the shutter button and the volume keys then show a wait
     * message instead of taking another photo.
     */
    boolean isProcessingPhoto = false;
    /**
     * Attached to every recorder; it ignores all errors.
     */
    MediaRecorder.OnErrorListener recordErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder recorder, int what, int extra) {
        }
    };
    boolean restartingVideo = false;
    /**
     * Requested camera side; setupCamera opens the first camera facing it.
     */
    boolean useFrontCamera = false;
    /**
     * Extra quarter turns, 0 to 3, added to the display orientation in
     * setCameraDisplayOrientation.
     */
    int screenOrientation = 0;
    private MediaCodec videoEncoder = null;
    private MediaCodec audioEncoder = null;
    private Surface encoderSurface = null;
    private boolean muxerReady = true;
    private MediaMuxer mediaMuxer = null;
    private int encoderTimeoutMs = 300;
    final String videoMimeType = "video/avc";
    final int videoWidth = 1280;
    final int videoHeight = 720;
    final int videoBitRate = 1250000;
    final int videoFrameRate = 30;
    final int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
    final int keyFrameIntervalSec = 5;
    final int maxFrameRate = 30;
    final int frameDurationMs = 33;
    final int trackIndexStart = 0;
    final int audioSampleRate = 44100;
    final int audioChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    final int audioEncodingFormat = AudioFormat.ENCODING_PCM_16BIT;
    final int audioEncoderSampleRate = 44100;
    final int codecTimeoutMs = 1000;
    final String audioMimeType = "audio/mp4a-latm";
    final int audioChannelCount = 1;
    boolean isFullScreen = false, isUiLocked = false, isCaptureReady = false;
    int activePointerId = MotionEvent.INVALID_POINTER_ID;
    Paint.Style fillStyle = Paint.Style.FILL;
    Paint.Style fillAndStrokeStyle = Paint.Style.FILL_AND_STROKE;
    Paint.Style strokeStyle = Paint.Style.STROKE;
    int outlineWidth = 4;
    int defaultAlpha = 255;
    float[] rotationResistanceFactorSet = {50f, 10f, 50f};
    float smallScaleThreshold = 0.4f, largeScaleThreshold = 6f, blendFactor = 0.5f;
    double unitScale = 1.0, scaleLargeX = 1.0 * unitScale, scaleLargeY = 1.0 * unitScale,
            scaleSmallX = 0.8 * unitScale, scaleSmallY = 0.8 * unitScale,
            scaleMediumX = 0.9 * unitScale, scaleMediumY = 0.9 * unitScale;
    /**
     * Runs on each face detection result, storing the faces and copying their rects into
     * faceRects; an empty result sets faceRects to null, which updateFocus treats as nothing to
     * focus on.
     */
    private Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] detectedFaces, Camera camera) {
            faces = detectedFaces;
            if (faces.length == 0) {
                faceRects = null;
            } else {
                faceRects = new Rect[faces.length];

                for (int i = 0; i < faces.length; i++) {
                    faceRects[i] = faces[i].rect;
                }
            }

        }
    };
    // Focus area in camera coordinates (-1000..1000)
    Rect focusRect = new Rect(0, 0, 0, 0);
    // Tapped area in view coordinates, drawn as a frame
    Rect tapRect = new Rect(0, 0, 0, 0);
    // Last focus area sent to the camera
    Rect lastFocusRect = new Rect(0, 0, 0, 0);
    /**
     * Tap focus sends tapped areas to the camera and draws them; face focus does the same for
     * detected faces. faceDetectionEnabled starts detection and the face accessories.
     */
    boolean tapFocusEnabled = true;
    boolean faceDetectionEnabled = false;
    boolean faceFocusEnabled = false;

    public CameraFragment() {
    }

    /**
     * Builds a fresh MediaRecorder, setting the sources before the output format and the encoders
     * after it, as MediaRecorder's state order requires, then prepares it. With surface recording
     * on API 21 and up the video source is a surface, whose handle goes to recorderSurface after
     * prepare; otherwise the unlocked camera is attached. IllegalStateException and
     * NullPointerException are printed and leave the recorder as far as it got; an IOException
     * from prepare goes to the caller.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void prepareMediaRecorder() throws IOException {
        final Activity activity = getActivity();

        // Without an activity the method returns before creating a recorder, leaving mediaRecorder
        // as it was.
        if (null == activity) {
            return;
        }

        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.reset();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || useSurfaceRecording == false) {
                // The camera must be unlocked first; startRecording does that before calling here.
                mediaRecorder.setCamera(camera);
            }
            mediaRecorder.setOnErrorListener(recordErrorListener);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || useSurfaceRecording == false) {
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            } else {
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            }
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // The output file is set only during a recording; getVideoFilePath also stores the new
            // .mp4 path in lastSavedFile.
            if (recordingActive) {
                mediaRecorder.setOutputFile(getVideoFilePath());
            }
            // 10 Mbit/s, 30 frames per second, H.264 video and AAC audio in MPEG-4; the size comes
            // from videoSize, which must be set before this call.
            mediaRecorder.setVideoEncodingBitRate(10000000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // Maps the sensor orientation to a frame rotation: 90 becomes -90, 270 becomes 90, 180
            // stays and anything else gives 0. A sensor at 90 thus turns each recorded frame a
            // quarter turn counter-clockwise before it is scaled to videoSize.
            int sensorRotationInDegrees;
            if (sensorOrientation == 0) {
                sensorRotationInDegrees = 0;
            } else if (sensorOrientation == 90) {
                sensorRotationInDegrees = -90;
            } else if (sensorOrientation == 180) {
                sensorRotationInDegrees = 180;
            } else if (sensorOrientation == 270) {
                sensorRotationInDegrees = 90;
            } else {
                sensorRotationInDegrees = 0;
            }
            recordingMatrix = new Matrix();
            // Mirror the plain front camera picture when no overlay is drawn
            if (isFrontCamera && !animationEnabled && coupletMode == 1 && selectedImage == 3) {
                // In sideways UI the mirror goes on the y axis; when the rotation that follows is
                // a quarter turn, that becomes a left-right mirror of the rotated frame.
                if (CameraActivity.uiRotation != 0 && CameraActivity.uiRotation != 180) recordingMatrix.postScale(1, -1);
                else recordingMatrix.postScale(-1, 1);
            }
            recordingMatrix.postRotate(sensorRotationInDegrees);
            // The hint asks players to rotate the file by computeRecordingRotation degrees; it
            // does not turn the recorded pixels.
            mediaRecorder.setOrientationHint(computeRecordingRotation());
            mediaRecorder.prepare();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useSurfaceRecording) {
                // The input surface exists only after prepare and only for a surface video source.
                recorderSurface = mediaRecorder.getSurface();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the recording active before anything else, because prepareMediaRecorder sets an output
     * file only while recordingActive is true. The size index is read the same way as in
     * selectCandidateSizes, and when the list is too short for small or medium the previous
     * videoSize stays. Exceptions caught here are printed and leave recordingActive true.
     */
    private void startRecording() {
        try {
            recordingActive = true;
            if (videoSizeIndex == 0) {
                if (candidateSizes.size() >= 3) {
                    videoSize = candidateSizes.get(2);
                }
            } else if (videoSizeIndex == 1) {
                if (candidateSizes.size() >= 2) {
                    videoSize = candidateSizes.get(1);
                }
            } else {
                // selectCandidateSizes always leaves at least one entry, so this succeeds once a
                // video preview has started.
                videoSize = candidateSizes.get(0);
            }
            // Before API 21, or with useSurfaceRecording off, the recorder drives the camera
            // itself, so the app must unlock it first. stopRecording locks it again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || useSurfaceRecording == false) {
                camera.unlock();
            }
            prepareMediaRecorder();
            // If prepare failed inside prepareMediaRecorder, start throws IllegalStateException,
            // which the catch below prints.
            mediaRecorder.start();
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the file, flashes the album button and frees the recorder. Before API 21, or with
     * useSurfaceRecording off, the camera is locked again for the app. Clearing recorderSurface
     * stops processPreviewFrame from drawing into the released recorder.
     */
    private void stopRecording() {
        if (recordingActive) {
            recordingActive = false;
            // lastSavedFile holds the .mp4 path set when the recording started; scanVideoFile adds
            // it to MediaStore only if the file exists.
            scanVideoFile(lastSavedFile.toString(), getActivity());
            flashAlbumButton(8000);
            mediaRecorder.reset();
            mediaRecorder.release();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || useSurfaceRecording == false) {
                camera.lock();
            }
        }
        // Cleared even when no recording was active, so a call in any state stops frames going to
        // a recorder.
        recorderSurface = null;
        recordingActive = false;
    }

    /**
     * Builds Pictures/<saveDir>/<saveFiName>_<timestamp>.mp4, the timestamp being two-digit year,
     * month, day, hour, minute and second, stores it in lastSavedFile and returns it. mkdir
     * creates one level only, so the public Pictures folder must already exist. Two calls in the
     * same second yield the same name.
     */
    private String getVideoFilePath() {
        String folder = getResources().getString(R.string.saveDir);
        String fName = getResources().getString(R.string.saveFiName);
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + folder;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String formattedTime = DateFormat.format("yyMMdd_HHmmss", new Date().getTime()).toString();
        String formattedName = fName + "_" + formattedTime + ".mp4";
        lastSavedFile = new File(dirPath + "/" + formattedName);
        return lastSavedFile.toString();
    }

    /**
     * Starts a fresh looper thread named CameraBackground and a Handler on it; every camera reopen
     * pairs this with stopBackgroundThread.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Quits the looper, drops any pending work and waits for the thread to end before clearing
     * both fields. An interrupt while waiting is printed and leaves the old references in place.
     * Does nothing when no thread was started.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quit();
            if (backgroundHandler != null) {
                backgroundHandler.removeCallbacksAndMessages(null);
            }
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forgets face rects, the drawn tap frame and the camera focus area. With focusRect empty and
     * faceRects null, the next updateFocus call takes its first reset branch.
     */
    private void clearFocusRects() {
        faceRects = null;
        focusRect = new Rect(0, 0, 0, 0);
        tapRect = new Rect(0, 0, 0, 0);
    }

    /**
     * Pixels for a dp value at the display's density; at density 3, 540 dp is 1620 px.
     */
    public static float dpToPixels(Context context, float dp) {
        return context.getResources().getDisplayMetrics().density * dp;
    }

    /**
     * Turns a cell position given in the frame of the current uiRotation into a row-major index
     * with rowStride cells per row and colStride rows. Example: uiRotation 90, col 0, row 2,
     * rowStride 3, colStride 6 gives x 2 and y 5, index 2 + 5 * 3 = 17. Rotation values other than
     * 0, 90, 180 and 270 keep the position as given.
     */
    private int rotatedIndex(int col, int row, int rowStride, int colStride) {
        Point newPoint = new Point();
        newPoint.x = col;
        newPoint.y = row;
        if (CameraActivity.uiRotation == 0) {
            newPoint.x = col;
            newPoint.y = row;
        } else if (CameraActivity.uiRotation == 90) {
            newPoint.x = row;
            newPoint.y = (colStride - 1) - col;
        } else if (CameraActivity.uiRotation == 180) {
            newPoint.x = (rowStride - 1) - col;
            newPoint.y = (colStride - 1) - row;
        } else if (CameraActivity.uiRotation == 270) {
            newPoint.x = (rowStride - 1) - row;
            newPoint.y = col;
        }
        return newPoint.x + (newPoint.y) * rowStride;
    }

    /**
     * prepareSpriteEffect must run first, since it creates tmpIn and tmpOut for this frame.
     */
    private Bitmap applySpriteEffect(Bitmap input) {
        final Bitmap b = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        prepareSpriteEffect(input, b);
        sc.runFilter(tmpIn, tmpOut);
        // copyTo moves the result held by tmpOut into b; the caller gets b, a new bitmap the size
        // of the input.
        tmpOut.copyTo(b);
        return b;
    }

    /**
     * Renders a Drawable into a mutable ARGB_8888 bitmap, scaled to w x h when both are non-zero.
     * A BitmapDrawable's bitmap is copied; other drawables use their intrinsic size, or 1 x 1 when
     * they report none. As side effects it replaces overlayPaint with a paint carrying alpha and
     * the optional colour matrix, and sets overlayRotation to -uiRotation, so the last call
     * decides how later drawRotatedBitmap calls paint.
     */
    private Bitmap createOverlayBitmap(Drawable drawable, int w, int h, int alpha, ColorMatrix cMatrix) {
        Bitmap tmpBitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                tmpBitmap = bitmapDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            }
        } else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            tmpBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            tmpBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas tmpCanvas = new Canvas(tmpBitmap);
        // Bounds match the canvas so the drawable fills the bitmap exactly before scaling.
        drawable.setBounds(0, 0, tmpCanvas.getWidth(), tmpCanvas.getHeight());
        drawable.draw(tmpCanvas);
        float[] direction = {50f, 30f, 20f}; // directional light
        float light = 0.6f; // ambient light
        float specular = 6; // specular highlights
        float blur = 0.2f; // blur before applying lighting
        EmbossMaskFilter emboss = new EmbossMaskFilter(direction, light, specular, blur);
        overlayPaint = new Paint();
        if (cMatrix != null) {
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cMatrix);
            overlayPaint.setColorFilter(colorFilter);
        }
        overlayPaint.setAlpha(alpha);
        overlayPaint.setAntiAlias(true);
        if ((w != 0 && h != 0)) {
            // Scaling uses filtering; with a zero width or height the bitmap keeps the drawable's
            // own size.
            tmpBitmap = Bitmap.createScaledBitmap(tmpBitmap, w, h, true);
        }
        overlayRotation = -CameraActivity.uiRotation;
        return tmpBitmap;
    }

    /**
     * Reflects a point across the preview's width or height depending on
     * CameraActivity.uiRotation; isFullRect chooses which axis. At 0 it keeps x when true and
     * mirrors it to width - x when false. Example: uiRotation 90, isFullRect true, preview height
     * 1920, point (300, 1200) becomes (1200, 1620). Other rotation values return the point
     * unchanged.
     */
    private Point mapViewPoint(int x, int y, boolean isFullRect) {
        Point mappedPoint = new Point();
        mappedPoint.x = x;
        mappedPoint.y = y;

        if (CameraActivity.uiRotation == 0) {
            if (isFullRect) {
                mappedPoint.x = x;
            } else {
                mappedPoint.x = previewTexture.getWidth() - x;
            }
            mappedPoint.y = y;
        } else if (CameraActivity.uiRotation == 90) {
            mappedPoint.x = y;

            if (isFullRect) {
                mappedPoint.y = previewTexture.getHeight() - x;
            } else {
                mappedPoint.y = x;
            }

        } else if (CameraActivity.uiRotation == 180) {
            if (isFullRect) {
                mappedPoint.x = previewTexture.getWidth() - x;
            } else {
                mappedPoint.x = x;
            }
            mappedPoint.y = previewTexture.getHeight() - y;
        } else if (CameraActivity.uiRotation == 270) {
            mappedPoint.x = previewTexture.getWidth() - y;
            if (isFullRect) {
                mappedPoint.y = x;
            } else {
                mappedPoint.y = previewTexture.getHeight() - x;
            }
        }
        return mappedPoint;
    }

    /**
     * Measures the window and sets the grid fields, then acts on the flags. random reloads
     * settings, resets the animation fields, computes a new start position and rebuilds every
     * overlay bitmap; resetImage only rebuilds the bitmaps from the current selectedImage and
     * sizes. The result is the new position when random is set, otherwise the position passed in.
     */
    private Point resetOverlay(boolean random, boolean resetImage, Point position) {
        Point resPoint = new Point();
        boolean isLandscape = false;
        Random r = new Random();
        // When CameraActivity.rotation is 0 or 180 the preview's sides are swapped, so windowWidth
        // is its height and windowHeight its width for all sizes below.
        if (CameraActivity.rotation == 90 || CameraActivity.rotation == 270) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        int windowWidth = 0, windowHeight = 0;

        if (isLandscape) {
            windowWidth = previewTexture.getWidth();
        } else {
            windowWidth = previewTexture.getHeight();
        }

        if (isLandscape) {
            windowHeight = previewTexture.getHeight();
        } else {
            windowHeight = previewTexture.getWidth();
        }

        // Example: windowHeight 1080 gives half 540, quarter 270, third 360 and eighth 135, so
        // minY 405 and maxY 675.
        int halfBound = (int) Math.round(windowHeight / 2.0);
        int quarterBound = (int) Math.round(windowHeight / 4.0);
        int thirdBound = (int) Math.round(windowHeight / 3.0);
        int eighthBound = (int) Math.round(windowHeight / 8.0);
        int gridWidth = (int) Math.round(windowWidth / (double) gridDivisorX);
        int gridHeight = (int) Math.round(windowHeight / (double) gridDivisorY);

        Long currentTime = System.currentTimeMillis();

        int centerX = windowWidth / 2;
        int minY = halfBound - eighthBound;
        int maxY = halfBound + eighthBound;
        gridCenterX = centerX;
        gridColumns = gridWidth;
        gridRows = gridHeight;

        // Reset Animation
        if (random) {
            // loadSettings runs first so overlayWidth, overlayHeight, selectedImage and
            // faceDetectionEnabled are current before the bitmaps are built.
            loadSettings();
            drawState = drawStateStart;
            angle = 100;
            animationStartTime = currentTime;
            overlayAlpha = 255;
            animationFrame = 0;

            // Start point: x at 55 percent of overlayWidth and y half an overlay above the window
            // bottom, then passed through mapViewPoint. With overlay 432 and windowHeight 1080
            // that is (237, 864) before mapping.
            resPoint.x = (int) (overlayWidth * .55f);
            resPoint.y = windowHeight - overlayHeight / 2;

            position = mapViewPoint(resPoint.x, resPoint.y, true);
            // Random.nextInt needs a positive bound: eighthBound is 0 when windowHeight is below
            // 4, and the call then throws IllegalArgumentException, which the open methods catch
            // and print.
            animationY = position.y - r.nextInt(eighthBound);
            // Keep the start height within [minY, maxY]
            if (animationY >= maxY) {
                animationY = maxY;
            } else if (animationY <= minY) {
                animationY = minY;
            }

            if (animationY != position.y) {
                // animationDirection is one grid height pointing from the mapped y toward
                // animationY, or 0 when they match.
                animationDirection = (animationY > position.y) ? gridHeight : -gridHeight;
            } else {
                animationDirection = 0;
            }
            // Any selectedImage other than 0 and 1, including 3 where no overlay is drawn, loads
            // the yuanbao_6 drawable.
            if (selectedImage == 0) {
                overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.wealth_fu_3_2);
            } else if (selectedImage == 1) {
                overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.wealth_cai_3_2);
            } else {
                overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.yuanbao_6);
            }

            overlayBitmap = createOverlayBitmap(overlayDrawable, overlayWidth, overlayHeight, overlayAlpha, colorMatrix);

            // Couplets are 60 percent of windowHeight tall, with width keeping the drawable's
            // ratio: an intrinsic 200 x 800 image in a 1080 px window becomes 162 x 648.
            overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.nafutiantianlai_goldred_4);
            int couplet_width = overlayDrawable.getIntrinsicWidth();
            int couplet_height = overlayDrawable.getIntrinsicHeight();
            float coupletHeight = windowHeight * 0.6f;
            leftCoupletHeight = (int) coupletHeight;
            leftCoupletWidth = (int) (couplet_width * coupletHeight / couplet_height);
            leftCoupletBitmap = createOverlayBitmap(overlayDrawable, leftCoupletWidth, leftCoupletHeight, overlayAlpha, colorMatrix);

            // Hanging pieces use half the window height, with width again following the drawable's
            // ratio.
            overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.nafu_goldred_3);
            couplet_width = overlayDrawable.getIntrinsicWidth();
            couplet_height = overlayDrawable.getIntrinsicHeight();
            float hangingHeightF = windowHeight * 0.5f;
            hangingHeight = (int) hangingHeightF;
            hangingWidth = (int) (couplet_width * hangingHeightF / couplet_height);
            leftHangingBitmap = createOverlayBitmap(overlayDrawable, hangingWidth, hangingHeight, overlayAlpha, colorMatrix);

            overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.zhaocaiririyou_goldred_4);
            // The right couplet reuses the left couplet's size, so both sides match whatever the
            // second drawable's own ratio.
            rightCoupletBitmap = createOverlayBitmap(overlayDrawable, leftCoupletWidth, leftCoupletHeight, overlayAlpha, colorMatrix);

            overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.zhaocai_goldred_3);
            rightHangingBitmap = createOverlayBitmap(overlayDrawable, hangingWidth, hangingHeight, overlayAlpha, colorMatrix);

            // Accessories load only with face detection on; for selectedImage 3 the previous
            // drawables stay.
            if (faceDetectionEnabled) {
                if (selectedImage == 0) {
                    hatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.hat_3);
                    clothesDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.fu_clothes_4);
                } else if (selectedImage == 1) {
                    hatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.hat_3);
                    clothesDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.cai_clothes_4);
                } else if (selectedImage == 2) {
                    hatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.yuanbao_6);
                    clothesDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.fu_clothes_4);
                }
            }

        } else if (resetImage) {
            // Same bitmaps as above but without touching the animation state or the position;
            // processPreviewFrame uses this after a size, image, rotation or face detection
            // change.
            if (selectedImage == 0) {
                overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.wealth_fu_3_2);
            } else if (selectedImage == 1) {
                overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.wealth_cai_3_2);
            } else {
                overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.yuanbao_6);
            }
            overlayBitmap = createOverlayBitmap(overlayDrawable, overlayWidth, overlayHeight, overlayAlpha, colorMatrix);

            overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.nafutiantianlai_goldred_4);
            int couplet_width = overlayDrawable.getIntrinsicWidth();
            int couplet_height = overlayDrawable.getIntrinsicHeight();
            float coupletHeight = windowHeight * 0.6f;
            leftCoupletHeight = (int) coupletHeight;
            leftCoupletWidth = (int) (couplet_width * coupletHeight / couplet_height);
            leftCoupletBitmap = createOverlayBitmap(overlayDrawable, leftCoupletWidth, leftCoupletHeight, overlayAlpha, colorMatrix);

            overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.nafu_goldred_3);
            couplet_width = overlayDrawable.getIntrinsicWidth();
            couplet_height = overlayDrawable.getIntrinsicHeight();
            float hangingHeightF = windowHeight * 0.5f;
            hangingHeight = (int) hangingHeightF;
            hangingWidth = (int) (couplet_width * hangingHeightF / couplet_height);
            leftHangingBitmap = createOverlayBitmap(overlayDrawable, hangingWidth, hangingHeight, overlayAlpha, colorMatrix);

            overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.zhaocaiririyou_goldred_4);
            rightCoupletBitmap = createOverlayBitmap(overlayDrawable, leftCoupletWidth, leftCoupletHeight, overlayAlpha, colorMatrix);

            overlayDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.zhaocai_goldred_3);
            rightHangingBitmap = createOverlayBitmap(overlayDrawable, hangingWidth, hangingHeight, overlayAlpha, colorMatrix);

            if (faceDetectionEnabled) {
                if (selectedImage == 0) {
                    hatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.hat_3);
                    clothesDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.fu_clothes_4);
                } else if (selectedImage == 1) {
                    hatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.hat_3);
                    clothesDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.cai_clothes_4);
                } else if (selectedImage == 2) {
                    hatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.yuanbao_6);
                    clothesDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.fu_clothes_4);
                }
            }

        }
        return position;
    }

    /**
     * Maps a rect between camera coordinates (-1000..1000) and preview view coordinates.
     * With {@code flipped} true the rect goes from camera to view, otherwise from view to camera.
     */
    private RectF transformFocusRect(RectF r, boolean flipped) {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        int mSensorOrientation = camInfo.orientation;
        Boolean mIsFrontFacing = camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        final RectF returnRect = new RectF();

        // Make a copy of the input RectF instead of changing it directly
        RectF input = new RectF(r.left, r.top, r.right, r.bottom);

        Matrix matrix = new Matrix();

        // Camera to view: mirror for a front camera, rotate by the sensor orientation, scale 2000
        // units to the view size, then move the origin from the centre to the top left. Example: a
        // back sensor at 90 on a 1080 x 1920 preview sends camera point (0, -1000) to (1000, 0) by
        // the rotation, (540, 0) by the scale and (1080, 960) by the shift.
        if (flipped) {
            switch (mSensorOrientation) {
                case 90:
                case 270:
                    matrix.setScale(1f, mIsFrontFacing ? -1f : 1f);
                    break;
                case 180:
                    matrix.setScale(mIsFrontFacing ? -1f : 1f, 1f);
                    break;
            }
            matrix.postRotate(mSensorOrientation);
            matrix.postScale(previewTexture.getWidth() / 2000f, previewTexture.getHeight() / 2000f);
            matrix.postTranslate(previewTexture.getWidth() / 2f, previewTexture.getHeight() / 2f);

            matrix.mapRect(input);

            returnRect.set(input);

        } else {

            // View to camera applies the inverse steps in reverse order: shift, scale, rotate
            // back, then the mirror, which is its own inverse.
            matrix.postTranslate(-previewTexture.getWidth() / 2f, -previewTexture.getHeight() / 2f);

            matrix.postScale(2000f / previewTexture.getWidth(), 2000f / previewTexture.getHeight());

            matrix.postRotate(-mSensorOrientation);

            switch (mSensorOrientation) {
                case 90:
                case 270:
                    matrix.postScale(1f, mIsFrontFacing ? -1f : 1f);
                    break;
                case 180:
                    matrix.postScale(mIsFrontFacing ? -1f : 1f, 1f);
                    break;
            }
            matrix.mapRect(input);

            returnRect.set(input);

        }

        return returnRect;
    }

    /**
     * Among the {@code choices} not larger than {@code width} x {@code height}, not square and with an
     * aspect ratio found in {@code refChoices}, picks the largest ({@code larger}) or the smallest one.
     *
     * @param width      The maximum width
     * @param height     The maximum height
     * @param choices    The sizes to choose from
     * @param refChoices The sizes whose aspect ratios are accepted
     * @param larger     Whether to pick the largest instead of the smallest size
     * @return The chosen size, or null if none fits
     */
    private Camera.Size chooseCameraSize(int width, int height, List<Camera.Size> choices, List<Camera.Size> refChoices, boolean larger) {
        Camera.Size selectedSize = null;
        for (Camera.Size size : choices) {
            boolean isAspectRatioMatchRef = false;
            for (Camera.Size refSize : refChoices) {
                float aspectRatio = (float) size.width / (float) size.height;
                float refAspectRatio = (float) refSize.width / (float) refSize.height;
                float deviation = aspectRatio / refAspectRatio;
                // Ratios within 5 percent count as equal: 1920 x 1080 (1.778) matches a 1280 x 720
                // reference but not 1600 x 1200 (1.333).
                if (deviation >= 0.95 && deviation <= 1.05) {
                    isAspectRatioMatchRef = true;
                    break;
                }
            }

            // Square sizes are never chosen. Among equal areas the first listed size wins, since
            // only a strictly larger or smaller area replaces it.
            if (size.width <= width && size.height <= height && size.width != size.height && isAspectRatioMatchRef) {
                if (selectedSize != null) {
                    if (size.width * size.height > selectedSize.width * selectedSize.height && larger) {
                        selectedSize = size;
                    } else if (size.width * size.height < selectedSize.width * selectedSize.height && !larger) {
                        selectedSize = size;
                    }
                } else {
                    selectedSize = size;
                }
            }
        }
        return selectedSize;
    }

    /**
     * Keeps sizes within the maximum bounds and within 5 percent of the reference ratio, taken
     * from a Camera.Size or Point; any other object leaves the reference square. Example: on a
     * 1080 x 1920 display picture sizes are sought between 1920 x 1080 and 3840 x 2160, so with a
     * 1600 x 900 reference both 1920 x 1080 and 3840 x 2160 qualify and the smaller 1920 x 1080 is
     * returned.
     */
    private static Camera.Size chooseBestSize(List<Camera.Size> sizes, int minWidth, int minHeight, int maxWidth, int maxHeight, Object refInstance) {
        List<Camera.Size> bigEnough = new ArrayList<Camera.Size>();
        List<Camera.Size> notBigEnough = new ArrayList<Camera.Size>();
        float refAspectRatio = 1.0f;
        if (refInstance instanceof Camera.Size) {
            Camera.Size refSizeInstance = (Camera.Size) refInstance;
            refAspectRatio = (float) refSizeInstance.width / (float) refSizeInstance.height;
        } else if (refInstance instanceof Point) {
            Point refPointInstance = (Point) refInstance;
            refAspectRatio = (float) refPointInstance.x / (float) refPointInstance.y;
        }

        for (Camera.Size sz : sizes) {
            float aspectRatio = (float) sz.width / (float) sz.height;
            float ratioDeviation = aspectRatio / refAspectRatio;
            boolean sizeMatched = sz.width <= maxWidth && sz.height <= maxHeight;
            boolean ratioMatched = ratioDeviation >= 0.95 && ratioDeviation <= 1.05;
            if (sizeMatched && ratioMatched) {
                if (sz.width >= minWidth && sz.height >= minHeight)
                    bigEnough.add(sz);
                else
                    notBigEnough.add(sz);
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeAreaComparator());
        } else {
            // When nothing matches, the first listed size is returned whatever its ratio; an empty
            // list throws IndexOutOfBoundsException.
            return sizes.get(0);
        }
    }

    /**
     * Collects, in list order, up to three sizes within 5 percent of the preview ratio and at most
     * 1080 tall into the static candidateSizes, and returns the one for videoSizeIndex: large
     * takes the first, medium the second, small the third. With two candidates medium takes the
     * second and other choices the first; with one, every choice gets it; with none, the last
     * listed size becomes the only candidate and the result.
     */
    private static Camera.Size selectCandidateSizes(List<Camera.Size> sizes, Camera.Size refInstance) {
        Camera.Size chosenSize;
        candidateSizes.clear();
        int candidateCount = 0;
        float refAspectRatio = (float) refInstance.width / (float) refInstance.height;

        for (Camera.Size sz : sizes) {
            float aspectRatio = (float) sz.width / (float) sz.height;
            float ratioDeviation = aspectRatio / refAspectRatio;
            boolean ratioMatched = ratioDeviation >= 0.95 && ratioDeviation <= 1.05;
            boolean resolutionSane = sz.height <= 1080;

            if (ratioMatched && resolutionSane) {
                candidateSizes.add(sz);
                candidateCount++;
                // At most three candidates are kept
                if (candidateCount == 3) {
                    break;
                }
            }
        }
        if (candidateCount == 3) {
            if (videoSizeIndex == 2) {
                chosenSize = candidateSizes.get(0);
            } else if (videoSizeIndex == 1) {
                chosenSize = candidateSizes.get(1);
            } else {
                chosenSize = candidateSizes.get(2);
            }
        } else if (candidateCount == 2 && videoSizeIndex == 1) {
            chosenSize = candidateSizes.get(1);
        } else if (candidateCount >= 1) {
            chosenSize = candidateSizes.get(0);
        } else {
            candidateSizes.clear();
            candidateSizes.add(sizes.get(sizes.size() - 1));
            chosenSize = sizes.get(sizes.size() - 1);
        }
        return chosenSize;
    }

    /**
     * Saves the bitmap as a JPEG, asking for the storage permission first where needed.
     */
    private File saveBitmapWhenPermitted(Context context, String folder, String fileName, Bitmap bitmap, int successCode) {
        // On API 23 and up without the permission, this only requests it and writes nothing, so
        // that photo is not saved and the previous lastSavedFile is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        successCode);

            } else {
                saveBitmapToPictures(context, folder, fileName, bitmap);
            }
        } else {
            saveBitmapToPictures(context, folder, fileName, bitmap);
        }
        // After a failed write lastSavedFile still names the new file, because
        // saveBitmapToPictures sets it before writing.
        return lastSavedFile;
    }

    /**
     * Writes the bitmap as a JPEG at quality 96 to Pictures/<folder>/<fileName>_<timestamp>.jpg,
     * registers it in MediaStore and shows the album button for 8 s. Returns the full path, or
     * null when opening or writing throws.
     */
    private String saveBitmapToPictures(Context context, String folder, String fileName, Bitmap bitmap) {
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + folder;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String formattedTime = DateFormat.format("yyMMdd_HHmmss", new Date().getTime()).toString();
        String formattedName = fileName + "_" + formattedTime + ".jpg";
        // Two saves in the same second get the same name, so the second overwrites the first.
        lastSavedFile = new File(dirPath + "/" + formattedName);
        try {
            FileOutputStream outStream = new FileOutputStream(lastSavedFile);
            // Write failures are only printed, and the failed file is neither registered nor
            // announced.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 96, outStream);
            } finally {
                outStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        insertImageIntoMediaStore(dirPath + "/" + formattedName, context);
        flashAlbumButton(8000);
        return dirPath + "/" + formattedName;
    }

    /**
     * Shows the album button at once and hides it duration ms later, both on the main looper so
     * any thread may call it. A later call does not cancel an earlier hide: two saves 3 s apart
     * with 8000 ms hide the button 8 s after the first.
     */
    private void flashAlbumButton(final int duration) {
        mainHandler = new Handler(getActivity().getApplicationContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                albumButton.setVisibility(View.VISIBLE);
                albumButton.postInvalidate();
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                albumButton.setVisibility(View.INVISIBLE);
                albumButton.postInvalidate();
            }
        }, duration);
    }

    /**
     * Opens the camera and starts the photo preview.
     */
    private void openPhotoCamera(int width, int height) {
        // requestPermissionsIfNeeded only asks; the opening below goes on at once without waiting
        // for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestPermissionsIfNeeded();
        }
        hideSystemUi();

        try {
            setupCamera(width, height);
            refreshDisplayOrientation(width, height);

            overlayPosition = resetOverlay(true, false, null);

            // Checks the stored compensation against the new camera's range; the preview start
            // applies it only when this returns true.
            exposureAdjusted = adjustExposure(true, false, false, false);

            // The permit is taken and returned at once, so this only waits for a teardown in
            // releaseAllCameraResources to finish; after 2.5 s the RuntimeException thrown here is
            // caught below and printed, and no preview starts.
            if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            cameraOpenLock.release();
            startPhotoPreview();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // An interrupt is the one failure that leaves this method, rethrown as a
            // RuntimeException with its cause.
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void setOpenFileIntent(Intent intent, File contentFile) {
        Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", contentFile);

        intent.setAction(Intent.ACTION_VIEW);
        if (contentFile.toString().substring(contentFile.toString().length() - 3).equals("jpg")) {
            intent.setDataAndType(photoURI, "image/*");
        } else {
            intent.setDataAndType(photoURI, "video/*");
        }
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Prepares the RenderScript effect that draws falling ingots over the frame.
     */
    private void prepareSpriteEffect(Bitmap input, Bitmap output) {
        // Sprite size grows with the preview's shorter side: 40 px up to 1000, 60 px up to 1250
        // and 80 px above. High resolution mode uses four times those sizes with intensity 0.6.
        int spriteSize = 40;
        if (Math.min(previewTexture.getWidth(), previewTexture.getHeight()) > 1250) {
            spriteSize = 80;
        } else if (Math.min(previewTexture.getWidth(), previewTexture.getHeight()) > 1000) {
            spriteSize = 60;
        }
        int circleRadius = (int) (spriteSize * 0.5);
        int innerCircleRadius = (int) (spriteSize * 0.4);
        int outerCircleRadius = (int) (spriteSize * 0.6);
        // The RenderScript context is made on the first call and reused.
        if (rs == null) {
            rs = RenderScript.create(getActivity());
        }
        float intensity;
        if (highResolutionMode) {
            spriteSize = 160;
            if (Math.min(previewTexture.getWidth(), previewTexture.getHeight()) > 1250) {
                spriteSize = 320;
            } else if (Math.min(previewTexture.getWidth(), previewTexture.getHeight()) > 1000) {
                spriteSize = 240;
            }
            circleRadius = (int) (spriteSize * 0.5);
            innerCircleRadius = (int) (spriteSize * 0.4);
            outerCircleRadius = (int) (spriteSize * 0.6);
            intensity = 0.6f;
        } else {
            intensity = 1.0f;
        }
        // New allocations wrap the input frame and the output bitmap on every call.
        // applySpriteEffect runs the script on them and copies tmpOut back.
        tmpIn = Allocation.createFromBitmap(rs, input);
        tmpOut = Allocation.createFromBitmap(rs, output);

        // cellFrames, cellAccessories and cellStyleA/B hold 100 entries, so gridSizeX * gridSizeY
        // must stay at 100 or below. Cells are six sprites wide, rounded up. A 1080 x 1920 view with
        // 60 px sprites gives 360 px cells, so 3 columns and 6 rows.
        int[] cellFrames = new int[100];
        int[] cellAccessories = new int[100];

        // Grid of cells, each six sprites wide
        int gridSizeX = (previewTexture.getWidth() % (spriteSize * 6) == 0) ? previewTexture.getWidth() / (spriteSize * 6) : previewTexture.getWidth() / (spriteSize * 6) + 1;
        int gridSizeY = (previewTexture.getHeight() % (spriteSize * 6) == 0) ? previewTexture.getHeight() / (spriteSize * 6) : previewTexture.getHeight() / (spriteSize * 6) + 1;

        // The twelve sprite frames, each turned 30 degrees further than the last, are built only
        // while sc is still null. Later changes of spriteSize resize the grid but keep the
        // sprites at their first size.
        if (sc == null) {
            Drawable yuanbaoDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.yuanbao_6_s);
            Matrix tmpMatrix = new Matrix();
            Paint localPaint = new Paint();
            Bitmap tmpBitmap = createOverlayBitmap(yuanbaoDrawable, spriteSize, spriteSize, overlayAlpha, this.colorMatrix);

            spinFrame0 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas0 = new Canvas(spinFrame0);
            tmpCanvas0.save();
            tmpCanvas0.rotate(0, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas0.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas0.restore();

            spinFrame30 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas30 = new Canvas(spinFrame30);
            tmpCanvas30.save();
            tmpCanvas30.rotate(30, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas30.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas30.restore();

            spinFrame60 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas60 = new Canvas(spinFrame60);
            tmpCanvas60.save();
            tmpCanvas60.rotate(60, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas60.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas60.restore();

            spinFrame90 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas90 = new Canvas(spinFrame90);
            tmpCanvas90.save();
            tmpCanvas90.rotate(90, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas90.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas90.restore();

            spinFrame120 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas120 = new Canvas(spinFrame120);
            tmpCanvas120.save();
            tmpCanvas120.rotate(120, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas120.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas120.restore();

            spinFrame150 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas150 = new Canvas(spinFrame150);
            tmpCanvas150.save();
            tmpCanvas150.rotate(150, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas150.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas150.restore();

            spinFrame180 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas180 = new Canvas(spinFrame180);
            tmpCanvas180.save();
            tmpCanvas180.rotate(180, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas180.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas180.restore();

            spinFrame210 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas210 = new Canvas(spinFrame210);
            tmpCanvas210.save();
            tmpCanvas210.rotate(210, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas210.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas210.restore();

            spinFrame240 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas240 = new Canvas(spinFrame240);
            tmpCanvas240.save();
            tmpCanvas240.rotate(240, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas240.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas240.restore();

            spinFrame270 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas270 = new Canvas(spinFrame270);
            tmpCanvas270.save();
            tmpCanvas270.rotate(270, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas270.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas270.restore();

            spinFrame300 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas300 = new Canvas(spinFrame300);
            tmpCanvas300.save();
            tmpCanvas300.rotate(300, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas300.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas300.restore();

            spinFrame330 = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas330 = new Canvas(spinFrame330);
            tmpCanvas330.save();
            tmpCanvas330.rotate(330, tmpBitmap.getWidth() / 2, tmpBitmap.getHeight() / 2);
            tmpCanvas330.drawBitmap(tmpBitmap, tmpMatrix, localPaint);
            tmpCanvas330.restore();

            // Start with every cell empty
            for (int row = gridSizeY - 1; row >= 0; row--) {
                for (int col = 0; col < gridSizeX; col++) {
                    int cell = row * gridSizeX + col;
                    cellStyleA[cell] = 6;
                    cellStyleB[cell] = 6;
                }
            }
        }

        // Each call then hands sc the current sizes, the grid dimensions and twelve new
        // Allocations made from the stored sprite frames.
        if (sc == null) sc = new WealthScript(rs);

        sc.setScale(spriteSize);
        sc.setOffset(spriteSize);
        sc.setFrameWidth(input.getWidth());
        sc.setFrameHeight(input.getHeight());

        Allocation frameAllocation0 = Allocation.createFromBitmap(rs, spinFrame0);
        Allocation frameAllocation30 = Allocation.createFromBitmap(rs, spinFrame30);
        Allocation frameAllocation60 = Allocation.createFromBitmap(rs, spinFrame60);
        Allocation frameAllocation90 = Allocation.createFromBitmap(rs, spinFrame90);
        Allocation frameAllocation120 = Allocation.createFromBitmap(rs, spinFrame120);
        Allocation frameAllocation150 = Allocation.createFromBitmap(rs, spinFrame150);
        Allocation frameAllocation180 = Allocation.createFromBitmap(rs, spinFrame180);
        Allocation frameAllocation210 = Allocation.createFromBitmap(rs, spinFrame210);
        Allocation frameAllocation240 = Allocation.createFromBitmap(rs, spinFrame240);
        Allocation frameAllocation270 = Allocation.createFromBitmap(rs, spinFrame270);
        Allocation frameAllocation300 = Allocation.createFromBitmap(rs, spinFrame300);
        Allocation frameAllocation330 = Allocation.createFromBitmap(rs, spinFrame330);
        sc.setSpinFrame0(frameAllocation0);
        sc.setSpinFrame30(frameAllocation30);
        sc.setSpinFrame60(frameAllocation60);
        sc.setSpinFrame90(frameAllocation90);
        sc.setSpinFrame120(frameAllocation120);
        sc.setSpinFrame150(frameAllocation150);
        sc.setSpinFrame180(frameAllocation180);
        sc.setSpinFrame210(frameAllocation210);
        sc.setSpinFrame240(frameAllocation240);
        sc.setSpinFrame270(frameAllocation270);
        sc.setSpinFrame300(frameAllocation300);
        sc.setSpinFrame330(frameAllocation330);

        sc.setSpriteWidth(spriteSize);
        sc.setSpriteHeight(spriteSize);
        sc.setScale(spriteSize);
        sc.setOffset(spriteSize);
        sc.setStrength(intensity);
        sc.setGridColumns(gridSizeX);
        sc.setGridRows(gridSizeY);

        Random random = new Random();

        // Advance the falling sprites twice per second
        if (System.currentTimeMillis() - lastGridUpdateTime >= 500) {
            // With the UI at 90 or 270 the loops swap roles: row runs over the grid's columns and
            // col over its rows, and rotatedIndex turns each pair back into a storage index so the
            // sweep follows the turned screen.
            if (CameraActivity.uiRotation != 0 && CameraActivity.uiRotation != 180) {
                if (CameraActivity.uiRotation == 270 || CameraActivity.uiRotation == 90) {
                    for (int row = gridSizeX - 1; row >= 0; row--) {
                        for (int col = 0; col < gridSizeY; col++) {
                            int p = rotatedIndex(col, row, gridSizeX, gridSizeY);
                            int p2;
                            if (row > 0) {
                                p2 = rotatedIndex(col, row - 1, gridSizeX, gridSizeY);
                            } else {
                                p2 = 0;
                            }
                            // Each visited cell is emptied; if the cell one row earlier holds a
                            // sprite, this cell gets new random styles and the earlier cell is
                            // emptied. Rows are visited from last to first, so each sprite moves
                            // one row per step, and one in the last row disappears. In a 6 row
                            // grid a sprite entering row 0 is visible for six steps, about 3 s.
                            cellStyleA[p] = 6;
                            cellStyleB[p] = 6;
                            if (row > 0 && cellStyleA[p2] < 6) {
                                cellStyleA[p] = random.nextInt(6);
                                cellStyleB[p] = random.nextInt(6);
                                cellStyleA[p2] = 6;
                                cellStyleB[p2] = 6;
                            } else if (row == 0 && sweepCounter == sweepTarget) {
                                // Row 0 gets new sprites only on a step where sweepCounter equals
                                // sweepTarget, each cell with a 39 in 40 chance. The last column
                                // then sets sweepCounter to 0 and sweepTarget to 1 or 2, and the
                                // increment below makes the counter 1, so new sprites come on the
                                // next step or the one after. Both start at 0, so the first step
                                // fills row 0.
                                if (col == gridSizeY - 1) {
                                    sweepCounter = 0;
                                    sweepTarget = random.nextInt(2) + 1;
                                }
                                if (new Random().nextInt(40) != 0) {
                                    cellStyleA[p] = random.nextInt(6);
                                    cellStyleB[p] = random.nextInt(6);
                                }
                            }
                            // Every cell, empty or not, gets a random value 0..11 and an accessory
                            // value on each step.
                            cellFrames[p] = random.nextInt(12);
                            if (showAccessories) {
                                cellAccessories[p] = random.nextInt(5);
                            } else {
                                cellAccessories[p] = 0;
                            }
                        }
                    }
                }
            } else {
                for (int row = gridSizeY - 1; row >= 0; row--) {
                    for (int col = 0; col < gridSizeX; col++) {
                        int p = rotatedIndex(col, row, gridSizeX, gridSizeY);
                        int p2;
                        if (row > 0) {
                            p2 = rotatedIndex(col, row - 1, gridSizeX, gridSizeY);
                        } else {
                            p2 = 0;
                        }
                        cellStyleA[p] = 6;
                        cellStyleB[p] = 6;
                        if (row > 0 && cellStyleA[p2] < 6) {
                            cellStyleA[p] = random.nextInt(6);
                            cellStyleB[p] = random.nextInt(6);
                            cellStyleA[p2] = 6;
                            cellStyleB[p2] = 6;
                        } else if (row == 0 && sweepCounter == sweepTarget) {
                            if (col == gridSizeX - 1) {
                                sweepCounter = 0;
                                sweepTarget = new Random().nextInt(2) + 1;
                            }
                            if (new Random().nextInt(40) != 0) {
                                cellStyleA[p] = random.nextInt(6);
                                cellStyleB[p] = random.nextInt(6);
                            }
                        }
                        cellFrames[p] = random.nextInt(12);
                        if (showAccessories) {
                            cellAccessories[p] = random.nextInt(5);
                        } else {
                            cellAccessories[p] = 0;
                        }
                    }
                }
            }

            // The arrays are handed to sc only on steps; sweepCounter counts steps since the last
            // spawn row.
            lastGridUpdateTime = System.currentTimeMillis();
            sc.setEmptyStyleA(6);
            sc.setEmptyStyleB(6);
            sc.setCellStyleA(cellStyleA);
            sc.setCellStyleB(cellStyleB);
            sc.setCellFrames(cellFrames);
            sc.setCellAccessories(cellAccessories);
            sweepCounter++;
        }
    }

    /**
     * Draws the caption next to the overlay at (x, y), picking side and alignment from which third
     * of the preview, along the turned screen's horizontal, the overlay sits in. Upright, in the
     * middle third the text is centred half an overlay plus half the text size above it, or that
     * far below plus 20 px when it would leave the top; in the left third it starts half an
     * overlay to the right, in the right third it ends half an overlay to the left. The canvas is
     * then turned by angle - uiRotation around the text point.
     */
    private void drawCaption(Canvas canvas, int x, int y, String caption, int captionColor, int textSize, int angle) {

        Paint textPaint = new Paint();

        if (CameraActivity.uiRotation != 0) {
            if (CameraActivity.uiRotation == 270) {
                if (overlayPosition.y <= previewTexture.getHeight() * 0.67 && overlayPosition.y >= previewTexture.getHeight() * 0.33) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    if ((overlayPosition.x + overlayWidth / 2 + textSize) >= previewTexture.getWidth()) {
                        x = x - (overlayWidth + textSize) / 2 - 20;
                    } else {
                        x += (overlayWidth + textSize) / 2;
                    }
                } else if (overlayPosition.y >= 0 && overlayPosition.y <= previewTexture.getHeight() * 0.33) {
                    y += overlayWidth / 2;
                    textPaint.setTextAlign(Paint.Align.LEFT);
                } else {
                    y -= overlayWidth / 2;
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                }
            } else if (CameraActivity.uiRotation == 180) {
                if (overlayPosition.x <= previewTexture.getWidth() * 0.67 && overlayPosition.x >= previewTexture.getWidth() * 0.33) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    if ((overlayPosition.y + overlayWidth / 2 + textSize) >= previewTexture.getHeight()) {
                        y = y - (overlayWidth + textSize) / 2 - 20;
                    } else {
                        y += (overlayWidth + textSize) / 2;
                    }
                } else if (overlayPosition.x <= previewTexture.getWidth() && overlayPosition.x >= previewTexture.getWidth() * 0.67) {
                    x -= overlayWidth / 2;
                    textPaint.setTextAlign(Paint.Align.LEFT);
                } else {
                    x += overlayWidth / 2;
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                }
            } else if (CameraActivity.uiRotation == 90) {
                if (overlayPosition.y <= previewTexture.getHeight() * 0.67 && overlayPosition.y >= previewTexture.getHeight() * 0.33) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    if ((overlayPosition.x - overlayWidth / 2 - textSize) <= 0) {
                        x = (overlayWidth + textSize) / 2 + x + 20;
                    } else {
                        x -= (overlayWidth + textSize) / 2;
                    }
                } else if (overlayPosition.y <= previewTexture.getHeight() && overlayPosition.y >= previewTexture.getHeight() * 0.67) {
                    y -= overlayWidth / 2;
                    textPaint.setTextAlign(Paint.Align.LEFT);
                } else {
                    y += overlayWidth / 2;
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                }
            }
        } else {
            if (overlayPosition.x <= previewTexture.getWidth() * 0.67 && overlayPosition.x >= previewTexture.getWidth() * 0.33) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                if ((overlayPosition.y - overlayWidth / 2 - textSize) <= 0) {
                    y = (overlayWidth + textSize) / 2 + y + 20;
                } else {
                    // Example: overlayWidth 432 gives text size 72, so an upright overlay at y 800
                    // puts the centred caption at y 548.
                    y -= (overlayWidth + textSize) / 2;
                }
            } else if (overlayPosition.x >= 0 && overlayPosition.x <= previewTexture.getWidth() * 0.33) {
                x += overlayWidth / 2;
                textPaint.setTextAlign(Paint.Align.LEFT);
            } else {
                x -= overlayWidth / 2;
                textPaint.setTextAlign(Paint.Align.RIGHT);
            }
        }
        float[] direction = {50f, 30f, 20f}; // directional light
        float light = 0.6f; // ambient light
        float specular = 6; // specular highlights
        float blur = 0.2f; // blur before applying lighting
        EmbossMaskFilter emboss = new EmbossMaskFilter(direction, light, specular, blur);
        // Serif italic at textSize pixels in captionColor; drawText places the text around x with
        // the alignment chosen above.
        Typeface tf = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(tf);
        textPaint.setColor(captionColor);
        canvas.save();
        canvas.rotate(angle - CameraActivity.uiRotation, x, y);
        canvas.drawText(caption, x, y, textPaint);
        canvas.restore();
    }

    /**
     * Draws the bitmap with its centre on (centerX, centerY), turned by angle degrees around that
     * point, using overlayPaint. Example: a 200 x 600 bitmap at (136, 960) is shifted by (36,
     * 660). With applyOverlayRotation the canvas is also turned by overlayRotation around the same
     * point; save and restore keep that turn off later draws.
     */
    private void drawRotatedBitmap(Canvas canvas, Bitmap bitmap, int centerX, int centerY, int angle, boolean applyOverlayRotation) {

        Rect localOverlayBoundingRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Matrix localOverlayMatrix = new Matrix();
        localOverlayMatrix.postTranslate(centerX - localOverlayBoundingRect.centerX(), centerY - localOverlayBoundingRect.centerY());
        localOverlayMatrix.postRotate(angle, centerX, centerY);
        canvas.save();
        if (applyOverlayRotation) {
            canvas.rotate(overlayRotation, centerX, centerY);
        }
        canvas.drawBitmap(bitmap, localOverlayMatrix, overlayPaint);
        canvas.restore();
    }

    private void disableFlash(Camera.Parameters cameraParams) {
        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Sends focus areas to the camera after each frame. It is called with focusRect, already in
     * camera coordinates, as tapRect, plus faceRects and at most 3 faces. Nothing to focus on
     * takes a reset branch that, under its focus mode check, clears the areas and returns to
     * continuous picture focus; a tap area is used with weight 1000; otherwise detected faces are
     * used, largest first. Camera calls happen only when the new area's edges move more than 80
     * units from lastFocusRect, which is updated on every call, so a held area does not restart
     * focusing each frame.
     */
    private void updateFocus(Camera mCamera, Camera.Parameters cameraParameters, Rect tapRect, Rect[] faceRects, int maxFaces) {
        int maxFocusAreas = cameraParameters.getMaxNumFocusAreas();

        if (!tapFocusEnabled && !faceFocusEnabled
                || maxFocusAreas == 0
                || (tapRect.isEmpty() && faceRects == null)) {
            // Reset any focus areas that were previously set
            if (mCamera != null && cameraParameters != null) {
                if (cameraParameters.getFocusMode() == Camera.Parameters.FOCUS_MODE_AUTO) {
                    try {
                        mCamera.cancelAutoFocus();
                        if (maxFocusAreas > 0) {
                            cameraParameters.setFocusAreas(null);
                        }
                        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } catch (final RuntimeException e) {
                        e.printStackTrace();
                    }
                    try {
                        mCamera.setParameters(cameraParameters);
                        mCamera.autoFocus(null);
                    } catch (final RuntimeException e) {
                        e.printStackTrace();
                    }

                }
            }

        } else if (tapRect.isEmpty() && faceRects.length == 0) {
            // Reset any focus areas that were previously set
            if (mCamera != null && cameraParameters != null) {
                // Reaching this branch with an empty tapRect means faceRects was non-null but
                // empty, since the first branch took the null case; the reset is the same.
                if (cameraParameters.getFocusMode() == Camera.Parameters.FOCUS_MODE_AUTO) {
                    try {
                        mCamera.cancelAutoFocus();
                        if (maxFocusAreas > 0) {
                            cameraParameters.setFocusAreas(null);
                        }
                        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } catch (final RuntimeException e) {
                        e.printStackTrace();
                    }
                    try {
                        mCamera.setParameters(cameraParameters);
                        mCamera.autoFocus(null);
                    } catch (final RuntimeException e) {
                        e.printStackTrace();
                    }

                }
            }

        } else if (!tapRect.isEmpty() && tapFocusEnabled) {
            // Weight 1000 is the highest a Camera.Area may carry.
            Camera.Area tapArea = new Camera.Area(tapRect, 1000);

            int left = Math.abs(tapRect.left - lastFocusRect.left);
            int top = Math.abs(tapRect.top - lastFocusRect.top);
            int right = Math.abs(tapRect.right - lastFocusRect.right);
            int bottom = Math.abs(tapRect.bottom - lastFocusRect.bottom);

            // Example: a tap area whose edges each moved 50 units from lastFocusRect sends
            // nothing. onSingleTapConfirmed empties lastFocusRect, so a new tap is sent unless
            // every edge lies within 80 units of 0.
            if (left > 80 || top > 80 || right > 80 || bottom > 80) {
                if (mCamera != null && cameraParameters != null) {
                    try {
                        mCamera.cancelAutoFocus();
                        cameraParameters.setFocusAreas(Arrays.asList(tapArea));
                        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    } catch (final RuntimeException e) {
                        e.printStackTrace();
                    }
                    try {
                        mCamera.setParameters(cameraParameters);
                        mCamera.autoFocus(null);
                    } catch (final RuntimeException e) {
                        e.printStackTrace();
                    }

                }
            }
            lastFocusRect = new Rect(tapRect);
        } else {
            // Focus on the detected faces, weighted by size
            if (faceFocusEnabled) {
                // sortRectsByArea sorts faceRects itself, largest first, so the field's order
                // changes too.
                Rect[] sortedFaceRects = sortRectsByArea(faceRects, false);

                // Example: 5 faces, a camera allowing 2 focus areas and the limit of 3 give 2
                // areas.
                int maxFaceEventCount = Math.min(maxFaces, maxFocusAreas);
                maxFaceEventCount = Math.min(maxFaceEventCount, sortedFaceRects.length);
                long firstFaceArea = sortedFaceRects[0].width() * sortedFaceRects[0].height();

                Camera.Area[] focusAreaList = new Camera.Area[maxFaceEventCount];

                for (int i = 0; i < maxFaceEventCount; i++) {
                    long currentFaceArea = sortedFaceRects[i].width() * sortedFaceRects[i].height();
                    // Weights scale with area relative to the largest face: it gets 1000 and a
                    // face with half its area gets 500. The cap keeps the weight at or below 1000.
                    long scaledWeight = 1000 * currentFaceArea / firstFaceArea;
                    int faceWeight;
                    if (scaledWeight > 1000) {
                        faceWeight = 1000;
                    } else {
                        faceWeight = (int) scaledWeight;
                    }

                    focusAreaList[i] = new Camera.Area(sortedFaceRects[i], faceWeight);
                }

                int left = Math.abs(sortedFaceRects[0].left - lastFocusRect.left);
                int top = Math.abs(sortedFaceRects[0].top - lastFocusRect.top);
                int right = Math.abs(sortedFaceRects[0].right - lastFocusRect.right);
                int bottom = Math.abs(sortedFaceRects[0].bottom - lastFocusRect.bottom);
                if (left > 80 || top > 80 || right > 80 || bottom > 80) {
                    if (mCamera != null && cameraParameters != null) {
                        try {
                            mCamera.cancelAutoFocus();
                            cameraParameters.setFocusAreas(Arrays.asList(focusAreaList));
                            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        } catch (final RuntimeException e) {
                            e.printStackTrace();
                        }
                        try {
                            mCamera.setParameters(cameraParameters);
                            mCamera.autoFocus(null);
                        } catch (final RuntimeException e) {
                            e.printStackTrace();
                        }

                    }
                }
                lastFocusRect = new Rect(sortedFaceRects[0]);
            }
        }
    }

    /**
     * Measures the view at exactly its current measured size and lays it out at its current
     * bounds, so its children get their new layout at once rather than on the next pass.
     */
    private void measureAndLayout(View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Centres the view in CameraActivity.displaySize through its margins. layoutOffset always uses
     * the display as given, while the margins swap the display's sides when the view and display
     * differ in shape. Example: a 1080 x 1920 view on a 1080 x 2160 display gets margins and
     * offset (0, 120).
     */
    private void layoutViewCentered(View view, int width, int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        Point availableWindow = CameraActivity.displaySize;

        layoutOffset = new Point((availableWindow.x - width) / 2, (availableWindow.y - height) / 2);

        // Center the view, swapping the window sides when the view and the screen differ in orientation
        if (availableWindow.y >= availableWindow.x && height >= width ||
                availableWindow.y < availableWindow.x && height < width) {
            layoutParams.leftMargin = (availableWindow.x - width) / 2;
            layoutParams.topMargin = (availableWindow.y - height) / 2;
        } else {
            layoutParams.leftMargin = (availableWindow.y - width) / 2;
            layoutParams.topMargin = (availableWindow.x - height) / 2;
        }

        view.setLayoutParams(layoutParams);
        ((View) view.getParent()).requestLayout();
        ((View) view.getParent()).postInvalidate();
        view.getParent().recomputeViewAttributes(view);
    }

    /**
     * Runs on the UI thread, so the save thread may call it; when the fragment is detached nothing
     * is shown.
     */
    private void showToast(final String text) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Stores whether the next start opens in photo mode and updates startInCameraMode at once;
     * onViewCreated reads the stored value.
     */
    private void setInitialCameraPref(boolean isPhotoMode) {
        String MyPreferences = getResources().getString(R.string.myPrefs);
        SharedPreferences mPrefs = getActivity().getSharedPreferences(MyPreferences, Activity.MODE_PRIVATE);
        if (isPhotoMode) {
            mPrefs.edit().putBoolean(getResources().getString(R.string.initialCam), true).apply();
            startInCameraMode = true;
        } else {
            mPrefs.edit().putBoolean(getResources().getString(R.string.initialCam), false).apply();
            startInCameraMode = false;
        }
    }

    /**
     * Checks or changes the exposure compensation.
     * With {@code validateStored} an out-of-range stored value is reset; {@code checkStepUp} and
     * {@code checkStepDown} check whether one step up or down is possible; otherwise one step is
     * taken up ({@code countUp}) or down.
     */
    private boolean adjustExposure(boolean validateStored, boolean checkStepUp, boolean checkStepDown, boolean countUp) {
        boolean supported = true;
        try {
            int minimum = cameraParams.getMinExposureCompensation();
            int maximum = cameraParams.getMaxExposureCompensation();
            boolean rangeAvailable;
            // A range of 0..0 means no compensation: validation then returns false, so the preview
            // start does not apply it, and both step checks return false.
            if (minimum == 0 && maximum == 0) {
                rangeAvailable = false;
            } else {
                rangeAvailable = true;
            }

            if (validateStored) {
                if (exposureCompensation < minimum || exposureCompensation > maximum) {
                    // An out-of-range stored value, for example 6 with range -4..4, is reset to 0
                    // and written back.
                    exposureCompensation = 0;
                    String MyPreferences = getResources().getString(R.string.myPrefs);
                    SharedPreferences mPrefs = getActivity().getSharedPreferences(MyPreferences, Activity.MODE_PRIVATE);
                    mPrefs.edit().putInt(getResources().getString(R.string.aeComp), exposureCompensation).apply();
                }
                supported = rangeAvailable;
            } else if (checkStepUp) {
                // Example: with range -4..4 and a value of 4, checkStepUp gives false and
                // checkStepDown gives true.
                if (exposureCompensation + 1 > maximum || !rangeAvailable) {
                    supported = false;
                }
            } else if (checkStepDown) {
                if (exposureCompensation - 1 < minimum || !rangeAvailable) {
                    supported = false;
                }
            } else if (rangeAvailable) {
                if (countUp) {
                    if (exposureCompensation + 1 <= maximum) {
                        exposureCompensation++;
                        cameraParams.setExposureCompensation(exposureCompensation);
                        camera.setParameters(cameraParams);
                    }
                } else if (exposureCompensation - 1 >= minimum) {
                    exposureCompensation--;
                    cameraParams.setExposureCompensation(exposureCompensation);
                    camera.setParameters(cameraParams);
                }
            }
        } catch (RuntimeException r) {
        }
        // A RuntimeException from the camera ends the work above with supported as it stood, true
        // unless a step check had already failed; with cameraParams null that means true.
        return supported;
    }

    /**
     * Sorts the given array in place by area and returns the same array; ASC false puts the
     * largest first. Areas are subtracted as ints before the widening, and Long.signum turns the
     * difference into -1, 0 or 1.
     */
    private Rect[] sortRectsByArea(Rect[] rectArray, final boolean ASC) {
        Arrays.sort(rectArray, new Comparator<Rect>() {
            @Override
            public int compare(final Rect r1, final Rect r2) {
                return Long.signum(ASC ? (long) (((r1.width() * r1.height()) - (r2.width() * r2.height()))) : (long) ((r2.width() * r2.height()) - (r1.width() * r1.height())));
            }
        });
        return rectArray;
    }

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    /**
     * Opens the camera and starts the video preview.
     */
    private void openVideoCamera(int width, int height) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestPermissionsIfNeeded();
        }

        hideSystemUi();

        Activity activity = getActivity();
        if (null == activity || activity.isFinishing()) {
            return;
        }

        try {
            setupCamera(width, height);
            refreshDisplayOrientation(layoutTexture.getWidth(), layoutTexture.getHeight());
            overlayPosition = resetOverlay(true, false, null);
            exposureAdjusted = adjustExposure(true, false, false, false);
            if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            cameraOpenLock.release();
            startVideoPreview();

        } catch (final NullPointerException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws half-transparent white frames onto the screen copy only; the photo and recorder frames
     * come from the other bitmap, so focus frames never appear in them. Tap frames are already in
     * view coordinates; face rects are turned from camera coordinates first.
     */
    private void drawFocusRects(Bitmap bitmap) {
        if (tapFocusEnabled || faceFocusEnabled) {
            focusPaint = new Paint();
            focusPaint.setColor(Color.WHITE);
            focusPaint.setStrokeWidth(5);
            focusPaint.setStyle(Paint.Style.STROKE);
            focusPaint.setAntiAlias(true);
            focusPaint.setAlpha(128);
            if (tapFocusEnabled && tapRect != null && !tapRect.isEmpty()) {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawRect(tapRect, focusPaint);
            }
            if (faceFocusEnabled && faces != null) {
                Canvas canvas = new Canvas(bitmap);
                for (Camera.Face face : faces) {
                    RectF roundRect = new RectF(face.rect);
                    RectF rotatedRect = transformFocusRect(roundRect, true);
                    canvas.drawRect(rotatedRect, focusPaint);
                }
            }
        }
    }

    /**
     * Starts detection only when the camera can find faces; results then reach
     * faceDetectionListener.
     */
    private void startFaceDetection(Camera.Parameters newCameraParams) {
        if (newCameraParams.getMaxNumDetectedFaces() > 0) {
            camera.setFaceDetectionListener(faceDetectionListener);
            camera.startFaceDetection();
        }
    }

    /**
     * Registers the JPEG at fullPath in the external image collection with the current time as
     * date taken.
     */
    private void insertImageIntoMediaStore(String fullPath, Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, fullPath);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Opens the requested camera and chooses the picture, video and preview sizes.
     */
    private void setupCamera(int width, int height) {
        // Focus state from a previous camera is cleared before another one opens.
        clearFocusRects();
        camera = null;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();

        int camCount = Camera.getNumberOfCameras();
        try {
            // Opens the first camera facing the requested side. When none matches, camera stays
            // null, and later calls on it throw NullPointerException, which is caught and printed
            // along the way.
            for (int i = 0; i < camCount; i++) {
                Camera.getCameraInfo(i, camInfo);
                int cameraSide = camInfo.facing;
                // Skip cameras not facing the requested side
                if (cameraSide == Camera.CameraInfo.CAMERA_FACING_FRONT && !useFrontCamera
                        || cameraSide != Camera.CameraInfo.CAMERA_FACING_FRONT && useFrontCamera) {
                    continue;
                } else {
                    isFrontCamera = camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                    camera = Camera.open(i);
                    cameraParams = camera.getParameters();
                    // The face detection label and switch are hidden for a camera that cannot
                    // detect faces.
                    if (cameraParams.getMaxNumDetectedFaces() <= 0) {
                        ((TextView) getActivity().findViewById(R.id.textView11)).setVisibility(View.GONE);
                        ((Switch) getActivity().findViewById(R.id.switch4)).setVisibility(View.GONE);
                    } else {
                        ((TextView) getActivity().findViewById(R.id.textView11)).setVisibility(View.VISIBLE);
                        ((Switch) getActivity().findViewById(R.id.switch4)).setVisibility(View.VISIBLE);
                    }

                    // Long and short display sides in pixels, used as minimum sizes for pictures
                    // and video, with twice each as maximum.
                    int largestSize = Math.max(CameraActivity.displaySize.x, CameraActivity.displaySize.y);
                    int smallestSize = Math.min(CameraActivity.displaySize.x, CameraActivity.displaySize.y);

                    Point refPictureSize;

                    // imageRatioIndex 0 asks for 16:9 picture and video sizes, otherwise 4:3.
                    if (imageRatioIndex == 0) {
                        refPictureSize = new Point(1600, 900);
                    } else {
                        refPictureSize = new Point(1600, 1200);
                    }

                    Camera.Size candidatePictureSize = chooseBestSize(cameraParams.getSupportedPictureSizes(), largestSize, smallestSize, largestSize * 2, smallestSize * 2, refPictureSize);
                    // A camera without a separate video size list records at its preview sizes.
                    Camera.Size candidateVideoSize = chooseBestSize(cameraParams.getSupportedVideoSizes() != null ? cameraParams.getSupportedVideoSizes() : cameraParams.getSupportedPreviewSizes(), largestSize, smallestSize, largestSize * 2, smallestSize * 2, refPictureSize);

                    // 10000 x 10000 acts as no limit: this is the largest picture size whose ratio
                    // matches any preview size.
                    largestPictureSize = chooseCameraSize(10000, 10000, cameraParams.getSupportedPictureSizes(), cameraParams.getSupportedPreviewSizes(), true);
                    // captureSize follows the mode at open time, so a mode change needs a reopen,
                    // which the menu handlers do.
                    captureSize = isVideoMode ? candidateVideoSize : candidatePictureSize;

                    // Find out if we need to swap dimension to get the preview size relative to sensor coordinate.
                    int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                    sensorOrientation = camInfo.orientation;
                    boolean isPortraitOrientation = false;
                    // Example: a display at ROTATION_0 with a sensor at 90 swaps the sides, so a
                    // 1080 x 1920 view asks for a preview of at least 1920 x 1080 within 1920 x
                    // 1080, the display's sides swapped.
                    switch (displayRotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180:
                            if (sensorOrientation == 90 || sensorOrientation == 270) {
                                isPortraitOrientation = true;
                            }
                            break;
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            if (sensorOrientation == 0 || sensorOrientation == 180) {
                                isPortraitOrientation = true;
                            }
                            break;
                        default:
                            break;
                    }

                    Point displaySize = CameraActivity.displaySize;
                    int rotatedPreviewWidth = width;
                    int rotatedPreviewHeight = height;
                    int maxPreviewWidth = displaySize.x;
                    int maxPreviewHeight = displaySize.y;

                    if (isPortraitOrientation) {
                        rotatedPreviewWidth = height;
                        rotatedPreviewHeight = width;
                        maxPreviewWidth = displaySize.y;
                        maxPreviewHeight = displaySize.x;
                    }

                    // The preview size is capped at 1920 x 1080 whatever the display.
                    if (maxPreviewWidth > 1920) {
                        maxPreviewWidth = 1920;
                    }

                    if (maxPreviewHeight > 1080) {
                        maxPreviewHeight = 1080;
                    }

                    // The preview is matched to captureSize's ratio, so the screen shows the
                    // framing of the saved output.
                    previewSize = chooseBestSize(cameraParams.getSupportedPreviewSizes(), rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, captureSize);

                    // We fit the aspect ratio of TextureView to the size of preview we picked.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // In portrait the ratio is given as height x width so the view's shape
                        // follows the turned preview.
                        layoutTexture.setAspectRatio(previewSize.width, previewSize.height);
                        previewTexture.setAspectRatio(previewSize.width, previewSize.height);
                    } else {
                        layoutTexture.setAspectRatio(previewSize.height, previewSize.width);
                        previewTexture.setAspectRatio(previewSize.height, previewSize.width);
                    }

                    rootLayout.requestLayout();

                    // Check if the flash is supported.
                    Boolean available = false;
                    if (cameraParams.getSupportedFlashModes() == null) {
                        available = false;
                    } else {
                        available = true;
                    }

                    if (available == null) {
                        flashSupported = false;
                    } else {
                        flashSupported = available;
                    }
                    // Stored for the Camera.getCameraInfo lookups elsewhere.
                    cameraId = i;
                }
                // Ends after the first camera that was not skipped. A NullPointerException
                // anywhere in the loop ends the method silently with whatever fields were set by
                // then.
                return;
            }
        } catch (final NullPointerException e) {
        }
    }

    /**
     * Stops detection only on cameras that support it, matching startFaceDetection.
     */
    private void stopFaceDetection(Camera.Parameters newCameraParams) {
        if (newCameraParams.getMaxNumDetectedFaces() > 0) {
            camera.stopFaceDetection();
        }
    }

    /**
     * The width and height are not used; it only needs layoutTexture, previewSize and an activity
     * before setting the camera's display orientation.
     */
    private void refreshDisplayOrientation(int width, int height) {
        final Activity activity = getActivity();
        if (null != layoutTexture && null != previewSize && null != activity) {
            setCameraDisplayOrientation(getActivity(), cameraId, camera);
        }
    }

    /**
     * Orientation hint for recordings from CameraActivity.rotation, camera facing and sensor
     * orientation. In portrait 180 is added except for a front sensor at 270 or a back sensor at
     * 90; a front camera adds another 180; outputOrientIndex adds quarter turns. Example: back
     * camera, sensor 90, portrait, rotation 0, index 1 gives 90.
     */
    private int computeRecordingRotation() {
        int rotation = 0;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        int mSensorOrientation = camInfo.orientation;
        Boolean mIsFrontFacing = camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int compensationAdjustment = 0;
        if (CameraActivity.portrait && (!mIsFrontFacing || mSensorOrientation != 270)
                && (mIsFrontFacing || mSensorOrientation != 90)) {
            compensationAdjustment = 180;
        }
        if (mIsFrontFacing) {
            rotation = (CameraActivity.rotation + 180 + compensationAdjustment) % 360;
        } else {  // back-facing
            rotation = (CameraActivity.rotation + compensationAdjustment) % 360;
        }
        rotation = (rotation + outputOrientIndex * 90) % 360;
        return rotation;
    }

    /**
     * Opens the side menu at the left edge, centred vertically for a 540 dp tall menu and clamped
     * at 0: a 2160 px display at density 3 gives a top margin of 270. When shown, it hides it.
     */
    private void toggleMenu() {
        if (menuLayout.getVisibility() == View.GONE) {
            menuLayoutParams.leftMargin = 0;
            menuLayoutParams.topMargin = (CameraActivity.displaySize.y - (int) dpToPixels(getActivity(), 540)) / 2;
            if (menuLayoutParams.topMargin < 0) {
                menuLayoutParams.topMargin = 0;
            }
            menuLayout.setLayoutParams(menuLayoutParams);
            rootLayout.requestLayout();
            menuLayout.setVisibility(View.VISIBLE);
        } else {
            menuLayout.setVisibility(View.GONE);
        }
    }

    private boolean isMenuVisible() {
        return menuLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the options panel as a square of 95 percent of the preview's shorter side, 80 percent
     * above 1250 px, centred on the preview, shifted by layoutOffset and turned against
     * uiRotation. Example: a 1080 x 1920 preview gives a 1026 px square at (27, 447) plus the
     * offset. Closing the panel after the caption was touched reopens the camera in the current
     * mode.
     */
    private void toggleOptionsMenu() {
        int ratio = (int) (Math.min(previewTexture.getWidth(), previewTexture.getHeight()) * (0.95));
        if (Math.min(previewTexture.getWidth(), previewTexture.getHeight()) > 1250) {
            ratio = (int) (Math.min(previewTexture.getWidth(), previewTexture.getHeight()) * (0.8));
        }
        if (optionsLayout.getVisibility() == View.GONE) {
            if (previewTexture.getWidth() < ratio || previewTexture.getHeight() < ratio) {
                optionsLayoutParams.leftMargin = 0;
                optionsLayoutParams.topMargin = 0;
                optionsLayoutParams.width = previewTexture.getWidth();
                optionsLayoutParams.height = previewTexture.getHeight();
                if (previewTexture.getWidth() <= ratio) {
                    if ((CameraActivity.uiRotation == 90 || CameraActivity.uiRotation == 270)) {
                        optionsLayoutParams.width = previewTexture.getHeight();
                        optionsLayoutParams.height = previewTexture.getWidth();
                        optionsLayoutParams.topMargin = (previewTexture.getHeight() - previewTexture.getWidth()) / 2;
                    }
                }
            } else {
                optionsLayoutParams.leftMargin = (previewTexture.getWidth() - ratio) / 2 + layoutOffset.x;
                optionsLayoutParams.topMargin = (previewTexture.getHeight() - ratio) / 2 + layoutOffset.y;
                optionsLayoutParams.width = ratio;
                optionsLayoutParams.height = ratio;
            }
            optionsLayout.setLayoutParams(optionsLayoutParams);
            optionsLayout.setRotation(-CameraActivity.uiRotation);
            rootLayout.requestLayout();
            optionsLayout.setVisibility(View.VISIBLE);
        } else {
            optionsLayout.setVisibility(View.GONE);
            // Restart the camera after the caption was edited
            if (captionEdited) {
                captionEdited = false;
                if (!isVideoMode) {
                    releaseCamera();
                    openPhotoCamera(layoutTexture.getWidth(), layoutTexture.getHeight());
                } else {
                    releaseAllCameraResources();
                    openVideoCamera(layoutTexture.getWidth(), layoutTexture.getHeight());
                }
            }
        }
    }

    private boolean isOptionsVisible() {
        return optionsLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Asks for at most one missing permission per call, in the order camera, audio, storage; the
     * next one is asked on a later call, such as the next open.
     */
    private void requestPermissionsIfNeeded() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestAudioPermission();
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }
    }

    /**
     * Shows the rationale dialog when the platform suggests it, otherwise requests the permission
     * at once; the two methods below follow the same pattern.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestCameraPermission() {
        if (FragmentCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            new CameraPermissionDialog().show(getChildFragmentManager(), FRAGMENT_DIALOG);
        } else {
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestAudioPermission() {
        if (FragmentCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            new AudioPermissionDialog().show(getChildFragmentManager(), FRAGMENT_DIALOG);
        } else {
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestStoragePermission() {
        if (FragmentCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new StoragePermissionDialog().show(getChildFragmentManager(), FRAGMENT_DIALOG);
        } else {
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * Inflates the side menu and the options panel into rootLayout and wires every control. Each
     * radio group and switch sets its field and writes the choice to SharedPreferences under a
     * resource-named key; the frame code and the next open read the fields. The recording path and
     * image ratio switches restart the fragment, but only when pressed by hand, so loadSettings
     * can set them without a restart.
     */
    private void setupControlMenus() {
        Point size = new Point();
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        menuLayout = (LinearLayout) inflater.inflate(R.layout.view_menu, rootLayout, false);
        rootLayout.addView(menuLayout);
        menuLayoutParams = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
        // The side menu is a fixed 200 px wide.
        menuLayoutParams.width = 200;
        menuLayout.setLayoutParams(menuLayoutParams);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background2));
        menuLayout.setVisibility(View.GONE);

        final ImageView settingMenu = (ImageView) getActivity().findViewById(R.id.viewSetM);
        final ImageView switchCameraMenu = (ImageView) getActivity().findViewById(R.id.viewForB);
        final ImageView cameraMenu = (ImageView) getActivity().findViewById(R.id.viewCamera);
        final ImageView videoRcMenu = (ImageView) getActivity().findViewById(R.id.viewVideo);
        final ImageView socialMenu = (ImageView) getActivity().findViewById(R.id.shareSocial);

        final TextView title = (TextView) getActivity().findViewById(R.id.textView02);
        title.setText(R.string.CAMERA);

        // When the options panel is hidden this toggles the side menu and opens the panel; when it
        // is shown only the panel toggles, which closes it.
        settingMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOptionsVisible()) {
                } else {
                    toggleMenu();
                }
                toggleOptionsMenu();
            }
        });

        socialMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares by file URI, using the jpg suffix to choose image or video type; any
                // exception from startActivity is ignored.
                if (lastSavedFile != null && lastSavedFile.exists()) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    if (lastSavedFile.toString().substring(lastSavedFile.toString().length() - 3).equals("jpg")) {
                        share.setType("image/*");
                    } else {
                        share.setType("video/*");
                    }
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(lastSavedFile));
                    try {
                        startActivity(Intent.createChooser(share, "Choose one to share"));
                    } catch (Exception e) {
                    }
                } else {
                    showToast("No new jpg/mp4 to be shared!");
                }

                toggleMenu();
            }
        });

        // The icon is set to the side being switched to. The camera is released and the thread
        // restarted before useFrontCamera flips, and setupCamera then opens the other side in the
        // current mode.
        switchCameraMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (useFrontCamera) {
                    switchCameraMenu.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_camera_rear_white_48dp));
                } else {
                    switchCameraMenu.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_camera_front_white_48dp));
                }
                CameraFragment.this.releaseCamera();
                CameraFragment.this.releaseAllCameraResources();
                CameraFragment.this.stopBackgroundThread();
                CameraFragment.this.startBackgroundThread();
                useFrontCamera = !useFrontCamera;
                if (isVideoMode) {
                    openVideoCamera(layoutTexture.getWidth(), layoutTexture.getHeight());
                } else {
                    openPhotoCamera(layoutTexture.getWidth(), layoutTexture.getHeight());
                }
                toggleMenu();
            }
        });

        // Back to photo mode; the choice is stored as the start mode.
        cameraMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraFragment.this.releaseCamera();
                CameraFragment.this.releaseAllCameraResources();
                CameraFragment.this.stopBackgroundThread();
                CameraFragment.this.startBackgroundThread();
                CameraFragment.shutterButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_photo_camera_white_48dp));
                isVideoMode = false;
                openPhotoCamera(layoutTexture.getWidth(), layoutTexture.getHeight());
                toggleMenu();
                setInitialCameraPref(true);
            }
        });

        videoRcMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraFragment.shutterButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_videocam_white_48dp));
                // Video mode becomes the mode the next start opens in. The recorder is prepared
                // here without an output file, since no recording is active, so prepare refuses it
                // and it is released.
                isVideoMode = true;
                reopenVideoCamera();

                try {
                    prepareMediaRecorder();
                } catch (IOException e) {
                    mediaRecorder.release();
                }
                toggleMenu();
                setInitialCameraPref(false);
            }
        });

        // Press feedback only: the menu background changes while pressed. Returning false lets the
        // click listener still fire; the four listeners below do the same.
        settingMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background2));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background4));
                }
                return false;
            }
        });

        socialMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background2));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background4));
                }
                return false;
            }
        });

        switchCameraMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background2));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background4));
                }
                return false;
            }
        });

        cameraMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background2));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background4));
                }
                return false;
            }
        });

        videoRcMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background2));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background4));
                }
                return false;
            }
        });

        final SharedPreferences myPrefs = getActivity().getSharedPreferences(getResources().getString(R.string.myPrefs), Context.MODE_PRIVATE);

        // The 1000 x 1000 start size is replaced by toggleOptionsMenu before the panel shows.
        optionsLayout = (LinearLayout) inflater.inflate(R.layout.options_menu, rootLayout, false);
        rootLayout.addView(optionsLayout);
        optionsLayoutParams = (RelativeLayout.LayoutParams) optionsLayout.getLayoutParams();
        optionsLayoutParams.width = 1000;
        optionsLayoutParams.height = 1000;
        optionsLayout.setLayoutParams(optionsLayoutParams);
        optionsLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background6));
        optionsLayout.setVisibility(View.GONE);

        RadioGroup screenOrientGroup = (RadioGroup) getActivity().findViewById(R.id.radioGroup1);
        // screenOrientation is read by setCameraDisplayOrientation, so a change shows at the next
        // open.
        screenOrientGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.screenOrient0:
                        screenOrientation = 0;
                        myPrefs.edit().putInt(getResources().getString(R.string.screenOrientSet), 0).apply();
                        break;
                    case R.id.screenOrient1:
                        screenOrientation = 1;
                        myPrefs.edit().putInt(getResources().getString(R.string.screenOrientSet), 1).apply();
                        break;
                    case R.id.screenOrient2:
                        screenOrientation = 2;
                        myPrefs.edit().putInt(getResources().getString(R.string.screenOrientSet), 2).apply();
                        break;
                    case R.id.screenOrient3:
                        screenOrientation = 3;
                        myPrefs.edit().putInt(getResources().getString(R.string.screenOrientSet), 3).apply();
                        break;
                    default:
                        screenOrientation = 0;
                        myPrefs.edit().putInt(getResources().getString(R.string.screenOrientSet), 0).apply();
                        break;
                }
            }
        });

        RadioGroup outputOrientGroup = (RadioGroup) getActivity().findViewById(R.id.radioGroup2);
        // outputOrientIndex is read when the next recording is prepared.
        outputOrientGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.outputOrient0:
                        outputOrientIndex = 0;
                        myPrefs.edit().putInt(getResources().getString(R.string.outputOrientSet), 0).apply();
                        break;
                    case R.id.outputOrient1:
                        outputOrientIndex = 1;
                        myPrefs.edit().putInt(getResources().getString(R.string.outputOrientSet), 1).apply();
                        break;
                    case R.id.outputOrient2:
                        outputOrientIndex = 2;
                        myPrefs.edit().putInt(getResources().getString(R.string.outputOrientSet), 2).apply();
                        break;
                    case R.id.outputOrient3:
                        outputOrientIndex = 3;
                        myPrefs.edit().putInt(getResources().getString(R.string.outputOrientSet), 3).apply();
                        break;
                    default:
                        outputOrientIndex = 0;
                        myPrefs.edit().putInt(getResources().getString(R.string.outputOrientSet), 0).apply();
                        break;
                }
            }
        });

        RadioGroup sizeGroup = (RadioGroup) getActivity().findViewById(R.id.radioGroup3);
        // Example: a shorter window side of 1080 gives 360 small, 432 medium and 540 large; the
        // bitmaps are rebuilt when processPreviewFrame sees the new width.
        sizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean isLandscape = false;
                if (CameraActivity.rotation == 90 || CameraActivity.rotation == 270) {
                    isLandscape = true;
                } else {
                    isLandscape = false;
                }
                int windowWidth = 0, windowHeight = 0;

                if (isLandscape) {
                    windowWidth = previewTexture.getWidth();
                } else {
                    windowWidth = previewTexture.getHeight();
                }

                if (isLandscape) {
                    windowHeight = previewTexture.getHeight();
                } else {
                    windowHeight = previewTexture.getWidth();
                }
                switch (checkedId) {
                    case R.id.smallSize:
                        if (windowWidth <= windowHeight) {
                            overlayWidth = (int) Math.floor(windowWidth / 3);
                            overlayHeight = overlayWidth;
                        } else {
                            overlayHeight = (int) Math.floor(windowHeight / 3);
                            overlayWidth = overlayHeight;
                        }
                        myPrefs.edit().putInt(getResources().getString(R.string.animationSize), 0).apply();
                        break;
                    case R.id.mediumSize:
                        if (windowWidth <= windowHeight) {
                            overlayWidth = (int) Math.floor(windowWidth / 2.5);
                            overlayHeight = overlayWidth;
                        } else {
                            overlayHeight = (int) Math.floor(windowHeight / 2.5);
                            overlayWidth = overlayHeight;
                        }
                        myPrefs.edit().putInt(getResources().getString(R.string.animationSize), 1).apply();
                        break;
                    case R.id.largeSize:
                        if (windowWidth <= windowHeight) {
                            overlayWidth = (int) Math.floor(windowWidth / 2);
                            overlayHeight = overlayWidth;
                        } else {
                            overlayHeight = (int) Math.floor(windowHeight / 2);
                            overlayWidth = overlayHeight;
                        }
                        myPrefs.edit().putInt(getResources().getString(R.string.animationSize), 2).apply();
                        break;
                    default:
                        if (windowWidth <= windowHeight) {
                            overlayWidth = (int) Math.floor(windowWidth / 2.5);
                            overlayHeight = overlayWidth;
                        } else {
                            overlayHeight = (int) Math.floor(windowHeight / 2.5);
                            overlayWidth = overlayHeight;
                        }
                        myPrefs.edit().putInt(getResources().getString(R.string.animationSize), 1).apply();
                        break;
                }
            }
        });

        RadioGroup imageGroup = (RadioGroup) getActivity().findViewById(R.id.radioGroup4);
        // The overlay is rebuilt on the next frame once processPreviewFrame sees the changed
        // selectedImage.
        imageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.fu:
                        selectedImage = 0;
                        myPrefs.edit().putInt(getResources().getString(R.string.selImage), 0).apply();
                        break;
                    case R.id.cai:
                        selectedImage = 1;
                        myPrefs.edit().putInt(getResources().getString(R.string.selImage), 1).apply();
                        break;
                    case R.id.yuanbao:
                        selectedImage = 2;
                        myPrefs.edit().putInt(getResources().getString(R.string.selImage), 2).apply();
                        break;
                    case R.id.none:
                        selectedImage = 3;
                        myPrefs.edit().putInt(getResources().getString(R.string.selImage), 3).apply();
                        break;
                    default:
                        selectedImage = 0;
                        myPrefs.edit().putInt(getResources().getString(R.string.selImage), 0).apply();
                        break;
                }
            }
        });

        RadioGroup videoGroup = (RadioGroup) getActivity().findViewById(R.id.radioGroup5);
        // Takes effect at the next video preview start or recording start; unknown ids store
        // large.
        videoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.smallVSize:
                        videoSizeIndex = 0;
                        myPrefs.edit().putInt(getResources().getString(R.string.videoSz), 0).apply();
                        break;
                    case R.id.mediumVSize:
                        videoSizeIndex = 1;
                        myPrefs.edit().putInt(getResources().getString(R.string.videoSz), 1).apply();
                        break;
                    case R.id.largeVSize:
                        videoSizeIndex = 2;
                        myPrefs.edit().putInt(getResources().getString(R.string.videoSz), 2).apply();
                        break;
                    default:
                        videoSizeIndex = 2;
                        myPrefs.edit().putInt(getResources().getString(R.string.videoSz), 2).apply();
                        break;
                }
            }
        });

        final EditText editText = (EditText) getActivity().findViewById(R.id.editText);
        // captionText follows every edit and is drawn from the next frame on.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                captionText = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // Any touch marks the caption as edited, which later makes closing the options panel
        // reopen the camera; returning false keeps normal editing.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                captionEdited = true;
                return false;
            }
        });

        final Switch animationSwitch = (Switch) getActivity().findViewById(R.id.switch1);
        // Controls the sprite effect from the next frame on.
        animationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    animationEnabled = true;
                    myPrefs.edit().putBoolean(getResources().getString(R.string.animationShow), true).apply();
                } else {
                    animationEnabled = false;
                    myPrefs.edit().putBoolean(getResources().getString(R.string.animationShow), false).apply();
                }
            }
        });

        final Switch shutterSwitch = (Switch) getActivity().findViewById(R.id.switch2);
        shutterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    shutterSoundEnabled = true;
                    myPrefs.edit().putBoolean(getResources().getString(R.string.shutterSound), true).apply();
                } else {
                    shutterSoundEnabled = false;
                    myPrefs.edit().putBoolean(getResources().getString(R.string.shutterSound), false).apply();
                }
            }
        });

        Button confirmBtn = (Button) getActivity().findViewById(R.id.button);
        confirmBtn.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background6));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOptionsMenu();
            }
        });

        final TextView exposureText = (TextView) getActivity().findViewById(R.id.textView9);
        final Button minusBtn = (Button) getActivity().findViewById(R.id.button_minus);
        minusBtn.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background6));
        final Button plusBtn = (Button) getActivity().findViewById(R.id.button_plus);
        plusBtn.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background6));

        // Checks both limits, steps down when possible, stores and shows the new value, then
        // checks again so the buttons match it. Example: range -2..2 at -1 steps to -2 and
        // disables minus.
        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canStepDown = adjustExposure(false, false, true, false);
                boolean canStepUp = adjustExposure(false, true, false, false);
                minusBtn.setEnabled(canStepDown);
                plusBtn.setEnabled(canStepUp);
                if (canStepDown) {
                    adjustExposure(false, false, false, false);
                    myPrefs.edit().putInt(getResources().getString(R.string.aeComp), exposureCompensation).apply();
                    String res = String.format(getResources().getString(R.string.aeCompensation), "now " + exposureCompensation);
                    exposureText.setText(res);
                }
                canStepDown = adjustExposure(false, false, true, false);
                canStepUp = adjustExposure(false, true, false, false);
                minusBtn.setEnabled(canStepDown);
                plusBtn.setEnabled(canStepUp);
            }
        });

        // Mirror of the minus button for one step up.
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canStepDown = adjustExposure(false, false, true, false);
                boolean canStepUp = adjustExposure(false, true, false, false);
                minusBtn.setEnabled(canStepDown);
                plusBtn.setEnabled(canStepUp);
                if (canStepUp) {
                    adjustExposure(false, false, false, true);
                    myPrefs.edit().putInt(getResources().getString(R.string.aeComp), exposureCompensation).apply();
                    String res = String.format(getResources().getString(R.string.aeCompensation), "now " + exposureCompensation);
                    exposureText.setText(res);
                }
                canStepDown = adjustExposure(false, false, true, false);
                canStepUp = adjustExposure(false, true, false, false);
                minusBtn.setEnabled(canStepDown);
                plusBtn.setEnabled(canStepUp);
            }
        });

        final TextView videoApiSelector = (TextView) getActivity().findViewById(R.id.textView10);
        final Switch videoVersionSwitch = (Switch) getActivity().findViewById(R.id.switch3);
        // Below API 21 the surface recording choice is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            videoApiSelector.setVisibility(View.GONE);
            videoVersionSwitch.setVisibility(View.GONE);
        }

        // Checked means recording from the camera, unchecked through the surface. isPressed tells
        // a hand press from setChecked in loadSettings, and only a press restarts.
        videoVersionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    useSurfaceRecording = false;
                    myPrefs.edit().putBoolean(getResources().getString(R.string.changeVersion), false).apply();
                } else {
                    useSurfaceRecording = true;
                    myPrefs.edit().putBoolean(getResources().getString(R.string.changeVersion), true).apply();
                }
                if (buttonView.isPressed()) {
                    restartCameraActivity();
                }
            }
        });

        // The video mode entry is offered only on API 21 and up with surface recording selected.
        useSurfaceRecording = myPrefs.getBoolean(getResources().getString(R.string.changeVersion), false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || (useSurfaceRecording == false)) {
            videoRcMenu.setEnabled(false);
            videoRcMenu.setVisibility(View.GONE);
        }

        RadioGroup coupletsGroup = (RadioGroup) getActivity().findViewById(R.id.radioGroup6);
        // coupletMode 0 draws couplets and any other value hides them.
        coupletsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.coupletsOn:
                        coupletMode = 0;
                        myPrefs.edit().putInt(getResources().getString(R.string.coupletsOnOff), 0).apply();
                        break;
                    case R.id.coupletsOff:
                        coupletMode = 1;
                        myPrefs.edit().putInt(getResources().getString(R.string.coupletsOnOff), 1).apply();
                        break;
                    default:
                        coupletMode = 2;
                        myPrefs.edit().putInt(getResources().getString(R.string.coupletsOnOff), 0).apply();
                        break;
                }
            }
        });

        final Switch faceDetectSwitch = (Switch) getActivity().findViewById(R.id.switch4);
        // Detection starts only on a hand press with parameters present, but any uncheck,
        // including one from loadSettings, stops it; the accessories follow on the next frame
        // through the face detection check in processPreviewFrame.
        faceDetectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    faceDetectionEnabled = true;
                    myPrefs.edit().putBoolean(getResources().getString(R.string.faceDetection), true).apply();
                    if (cameraParams != null && buttonView.isPressed()) startFaceDetection(cameraParams);
                } else {
                    faceDetectionEnabled = false;
                    myPrefs.edit().putBoolean(getResources().getString(R.string.faceDetection), false).apply();
                    if (cameraParams != null) stopFaceDetection(cameraParams);
                }
            }
        });

        final Switch imageRatioSwitch = (Switch) getActivity().findViewById(R.id.switch_imageR);
        // Checked picks 16:9. Sizes are chosen at open, so a hand press restarts the fragment.
        imageRatioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    imageRatioIndex = 0;
                    myPrefs.edit().putInt(getResources().getString(R.string.imageRatio), 0).apply();
                } else {
                    imageRatioIndex = 1;
                    myPrefs.edit().putInt(getResources().getString(R.string.imageRatio), 1).apply();
                }
                if (buttonView.isPressed()) {
                    restartCameraActivity();
                }
            }
        });

    }

    /**
     * Reads every stored setting into its field and marks the matching control. setChecked can
     * fire the listeners from setupControlMenus, which write the same value back. A stored value
     * outside the known choices leaves both field and control unchanged. resetOverlay calls this
     * on each open.
     */
    private void loadSettings() {
        final SharedPreferences myPrefs = getActivity().getSharedPreferences(getResources().getString(R.string.myPrefs), Context.MODE_PRIVATE);
        RadioButton screenOrient0 = (RadioButton) getActivity().findViewById(R.id.screenOrient0);
        RadioButton screenOrient1 = (RadioButton) getActivity().findViewById(R.id.screenOrient1);
        RadioButton screenOrient2 = (RadioButton) getActivity().findViewById(R.id.screenOrient2);
        RadioButton screenOrient3 = (RadioButton) getActivity().findViewById(R.id.screenOrient3);

        if (myPrefs.getInt(getResources().getString(R.string.screenOrientSet), 0) == 0) {
            screenOrient0.setChecked(true);
            screenOrientation = 0;
        } else if (myPrefs.getInt(getResources().getString(R.string.screenOrientSet), 0) == 1) {
            screenOrient1.setChecked(true);
            screenOrientation = 1;
        } else if (myPrefs.getInt(getResources().getString(R.string.screenOrientSet), 0) == 2) {
            screenOrient2.setChecked(true);
            screenOrientation = 2;
        } else if (myPrefs.getInt(getResources().getString(R.string.screenOrientSet), 0) == 3) {
            screenOrient3.setChecked(true);
            screenOrientation = 3;
        }

        RadioButton outputOrient0 = (RadioButton) getActivity().findViewById(R.id.outputOrient0);
        RadioButton outputOrient1 = (RadioButton) getActivity().findViewById(R.id.outputOrient1);
        RadioButton outputOrient2 = (RadioButton) getActivity().findViewById(R.id.outputOrient2);
        RadioButton outputOrient3 = (RadioButton) getActivity().findViewById(R.id.outputOrient3);
        if (myPrefs.getInt(getResources().getString(R.string.outputOrientSet), 0) == 0) {
            outputOrient0.setChecked(true);
            outputOrientIndex = 0;
        } else if (myPrefs.getInt(getResources().getString(R.string.outputOrientSet), 0) == 1) {
            outputOrient1.setChecked(true);
            outputOrientIndex = 1;
        } else if (myPrefs.getInt(getResources().getString(R.string.outputOrientSet), 0) == 2) {
            outputOrient2.setChecked(true);
            outputOrientIndex = 2;
        } else if (myPrefs.getInt(getResources().getString(R.string.outputOrientSet), 0) == 3) {
            outputOrient3.setChecked(true);
            outputOrientIndex = 3;
        }

        RadioButton smallSize = (RadioButton) getActivity().findViewById(R.id.smallSize);
        RadioButton mediumSize = (RadioButton) getActivity().findViewById(R.id.mediumSize);
        RadioButton largeSize = (RadioButton) getActivity().findViewById(R.id.largeSize);
        boolean isLandscape = false;
        if (CameraActivity.rotation == 90 || CameraActivity.rotation == 270) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        int windowWidth = 0, windowHeight = 0;

        if (isLandscape) {
            windowWidth = previewTexture.getWidth();
        } else {
            windowWidth = previewTexture.getHeight();
        }

        if (isLandscape) {
            windowHeight = previewTexture.getHeight();
        } else {
            windowHeight = previewTexture.getWidth();
        }

        // Overlay size follows the same third, 1/2.5 and half as the size radio group, using the
        // window sides worked out just above.
        if (myPrefs.getInt(getResources().getString(R.string.animationSize), 1) == 0) {
            smallSize.setChecked(true);
            if (windowWidth <= windowHeight) {
                overlayWidth = (int) Math.floor(windowWidth / 3);
                overlayHeight = overlayWidth;
            } else {
                overlayHeight = (int) Math.floor(windowHeight / 3);
                overlayWidth = overlayHeight;
            }
        } else if (myPrefs.getInt(getResources().getString(R.string.animationSize), 1) == 1) {
            mediumSize.setChecked(true);
            if (windowWidth <= windowHeight) {
                overlayWidth = (int) Math.floor(windowWidth / 2.5);
                overlayHeight = overlayWidth;
            } else {
                overlayHeight = (int) Math.floor(windowHeight / 2.5);
                overlayWidth = overlayHeight;
            }
        } else if (myPrefs.getInt(getResources().getString(R.string.animationSize), 1) == 2) {
            largeSize.setChecked(true);
            if (windowWidth <= windowHeight) {
                overlayWidth = (int) Math.floor(windowWidth / 2);
                overlayHeight = overlayWidth;
            } else {
                overlayHeight = (int) Math.floor(windowHeight / 2);
                overlayWidth = overlayHeight;
            }
        }

        RadioButton fu = (RadioButton) getActivity().findViewById(R.id.fu);
        RadioButton cai = (RadioButton) getActivity().findViewById(R.id.cai);
        RadioButton yuanbao = (RadioButton) getActivity().findViewById(R.id.yuanbao);
        RadioButton none = (RadioButton) getActivity().findViewById(R.id.none);
        if (myPrefs.getInt(getResources().getString(R.string.selImage), 0) == 0) {
            fu.setChecked(true);
            selectedImage = 0;
        } else if (myPrefs.getInt(getResources().getString(R.string.selImage), 0) == 1) {
            cai.setChecked(true);
            selectedImage = 1;
        } else if (myPrefs.getInt(getResources().getString(R.string.selImage), 0) == 2) {
            yuanbao.setChecked(true);
            selectedImage = 2;
        } else if (myPrefs.getInt(getResources().getString(R.string.selImage), 0) == 3) {
            none.setChecked(true);
            selectedImage = 3;
        }

        RadioButton smallVSize = (RadioButton) getActivity().findViewById(R.id.smallVSize);
        RadioButton mediumVSize = (RadioButton) getActivity().findViewById(R.id.mediumVSize);
        RadioButton largeVSize = (RadioButton) getActivity().findViewById(R.id.largeVSize);

        if (myPrefs.getInt(getResources().getString(R.string.videoSz), 2) == 0) {
            smallVSize.setChecked(true);
            videoSizeIndex = 0;
        } else if (myPrefs.getInt(getResources().getString(R.string.videoSz), 2) == 1) {
            mediumVSize.setChecked(true);
            videoSizeIndex = 1;
        } else if (myPrefs.getInt(getResources().getString(R.string.videoSz), 2) == 2) {
            largeVSize.setChecked(true);
            videoSizeIndex = 2;
        }

        Switch animationSwitch = (Switch) getActivity().findViewById(R.id.switch1);
        animationSwitch.setChecked(myPrefs.getBoolean(getResources().getString(R.string.animationShow), true));
        animationEnabled = myPrefs.getBoolean(getResources().getString(R.string.animationShow), true);

        Switch shutterSwitch = (Switch) getActivity().findViewById(R.id.switch2);
        shutterSwitch.setChecked(myPrefs.getBoolean(getResources().getString(R.string.shutterSound), true));
        shutterSoundEnabled = myPrefs.getBoolean(getResources().getString(R.string.shutterSound), true);

        final TextView exposureText = (TextView) getActivity().findViewById(R.id.textView9);
        // Read as stored; adjustExposure validates it against the camera on the next open.
        exposureCompensation = myPrefs.getInt(getResources().getString(R.string.aeComp), 0);
        String res = String.format(getResources().getString(R.string.aeCompensation), "now " + exposureCompensation);
        exposureText.setText(res);

        Switch versionSwitch = (Switch) getActivity().findViewById(R.id.switch3);
        // The switch shows the inverse of the stored surface-recording flag.
        versionSwitch.setChecked(!myPrefs.getBoolean(getResources().getString(R.string.changeVersion), false));
        useSurfaceRecording = myPrefs.getBoolean(getResources().getString(R.string.changeVersion), false);

        RadioButton coupletsOn = (RadioButton) getActivity().findViewById(R.id.coupletsOn);
        RadioButton coupletsOff = (RadioButton) getActivity().findViewById(R.id.coupletsOff);
        if (myPrefs.getInt(getResources().getString(R.string.coupletsOnOff), 0) == 0) {
            coupletsOn.setChecked(true);
            coupletMode = 0;
        } else if (myPrefs.getInt(getResources().getString(R.string.coupletsOnOff), 0) == 1) {
            coupletsOff.setChecked(true);
            coupletMode = 1;
        }

        Switch detectionSwitch = (Switch) getActivity().findViewById(R.id.switch4);
        detectionSwitch.setChecked(myPrefs.getBoolean(getResources().getString(R.string.faceDetection), false));
        faceDetectionEnabled = myPrefs.getBoolean(getResources().getString(R.string.faceDetection), false);

        Switch imageRatioSwitch = (Switch) getActivity().findViewById(R.id.switch_imageR);
        // Shows imageRatioIndex as set in onViewCreated; it is not read again here.
        imageRatioSwitch.setChecked(imageRatioIndex == 0);
    }

    /**
     * Tears down camera, resources and thread, then asks CameraActivity on the main thread to show
     * its initial fragment.
     */
    private void restartCameraActivity() {
        releaseCamera();
        releaseAllCameraResources();
        stopBackgroundThread();

        mainHandler = new Handler(getActivity().getApplicationContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((CameraActivity) getActivity()).showInitialFragment();
            }
        });
    }

    /**
     * Creates previewTexture in code and adds it to rootLayout, then brings layoutTexture, the
     * control frame and the ad to the front in that order, so the raw preview sits behind the
     * drawn view. The preview is aligned to the top left at its own size.
     */
    private void setupPreviewLayout() {
        Point displaySize = new Point();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(displaySize);
        rootLayout = (RelativeLayout) hostActivity.findViewById(R.id.relative);

        this.previewTexture = new AutoFitTextureView(getActivity());
        rootLayout.addView(previewTexture);

        layoutTexture.bringToFront();

        FrameLayout controlFrame = (FrameLayout) getActivity().findViewById(R.id.control);
        controlFrame.bringToFront();

        adView.bringToFront();

        RelativeLayout.LayoutParams previewLayoutParams = (RelativeLayout.LayoutParams) previewTexture.getLayoutParams();

        previewLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        previewLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        previewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        previewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        previewTexture.setLayoutParams(previewLayoutParams);
        previewTexture.requestLayout();
    }

    /**
     * Draws the effects and overlays on the current preview frame, shows it, and saves or records it if requested.
     */
    private void processPreviewFrame() {
        // Runs only with an open camera, a ready drawn view and a chosen preview size; otherwise
        // the frame is skipped.
        if (null != camera && layoutTexture.isAvailable() && null != previewSize) {

            // Copies the raw preview into a new bitmap at the view's size.
            Bitmap bitmap = Bitmap.createBitmap(previewTexture.getWidth(), previewTexture.getHeight(), Bitmap.Config.ARGB_8888);
            previewTexture.getBitmap(bitmap);
            // applySpriteEffect returns a new bitmap and leaves the grabbed frame untouched.
            if (animationEnabled) bitmap = applySpriteEffect(bitmap);
            Canvas canvas = new Canvas(bitmap);

            if (coupletMode == 0) {
                if (CameraActivity.uiRotation == 0 || CameraActivity.uiRotation == 180) {
                    if (CameraActivity.uiRotation == 0) {
                        // Upright, couplets sit one thirtieth of the width from each side on the
                        // vertical centre: a 162 px couplet in a 1080 px view is centred at x 117
                        // and 963. At 180 the two swap sides and turn -180.
                        float leftCoupletCenterX = leftCoupletBitmap.getWidth() / 2 + (previewTexture.getWidth()) / 30;
                        float leftCoupletCenterY = previewTexture.getHeight() / 2;
                        float rightCoupletCenterX = previewTexture.getWidth() - leftCoupletCenterX;

                        drawRotatedBitmap(canvas, leftCoupletBitmap, (int) leftCoupletCenterX, (int) leftCoupletCenterY, 0, false);
                        drawRotatedBitmap(canvas, rightCoupletBitmap, (int) (rightCoupletCenterX), (int) leftCoupletCenterY, 0, false);
                    } else {
                        float leftCoupletCenterX = leftCoupletBitmap.getWidth() / 2 + (previewTexture.getWidth()) / 30;
                        float leftCoupletCenterY = previewTexture.getHeight() / 2;
                        float rightCoupletCenterX = previewTexture.getWidth() - leftCoupletCenterX;

                        drawRotatedBitmap(canvas, leftCoupletBitmap, (int) (rightCoupletCenterX), (int) leftCoupletCenterY, -180, false);
                        drawRotatedBitmap(canvas, rightCoupletBitmap, (int) leftCoupletCenterX, (int) leftCoupletCenterY, -180, false);
                    }
                } else {

                    if (CameraActivity.uiRotation == 270) {
                        // Sideways, the hanging pieces sit on the horizontal centre, offset from
                        // top and bottom by one twentieth of the height plus half the couplet
                        // width, turned -270 or -90.
                        float leftCoupletCenterX = previewTexture.getWidth() / 2;
                        float leftCoupletCenterY = leftCoupletBitmap.getWidth() / 2 + (previewTexture.getHeight()) / 20;
                        float rightCoupletCenterY = previewTexture.getHeight() - leftCoupletCenterY;

                        drawRotatedBitmap(canvas, leftHangingBitmap, (int) leftCoupletCenterX, (int) leftCoupletCenterY, -270, false);
                        drawRotatedBitmap(canvas, rightHangingBitmap, (int) leftCoupletCenterX, (int) rightCoupletCenterY, -270, false);
                    } else {
                        float leftCoupletCenterX = previewTexture.getWidth() / 2;
                        float leftCoupletCenterY = leftCoupletBitmap.getWidth() / 2 + (previewTexture.getHeight()) / 20;
                        float rightCoupletCenterY = previewTexture.getHeight() - leftCoupletCenterY;

                        drawRotatedBitmap(canvas, leftHangingBitmap, (int) leftCoupletCenterX, (int) rightCoupletCenterY, -90, false);
                        drawRotatedBitmap(canvas, rightHangingBitmap, (int) leftCoupletCenterX, (int) leftCoupletCenterY, -90, false);
                    }
                }
            }

            if (selectedImage != 3) {
                // The accessories are loaded by the rebuild at the end of the frame once face
                // detection is on, so until then no face is dressed.
                if (faceDetectionEnabled && faceRects != null && hatDrawable != null) {
                    if (faceRects.length != 0) {
                        // Dress the largest face with a hat and clothes
                        faceRects = sortRectsByArea(faceRects, false);
                        RectF rectF = new RectF(faceRects[0].left, faceRects[0].top, faceRects[0].right, faceRects[0].bottom);
                        // Face rects are in camera coordinates and are turned into view
                        // coordinates before sizing.
                        RectF rotatedRect = transformFocusRect(rectF, true);
                        int faceWidth = 0, faceHeight = 0;
                        int clothWidth = 0;
                        int clothHeight = 0;
                        int hatWidth = 0;
                        int hatHeight = 0;
                        int hatX = 0;
                        int hatY = 0;
                        int clothX = 0;
                        int clothY = 0;

                        // Upright: hat and clothes are as wide as the face, heights follow each
                        // drawable's ratio, and their centres sit three quarters of a face height
                        // above and below the face centre. A 300 x 300 face centred at (540, 800)
                        // puts the hat at (540, 575) and the clothes at (540, 1025).
                        if (CameraActivity.uiRotation == 0) {
                            faceHeight = (int) rotatedRect.bottom - (int) rotatedRect.top;
                            faceWidth = (int) rotatedRect.right - (int) rotatedRect.left;
                            hatHeight = hatDrawable.getIntrinsicHeight() * faceWidth / hatDrawable.getIntrinsicWidth();
                            clothHeight = clothesDrawable.getIntrinsicHeight() * faceWidth / clothesDrawable.getIntrinsicWidth();
                            hatWidth = faceWidth;
                            clothWidth = faceWidth;
                            hatX = (int) rotatedRect.centerX();
                            hatY = (int) rotatedRect.centerY() - faceHeight * 3 / 4;
                            clothX = (int) rotatedRect.centerX();
                            clothY = (int) rotatedRect.centerY() + faceHeight * 3 / 4;
                        } else if (CameraActivity.uiRotation == 270) {
                            // Sideways, the face's vertical extent plays the role of its width.
                            // Sizes use faceHeight and offsets run along x by three quarters of
                            // faceWidth.
                            faceWidth = (int) rotatedRect.right - (int) rotatedRect.left;
                            faceHeight = (int) rotatedRect.bottom - (int) rotatedRect.top;
                            hatHeight = hatDrawable.getIntrinsicHeight() * faceHeight / hatDrawable.getIntrinsicWidth();
                            clothHeight = clothesDrawable.getIntrinsicHeight() * faceHeight / clothesDrawable.getIntrinsicWidth();
                            hatWidth = faceHeight;
                            clothWidth = faceHeight;
                            hatX = (int) rotatedRect.centerX() + faceWidth * 3 / 4;
                            hatY = (int) rotatedRect.centerY();
                            clothX = (int) rotatedRect.centerX() - faceWidth * 3 / 4;
                            clothY = (int) rotatedRect.centerY();
                        } else if (CameraActivity.uiRotation == 180) {
                            faceHeight = (int) rotatedRect.bottom - (int) rotatedRect.top;
                            faceWidth = (int) rotatedRect.right - (int) rotatedRect.left;
                            hatHeight = hatDrawable.getIntrinsicHeight() * faceWidth / hatDrawable.getIntrinsicWidth();
                            clothHeight = clothesDrawable.getIntrinsicHeight() * faceWidth / clothesDrawable.getIntrinsicWidth();
                            hatWidth = faceWidth;
                            clothWidth = faceWidth;
                            hatX = (int) rotatedRect.centerX();
                            // At 180 the hat goes below and the clothes above the face centre in
                            // view coordinates.
                            hatY = (int) rotatedRect.centerY() + faceHeight * 3 / 4;
                            clothX = (int) rotatedRect.centerX();
                            clothY = (int) rotatedRect.centerY() - faceHeight * 3 / 4;
                        } else if (CameraActivity.uiRotation == 90) {
                            faceWidth = (int) rotatedRect.right - (int) rotatedRect.left;
                            faceHeight = (int) rotatedRect.bottom - (int) rotatedRect.top;
                            hatHeight = hatDrawable.getIntrinsicHeight() * faceHeight / hatDrawable.getIntrinsicWidth();
                            clothHeight = clothesDrawable.getIntrinsicHeight() * faceHeight / clothesDrawable.getIntrinsicWidth();
                            hatWidth = faceHeight;
                            clothWidth = faceHeight;
                            hatX = (int) rotatedRect.centerX() - faceWidth * 3 / 4;
                            hatY = (int) rotatedRect.centerY();
                            clothX = (int) rotatedRect.centerX() + faceWidth * 3 / 4;
                            clothY = (int) rotatedRect.centerY();
                        }
                        // New accessory bitmaps are built every frame, and each build also resets
                        // overlayPaint and overlayRotation. selectedImage 2 gets the hat only.
                        if (selectedImage == 0 || selectedImage == 1) {
                            drawRotatedBitmap(canvas, createOverlayBitmap(hatDrawable, hatWidth, hatHeight, overlayAlpha, colorMatrix), hatX, hatY, 0, true);
                            drawRotatedBitmap(canvas, createOverlayBitmap(clothesDrawable, clothWidth, clothHeight, overlayAlpha, colorMatrix), clothX, clothY, 0, true);
                        } else if (selectedImage == 2) {
                            drawRotatedBitmap(canvas, createOverlayBitmap(hatDrawable, hatWidth, hatHeight, overlayAlpha, colorMatrix), hatX, hatY, 0, true);
                        }

                    } else {
                        // Detection on but no face in view: the plain overlay is drawn, turned by
                        // minus the orientation from CameraActivity.orientationListener, with a
                        // caption one sixth of the overlay width tall.
                        drawRotatedBitmap(canvas, overlayBitmap, overlayPosition.x, overlayPosition.y, -CameraActivity.orientationListener.getOrientation(), false);
                        captionTick++;
                        // Every 20th frame picks a new caption colour.
                        if (captionTick % 20 == 0) colorIndex = new Random().nextInt(colorPalette.length);
                        int newColor = colorPalette[colorIndex];
                        drawCaption(canvas, overlayPosition.x, overlayPosition.y, captionText, newColor, overlayWidth / 6, 0);
                    }
                } else {
                    // Without face detection, loaded accessories or detected faces, the same plain
                    // overlay and caption are drawn.
                    drawRotatedBitmap(canvas, overlayBitmap, overlayPosition.x, overlayPosition.y, -CameraActivity.orientationListener.getOrientation(), false);
                    captionTick++;
                    if (captionTick % 20 == 0) colorIndex = new Random().nextInt(colorPalette.length);
                    int newColor = colorPalette[colorIndex];
                    drawCaption(canvas, overlayPosition.x, overlayPosition.y, captionText, newColor, overlayWidth / 6, 0);
                }
            }

            if (pendingPhotoSave) {
                String folder, fName;
                Bitmap resizedFinal;
                // A pending photo is turned by rotationMatrix and scaled so its width equals the
                // capture size's width (landscape) or height (portrait), keeping its ratio.
                // Example: a turned 1080 x 1920 frame with capture size 1920 x 1080 in portrait
                // becomes 1080 x 1920.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
                float targetWidth;
                float targetHeight;
                if (isLandscape()) {
                    targetWidth = captureSize.width;
                    targetHeight = rotatedBitmap.getHeight() * targetWidth / rotatedBitmap.getWidth();
                } else {
                    targetWidth = captureSize.height;
                    targetHeight = rotatedBitmap.getHeight() * targetWidth / rotatedBitmap.getWidth();
                }
                resizedFinal = Bitmap.createScaledBitmap(rotatedBitmap, (int) targetWidth, (int) targetHeight, true);

                folder = getResources().getString(R.string.saveDir);
                fName = getResources().getString(R.string.saveFiName);
                saveBitmapWhenPermitted(getActivity(), folder, fName, resizedFinal, REQUEST_STORAGE_PERMISSION);
                pendingPhotoSave = false;
            }

            // Kept for savePhotoAsync before focus frames are drawn.
            lastFrameBitmap = Bitmap.createScaledBitmap(bitmap, previewTexture.getWidth(),
                    previewTexture.getHeight(), true);

            // The tap frame is shown for one second
            if (System.currentTimeMillis() - lastTapTime >= 1000) {
                tapRect = new Rect(0, 0, 0, 0);
            }

            // The screen copy is drawn at preview size onto layoutTexture and posted.
            Canvas screenCanvas = layoutTexture.lockCanvas();
            Bitmap screenBitmap = Bitmap.createScaledBitmap(bitmap,
                    previewTexture.getWidth(),
                    previewTexture.getHeight(), true);
            drawFocusRects(screenBitmap);
            screenCanvas.drawBitmap(screenBitmap, 0.0F, 0.0F, null);
            layoutTexture.unlockCanvasAndPost(screenCanvas);
            frameLock.release();

            // Frames go to the recorder only while a surface recording runs on API 21 and up and
            // recorderSurface is set.
            if (!pendingPhotoSave && recordingActive && useSurfaceRecording && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && recorderSurface != null) {

                try {
                    // The frame is turned or mirrored by recordingMatrix, then stretched to
                    // videoSize without keeping its ratio.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), recordingMatrix, true);
                    Canvas mediaCanvas = recorderSurface.lockCanvas(null);
                    Bitmap resizedMediaBitmap = Bitmap.createScaledBitmap(bitmap,
                            videoSize.width,
                            videoSize.height,
                            true);
                    mediaCanvas.drawBitmap(resizedMediaBitmap, 0.0F, 0.0F, null);
                    recorderSurface.unlockCanvasAndPost(mediaCanvas);
                } catch (final IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            // lastOverlayWidth starts at 1, so the first frame always rebuilds the overlay
            // bitmaps. After that, a new overlay size, image, UI rotation or face detection
            // setting triggers the rebuild, which loads the accessories for a face.
            // resetImage keeps the overlay where it is.
            if (lastOverlayWidth != overlayWidth || lastSelectedImage != selectedImage || lastOrientation != CameraActivity.uiRotation || lastFaceDetection != faceDetectionEnabled) {
                overlayPosition = resetOverlay(false, true, overlayPosition);
                lastOverlayWidth = overlayWidth;
                lastSelectedImage = selectedImage;
                lastOrientation = CameraActivity.uiRotation;
                lastFaceDetection = faceDetectionEnabled;
            }
        }
    }

    private boolean isLandscape() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Adds immersive sticky, hidden navigation and fullscreen flags to the current ones on API 19
     * and up.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Removes the preview callback before stopping, so no frame is processed for a released
     * camera. camera is set to null only when every call succeeded.
     */
    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the texture buffer and the camera parameters, then installs the callback that drives
     * every frame and starts the preview. Parameter failures are printed and the preview starts
     * with whatever was accepted.
     */
    private void startPhotoPreview() {
        SurfaceTexture texture = previewTexture.getSurfaceTexture();
        assert texture != null;
        texture.setDefaultBufferSize(previewSize.width, previewSize.height);
        try {
            cameraParams = camera.getParameters();
            cameraParams.setPreviewSize(previewSize.width, previewSize.height);
            disableFlash(cameraParams);
            if (exposureAdjusted) {
                cameraParams.setExposureCompensation(exposureCompensation);
            }
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            camera.setParameters(cameraParams);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {

                try {
                    processPreviewFrame();
                    updateFocus(CameraFragment.this.camera, cameraParams, focusRect, faceRects, 3);
                    // A size change reported by the texture listener restarts the preview here, so
                    // the new buffer and preview sizes apply.
                    if (restartPreviewPending) {
                        restartPreviewPending = false;
                        CameraFragment.this.camera.stopPreview();
                        startPhotoPreview();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        };

        camera.setPreviewCallback(previewCallback);
        try {
            camera.setPreviewTexture(texture);
            camera.startPreview();
            // An initial focus run with no callback; face detection starts again with each preview
            // when enabled.
            camera.autoFocus(null);
            if (faceDetectionEnabled) startFaceDetection(cameraParams);
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Turns lastFrameBitmap upright, scales its short side to the smaller of the largest picture
     * height and twice the capture height, and writes it on a new thread at display priority.
     * Example: a portrait 1080 x 1920 frame, a 3000 px largest picture height and a capture height
     * of 1080 give 2160 x 3840. isProcessingPhoto stays true until the thread ends; without a
     * frame nothing happens and pendingPhotoSave stays set.
     */
    private void savePhotoAsync() {
        if (lastFrameBitmap != null) {
            isProcessingPhoto = true;
            Bitmap frame = lastFrameBitmap;
            Bitmap bitmap = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), rotationMatrix, true);
            float targetWidth;
            float targetHeight;
            if (bitmap.getHeight() > bitmap.getWidth()) {
                targetWidth = Math.min(largestPictureSize.height, captureSize.height * 2);
                targetHeight = bitmap.getHeight() * targetWidth / bitmap.getWidth();
            } else {
                targetHeight = Math.min(largestPictureSize.height, captureSize.height * 2);
                targetWidth = bitmap.getWidth() * targetHeight / bitmap.getHeight();
            }
            pendingBitmap = Bitmap.createScaledBitmap(bitmap, (int) targetWidth, (int) targetHeight, true);
            Thread t = new Thread() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                    String folder = getResources().getString(R.string.saveDir);
                    String fName = getResources().getString(R.string.saveFiName);
                    saveBitmapWhenPermitted(getActivity(), folder, fName, pendingBitmap, REQUEST_STORAGE_PERMISSION);
                    // Recycled once written; the field then holds a recycled bitmap until the next
                    // photo.
                    pendingBitmap.recycle();
                    isProcessingPhoto = false;
                }
            };
            t.start();
            pendingPhotoSave = false;
        }
    }

    /**
     * Same steps as startPhotoPreview, plus choosing videoSize and candidateSizes before the
     * parameters are set.
     */
    private void startVideoPreview() {
        SurfaceTexture texture = previewTexture.getSurfaceTexture();
        assert texture != null;

        // We configure the size of default buffer to be the size of camera preview we want.
        texture.setDefaultBufferSize(previewSize.width, previewSize.height);

        try {
            cameraParams = camera.getParameters();
            // Chooses videoSize from the supported video sizes matching the preview ratio. This
            // also refills candidateSizes, which startRecording reads. Without a separate video
            // size list the preview sizes serve.
            videoSize = selectCandidateSizes(cameraParams.getSupportedVideoSizes() != null ? cameraParams.getSupportedVideoSizes() : cameraParams.getSupportedPreviewSizes(), previewSize);
            cameraParams.setPreviewSize(previewSize.width, previewSize.height);
            disableFlash(cameraParams);
            if (exposureAdjusted) cameraParams.setExposureCompensation(exposureCompensation);
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            camera.setParameters(cameraParams);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                try {
                    processPreviewFrame();
                    updateFocus(CameraFragment.this.camera, cameraParams, focusRect, faceRects, 3);
                    if (restartPreviewPending) {
                        restartPreviewPending = false;
                        CameraFragment.this.camera.stopPreview();
                        startVideoPreview();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        };
        camera.setPreviewCallback(previewCallback);

        try {
            camera.setPreviewTexture(texture);
            camera.startPreview();
            camera.autoFocus(null);
            if (faceDetectionEnabled) startFaceDetection(cameraParams);
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Holds cameraOpenLock while releasing the camera, encoders and muxer, so an open waiting on
     * the lock does not start its preview meanwhile. The record button label is reset when that
     * button exists.
     */
    private void releaseAllCameraResources() {
        try {
            cameraOpenLock.acquire();
            if (null != camera) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }
            if (audioEncoder != null) {
                audioEncoder.release();
                audioEncoder = null;
            }
            if (mediaMuxer != null) {
                mediaMuxer.release();
                mediaMuxer = null;
            }
            if (recordButton != null) {
                recordButton.setText(R.string.video);
            }
        } catch (final InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            cameraOpenLock.release();
        }
    }

    /**
     * Reopens in video mode: clears the recording flag, releases the camera, restarts the
     * background thread and opens again, with restartingVideo set only during the open.
     */
    private void reopenVideoCamera() {
        try {
            releaseCamera();
            stopBackgroundThread();
            startBackgroundThread();
            recordingActive = false;
            restartingVideo = true;
            openVideoCamera(layoutTexture.getWidth(), layoutTexture.getHeight());
            restartingVideo = false;
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * onDown closes open menus, or opens the side menu on a touch near the left edge, and notes
     * whether the touch lies within half an overlay width of the overlay centre. onScroll then
     * drags the overlay by the finger's movement, and onSingleTapConfirmed sets a focus square.
     * Example: with a 432 px overlay, touches up to 216 px from its centre start a drag.
     */
    void setupGestureDetector() {

        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            double distanceSquared;
            double distance;
            boolean inDragRange;
            float touchX, touchY;
            float lastX, lastY;

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return super.onDoubleTap(event);
            }

            @Override
            public boolean onDown(MotionEvent event) {
                // Close open menus, or open the side menu from the left edge
                if (isMenuVisible() || isOptionsVisible()) {
                    if (isMenuVisible()) {
                        toggleMenu();
                    }
                    if (isOptionsVisible()) {
                        toggleOptionsMenu();
                    }
                } else if (event.getX() <= sideMenuTriggerWidth) {
                    toggleMenu();
                    if (isOptionsVisible()) {
                        toggleOptionsMenu();
                    }
                }
                // Touch points are shifted by layoutOffset into preview coordinates before the
                // distance to the overlay centre is measured.
                distanceSquared = Math.pow((event.getX() - layoutOffset.x - overlayPosition.x), 2) + Math.pow((event.getY() - layoutOffset.y - overlayPosition.y), 2);
                distance = Math.sqrt(distanceSquared);
                inDragRange = (distance <= (overlayWidth / 2));
                if (distance <= (overlayWidth / 2)) {
                    touchX = event.getX();
                    touchY = event.getY();
                    lastX = touchX;
                    lastY = touchY;
                }
                return true;

            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                // Drag the overlay when the touch started on it
                if (event2.getAction() == MotionEvent.ACTION_MOVE && inDragRange) {
                    touchX = event2.getX();
                    touchY = event2.getY();

                    // Moves by the change since the last event, so the overlay keeps its offset
                    // from the finger.
                    overlayPosition.x += (int) (touchX - lastX);
                    overlayPosition.y += (int) (touchY - lastY);
                    lastX = touchX;
                    lastY = touchY;
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Focus on a square around the tapped point
                float clickAreaX = Math.min(previewTexture.getWidth(), previewTexture.getHeight()) / 6;
                float clickAreaY = Math.min(previewTexture.getWidth(), previewTexture.getHeight()) / 6;
                // The square is a sixth of the shorter preview side, centred on the tap in preview
                // coordinates: 180 px on a 1080 px wide preview, so a touch at (540, 960) with
                // offset (0, 120) gives (450, 750, 630, 930).
                float tapX = event.getX() - layoutOffset.x;
                float tapY = event.getY() - layoutOffset.y;
                float tLeft = tapX - (clickAreaX / 2f);
                float tTop = tapY - (clickAreaY / 2f);
                float tRight = tapX + (clickAreaX / 2f);
                float tBottom = tapY + (clickAreaY / 2f);
                // Each edge is clamped into the preview, so a tap near a border gives a smaller
                // area.
                if (tLeft < 0) {
                    tLeft = 0f;
                } else if (tLeft >= previewTexture.getWidth()) {
                    tLeft = previewTexture.getWidth() - 1;
                }
                if (tTop < 0) {
                    tTop = 0;
                } else if (tTop >= previewTexture.getHeight()) {
                    tTop = previewTexture.getHeight() - 1;
                }
                if (tRight < 0) {
                    tRight = 0;
                } else if (tRight >= previewTexture.getWidth()) {
                    tRight = previewTexture.getWidth() - 1;
                }
                if (tBottom < 0) {
                    tBottom = 0;
                } else if (tBottom >= previewTexture.getHeight()) {
                    tBottom = previewTexture.getHeight() - 1;
                }
                // tapRect keeps view coordinates for drawing; focusRect gets camera coordinates
                // for updateFocus.
                new RectF(tLeft, tTop, tRight, tBottom).round(tapRect);
                RectF rotatedRect = transformFocusRect(new RectF(tLeft, tTop, tRight, tBottom), false);
                rotatedRect.round(focusRect);
                // An empty lastFocusRect makes updateFocus send the new area on the next frame.
                lastFocusRect = new Rect(0, 0, 0, 0);
                lastTapTime = System.currentTimeMillis();
                return super.onSingleTapConfirmed(event);
            }
        });
    }

    /**
     * Back cameras use the sensor orientation minus the display rotation, front cameras the
     * negated sum to undo the mirror, and screenOrientation then adds quarter turns. Example: a
     * back sensor at 90 with ROTATION_0 gives 90, and screenOrientation 1 makes it 180; a front
     * sensor at 270 with ROTATION_0 gives 90.
     */
    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        int setupRotation = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            setupRotation = (360 - (degrees + info.orientation) % 360) % 360;
        } else {  // back-facing
            setupRotation = (info.orientation - degrees + 360) % 360;
        }
        setupRotation = (setupRotation + 90 * screenOrientation) % 360;
        try {
            camera.setDisplayOrientation(setupRotation);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers an existing .mp4 in the external video collection with the current time; a missing
     * file is skipped.
     */
    void scanVideoFile(String videoFilePath, Context context) {
        File file = new File(videoFilePath);
        if (file.exists()) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
            contentValues.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.Video.VideoColumns.DATA, videoFilePath);
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
    }

    /**
     * Builds rotationMatrix from uiRotation (270 turns by -90) and mirrors the plain front image,
     * then marks a photo pending and starts the save from the last frame.
     */
    void takePicture() {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        int mSensorOrientation = camInfo.orientation;
        rotationMatrix = new Matrix();
        if (CameraActivity.uiRotation == 90) {
            rotationMatrix.postRotate(90);
        } else if (CameraActivity.uiRotation == 180) {
            rotationMatrix.postRotate(180);
        } else if (CameraActivity.uiRotation == 270) {
            rotationMatrix.postRotate(-90);
        }
        if (isFrontCamera && !animationEnabled && coupletMode == 1 && selectedImage == 3) {
            rotationMatrix.postScale(-1, 1);
        }
        pendingPhotoSave = true;
        savePhotoAsync();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the fragment layout; the views are looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // Frees the ad view with the fragment.
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * A running recording is stopped, registered, announced in a toast and released before the
     * camera goes. isVideoMode is cleared and everything released, so onResume reopens from a
     * closed camera in the mode given by startInCameraMode.
     */
    @Override
    public void onPause() {
        if (recordingActive) {
            recordingActive = false;
            restartingVideo = false;
            isVideoMode = false;
            mediaRecorder.stop();
            scanVideoFile(lastSavedFile.toString(), getActivity());
            if (getActivity() != null) showToast("Video saved: " + lastSavedFile);
            mediaRecorder.reset();
            mediaRecorder.release();
        }
        isVideoMode = false;
        releaseCamera();
        releaseAllCameraResources();
        stopBackgroundThread();

        super.onPause();
    }

    /**
     * Releases anything left open and restarts the background thread, then opens the camera in the
     * stored start mode or waits for the preview surface.
     */
    @Override
    public void onResume() {
        super.onResume();
        shutterButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_photo_camera_white_48dp));
        releaseCamera();
        releaseAllCameraResources();
        stopBackgroundThread();
        startBackgroundThread();
        frameLock.release();
        // When the surface is already available the listener is not called again, so open the camera here
        if (layoutTexture.isAvailable()) {
            if (startInCameraMode) {
                openPhotoCamera(layoutTexture.getWidth(), layoutTexture.getHeight());
            } else {
                isVideoMode = true;
                shutterButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_videocam_white_48dp));
                openVideoCamera(layoutTexture.getWidth(), layoutTexture.getHeight());
            }

        } else {
            previewTexture.setSurfaceTextureListener(textureListener);
        }
    }

    /**
     * Finds the views, loads an ad, builds the preview layout, the menus and the gesture detector,
     * and sets the shutter, dashboard, album and volume key handlers. The stored start mode and
     * image ratio are read last, before onResume opens the camera.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) view.findViewById(R.id.relative);
        layoutTexture = (AutoFitTextureView) view.findViewById(R.id.texture);
        shutterButton = (ImageView) view.findViewById(R.id.takeAction);
        dashboardButton = (ImageView) view.findViewById(R.id.dashboard);
        controlLayout = (FrameLayout) view.findViewById(R.id.control);
        albumButton = (ImageView) view.findViewById(R.id.album);
        albumButton.setVisibility(View.INVISIBLE);
        hostActivity = getActivity();
        // The ads library is initialised with the app id from resources before the banner requests
        // an ad.
        MobileAds.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.banner_app_id));
        adView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        setupPreviewLayout();
        setupControlMenus();
        setupGestureDetector();

        // Touches: tap to focus, drag the overlay
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Loading the three sounds now avoids a delay on their first play.
        shutterSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
        shutterSound.load(MediaActionSound.START_VIDEO_RECORDING);
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);

        // Photo mode takes a picture unless a save is still running. Video mode toggles recording,
        // with the icon and isRecording switched before the recorder starts or stops.
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isVideoMode) {
                    clearFocusRects();
                    if (isProcessingPhoto) {
                        showToast(getResources().getString(R.string.waitProcess));
                        return;
                    } else {
                        // The button is disabled only while takePicture runs; the write itself
                        // happens on another thread, guarded by isProcessingPhoto.
                        shutterButton.setEnabled(false);
                        if (shutterSoundEnabled) {
                            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                        }
                        takePicture();
                        shutterButton.setEnabled(true);
                    }
                } else {
                    if (isRecording == true) {
                        // Stop recording
                        clearFocusRects();
                        shutterButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_videocam_white_48dp));

                        isRecording = false;

                        stopRecording();
                        if (shutterSoundEnabled) {
                            shutterSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                        }
                        return;

                    } else {

                        // Start recording
                        if (shutterSoundEnabled) {
                            shutterSound.play(MediaActionSound.START_VIDEO_RECORDING);
                        }

                        final Drawable shutterSrc = ContextCompat.getDrawable(getActivity(), R.drawable.ic_stop_white_48dp);
                        shutterSrc.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

                        shutterButton.setBackground(shutterSrc);
                        isRecording = true;
                        startRecording();
                    }
                }
            }

        });

        // Any recording is stopped first; then the side menu toggles when options are hidden, and
        // an open options panel is closed.
        dashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording == true) {
                    shutterButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_videocam_white_48dp));
                    isRecording = false;
                    stopRecording();
                }
                if (isOptionsVisible()) {
                } else {
                    toggleMenu();
                }

                if (isOptionsVisible()) {
                    toggleOptionsMenu();
                }

            }
        });

        // Opens the last file through the view intent; any exception from startActivity is
        // ignored.
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastSavedFile != null && lastSavedFile.exists()) {
                    Intent albumIntent = new Intent();
                    setOpenFileIntent(albumIntent, lastSavedFile);
                    try {
                        startActivity(albumIntent);
                    } catch (Exception e) {
                    }
                } else {
                    showToast("No File Now!");
                }

            }
        });

        shutterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    controlLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background7));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    controlLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background3));
                }
                return false;
            }
        });

        dashboardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    controlLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background7));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    controlLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background3));
                }
                return false;
            }
        });

        albumButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    controlLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background7));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    controlLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.control_background3));
                }
                return false;
            }
        });

        String[] captionStringArray = {
                getResources().getString(R.string.showText0),
                getResources().getString(R.string.showText1),
                getResources().getString(R.string.showText2),
                getResources().getString(R.string.showText3),
                getResources().getString(R.string.showText4),
                getResources().getString(R.string.showText5),
                getResources().getString(R.string.showText6),
                getResources().getString(R.string.showText7),
                getResources().getString(R.string.showText8),
                getResources().getString(R.string.showText9),
                getResources().getString(R.string.showText10),
                getResources().getString(R.string.showText11),
                getResources().getString(R.string.showText12),
                getResources().getString(R.string.showText13),
                getResources().getString(R.string.showText14),
                getResources().getString(R.string.showText15),
                getResources().getString(R.string.showText16),
                getResources().getString(R.string.showText17),
                getResources().getString(R.string.showText18),
                getResources().getString(R.string.showText19),
                getResources().getString(R.string.showText20),
                getResources().getString(R.string.showText21),
                getResources().getString(R.string.showText22),
                getResources().getString(R.string.showText23),
                getResources().getString(R.string.showText24)
        };

        captionList = Arrays.asList(captionStringArray);
        // Random starting caption among the 25.
        captionIndex = new Random().nextInt(captionList.size());
        captionText = captionList.get(captionIndex);
        startVariant = new Random().nextInt(4);
        randomStyleIndex = new Random().nextInt(4);

        // Volume keys act as shutter
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    boolean handled = false;
                    // Both volume keys take a photo, in either mode, unless a save is running.
                    if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                        if (isProcessingPhoto) {
                            showToast(getResources().getString(R.string.waitProcess));
                        } else {
                            shutterButton.setEnabled(false);
                            if (shutterSoundEnabled) {
                                shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                            }
                            takePicture();
                            shutterButton.setEnabled(true);
                            handled = true;
                        }
                    }
                    return handled;
                }
            });
        }

        // Default image ratio: 16:9 on screens of about that shape, else 4:3
        float ratio = (float) Math.max(CameraActivity.displaySize.x, CameraActivity.displaySize.y)
                / Math.min(CameraActivity.displaySize.x, CameraActivity.displaySize.y);

        if (ratio >= 1.75 && ratio <= 1.85) {
            defaultRatioIndex = 0;
        } else {
            defaultRatioIndex = 1;
        }

        SharedPreferences myPrefs = getActivity().getSharedPreferences(getResources().getString(R.string.myPrefs), Context.MODE_PRIVATE);
        // Defaults: photo mode, and the ratio from the display shape.
        startInCameraMode = myPrefs.getBoolean(getResources().getString(R.string.initialCam), true);
        imageRatioIndex = myPrefs.getInt(getResources().getString(R.string.imageRatio), defaultRatioIndex);
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class SizeAreaComparator implements Comparator {
        public int compareByArea(Camera.Size lhs, Camera.Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.width * lhs.height -
                    (long) rhs.width * rhs.height);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Raw Comparator: arguments are cast, so anything but a Camera.Size throws
            // ClassCastException.
            return compareByArea((Camera.Size) o1, (Camera.Size) o2);
        }
    }

    /**
     * Rationale for storage: OK requests the permission for the parent fragment with its request
     * code, Cancel finishes the activity. The audio and camera dialogs below differ only in
     * message, permission and code.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class StoragePermissionDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.request_permission_extM)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentCompat.requestPermissions(parent,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_STORAGE_PERMISSION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Activity activity = parent.getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            })
                    .create();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class AudioPermissionDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.request_permission_audio)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentCompat.requestPermissions(parent,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    REQUEST_AUDIO_PERMISSION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Activity activity = parent.getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            })
                    .create();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class CameraPermissionDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.request_permission)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentCompat.requestPermissions(parent,
                                    new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Activity activity = parent.getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            })
                    .create();
        }
    }
}
