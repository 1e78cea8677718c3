/*
 * Drives CameraActivity as a user would, through Robolectric. Each test stores preferences and
 * lets the Device rule grant permissions and start the activity. It then shows a sky-over-field
 * scene on the preview, delivers camera frames, and clicks views, taps the preview, or sends key,
 * sensor and face events. Finally it checks pixels, camera parameters, recorder state, saved
 * files, media-store inserts, toasts and started intents. Helpers read CameraFragment's private
 * fields and statics by reflection, so they depend on the names lastSavedFile, mediaRecorder and
 * camera. Tests that read a saved photo call waitForSave first, because the save keeps
 * isProcessingPhoto set while it runs.
 */
package com.camera.samuel.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.camera.samuel.wealth.shadows.MediaRecorderStandIn;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Each job of the app, used from CameraActivity as a person would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
public class CameraActivityTest {
    /**
     * Matches any path ending in Pictures/WealthCamera/Wealth_ followed by two six-digit groups
     * joined by an underscore and a dot. Callers append "jpg" or "mp4", so a name such as
     * Wealth_111111_222222.jpg matches SAVED + "jpg".
     */
    private static final String SAVED = ".*/Pictures/WealthCamera/Wealth_\\d{6}_\\d{6}\\.";
    /**
     * JUnit runs the rule's before() ahead of each test and after() behind it. Each test therefore
     * gets fresh cameras, a fresh media store and cleared statics, and the activity controller
     * that tests pause and resume lives here.
     */
    @Rule
    public final Device device = new Device();

    /** A tap of the user's finger on the preview, confirmed as a single tap. */
    private void touch(int action, float x, float y) {
        // Down time and event time are the same instant, so a DOWN followed at once by an UP looks
        // like a quick press. The event enters at the fragment's root view, in that view's
        // coordinates.
        long now = SystemClock.uptimeMillis();
        device.fragment().getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * After the press and release, the main looper's clock moves 500 ms ahead. Work the view
     * posted with a delay of up to half a second runs before the caller checks anything.
     */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Reads CameraFragment's static lastSavedFile. before() sets it to null, so it stays null
     * until a save in this test sets it.
     */
    private static File savedFile() {
        return ReflectionHelpers.getStaticField(CameraFragment.class, "lastSavedFile");
    }

    /**
     * Polls at most 200 times, 50 ms apart, which is about ten seconds, while the save is running.
     * It then drains the main looper so the work the save posted has run. If the save is still
     * busy after ten seconds, the method returns anyway and the caller's checks see the unfinished
     * state.
     */
    private void waitForSave(CameraFragment fragment) throws InterruptedException {
        for (int i = 0; i < 200 && fragment.isProcessingPhoto; i++) {
            Thread.sleep(50);
        }
        Device.idle();
    }

    /**
     * Walks the recorded inserts from newest to oldest, so when the same URI took several inserts
     * the latest values win. Returns null when no insert went to uri.
     */
    private static ContentValues lastInsert(Uri uri) {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        for (int i = inserts.size() - 1; i >= 0; i--) {
            if (inserts.get(i).getUri().equals(uri)) {
                return inserts.get(i).getContentValues();
            }
        }
        return null;
    }

    private static String latestToast() {
        // Toasts are shown by posted work, so the looper is drained before the latest toast's text
        // is read.
        Device.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static Bitmap drawable(View view) {
        // Casts the background to BitmapDrawable, so it only works for views whose background is a
        // plain bitmap, such as the icon buttons checked here.
        return ((android.graphics.drawable.BitmapDrawable) view.getBackground()).getBitmap();
    }

    private static Bitmap drawable(int id) {
        // Decodes the resource at its packaged density, so it can be compared with sameAs against
        // a view background built from the same resource.
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id);
    }

    private static Bitmap decode(File file) throws java.io.IOException {
        // Decodes the saved JPEG from disk. BitmapFactory returns null if the file does not hold a
        // decodable image, and the test's later size checks would then throw.
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(file))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private MediaRecorder recorder() {
        // Reads the recorder from the current fragment each time, so after a fragment restart it
        // refers to the new fragment's recorder.
        return ReflectionHelpers.getField(device.fragment(), "mediaRecorder");
    }

    @Test
    public void startShowsTheCameraFullScreenWithMenusHiddenAndTheBannerRequested() {
        CameraActivity activity = device.grantAll().start();
        CameraFragment fragment = device.fragment();

        // Masks the window flags so only the fullscreen bit is tested, whatever other flags are
        // set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Reads OrientationEventListener's private enabled flag, which shows the activity turned
        // the listener on.
        assertTrue(ReflectionHelpers.<Boolean>getField(CameraActivity.orientationListener, "mEnabled"));
        assertNotNull(fragment);
        assertEquals(View.GONE, fragment.menuLayout.getVisibility());
        assertEquals(View.GONE, fragment.optionsLayout.getVisibility());
        // isLoading is true once the banner's ad request has gone out.
        assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
    }

    @Test
    public void cameraOpensTheBackCameraInPhotoModeWithSizesForTheDisplay() {
        device.grantAll().start();
        ShadowCamera camera = shadowOf(device.camera());
        Camera.Parameters parameters = device.camera().getParameters();

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera.isPreviewing());
        assertFalse(CameraFragment.isVideoMode);
        // The PHONE qualifiers give a 720 x 1280 px portrait view (360 x 640 dp at xhdpi's factor
        // of 2). The preview is 1280 x 720, the sensor's landscape form of that shape.
        assertEquals(1280, parameters.getPreviewSize().width);
        assertEquals(720, parameters.getPreviewSize().height);
        assertEquals(1280, device.fragment().captureSize.width);
        // The back camera is added with its sensor at 90 degrees and the screen is upright, so the
        // display orientation is 90.
        assertEquals(90, camera.getDisplayOrientation());
    }

    @Test
    public void cameraOpensInTheStoredVideoModeWithTheStoredExposure() {
        // A stored initialCamera of false opens in video mode, and the stored exposure of 3 lies
        // inside the camera's range, so it is applied unchanged.
        Device.prefs().edit().putBoolean("initialCamera", false).putInt("aeCompensation", 3).commit();
        device.grantAll().start();

        assertTrue(CameraFragment.isVideoMode);
        assertTrue(drawable(device.activity.findViewById(R.id.takeAction)).sameAs(drawable(R.drawable.ic_videocam_white_48dp)));
        assertEquals(3, device.camera().getParameters().getExposureCompensation());
        // In video mode the first candidate size is 1920 wide. The camera lists 3840x2160 first
        // among its video sizes, yet that is not the first candidate.
        assertEquals(1920, device.fragment().candidateSizes.get(0).width);
    }

    @Test
    public void aCameraWithoutItsOwnVideoSizesPreviewsAndRecordsAtItsPreviewSizes() {
        // Edits the parameters before the activity opens the camera. They are kept per camera id,
        // so the removal holds for the app's own open.
        Camera camera = Camera.open(0);
        camera.getParameters().remove("video-size-values");
        camera.release();
        Device.prefs().edit().putBoolean("initialCamera", false).commit();
        device.startWithScene();
        assertTrue(shadowOf(device.camera()).isPreviewing());

        device.click(R.id.takeAction);
        // With no video sizes listed, the recorder takes 1920x1080, the largest of the preview
        // sizes Device gives this camera.
        assertEquals(1920, shadowOf(recorder()).getVideoWidth());
        assertEquals(1080, shadowOf(recorder()).getVideoHeight());
    }

    @Test
    public void storedExposureOutsideTheCameraRangeIsResetAndStored() {
        // 9 is above the camera's exposure maximum, which the exposure-button test shows to be 6.
        // The fragment puts 0 in its place and also writes 0 back to the preferences.
        Device.prefs().edit().putInt("aeCompensation", 9).commit();
        device.grantAll().start();

        assertEquals(0, Device.prefs().getInt("aeCompensation", -1));
        assertEquals(0, device.camera().getParameters().getExposureCompensation());
    }

    @Test
    public void decoratedPreviewShowsThePictureWithCoupletsImageAndCaption() {
        CameraFragment fragment = device.startWithScene();
        Bitmap screen = device.screen();

        // (360, 100) is the top middle of the 720 x 1280 view, where nothing covers the scene, so
        // the sky colour shows.
        assertEquals(Color.rgb(100, 170, 230), screen.getPixel(360, 100));
        // Half the couplet bitmap's width plus a margin of 720 / 30 = 24 px gives the x of the
        // left couplet's centre line. The y is the view's centre, 640, plus half the couplet's
        // height, less 4 to stay inside it.
        int coupletX = fragment.leftCoupletBitmap.getWidth() / 2 + 720 / 30;
        assertEquals(Color.rgb(200, 16, 32), screen.getPixel(coupletX, 640 + fragment.leftCoupletHeight / 2 - 4));
        // Red (230, 30, 30) is the default overlay image's colour at its anchor point.
        assertEquals(Color.rgb(230, 30, 30), screen.getPixel(fragment.overlayPosition.x, fragment.overlayPosition.y));
        // The caption drawn is one of the fragment's list entries.
        assertTrue(fragment.captionList.contains(fragment.captionText));
    }

    private Bitmap shownFrame() {
        // Reads the decorated frame as drawn onto the TextureView, without the buttons and menus
        // that screen() also paints.
        return ((android.view.TextureView) device.activity.findViewById(R.id.texture)).getBitmap();
    }

    @Test
    public void captionTypedInThePanelIsDrawnAndItsColourChanges() {
        CameraFragment fragment = device.startWithScene();
        Camera before = device.camera();
        // Opens the options panel. Touching the edit box and then pressing the button applies the
        // new caption, which reopens the camera, as the assertNotSame check shows.
        device.click(R.id.viewSetM);
        EditText editText = (EditText) device.activity.findViewById(R.id.editText);
        editText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        editText.setText("");
        device.click(R.id.button);
        assertNotSame(before, device.camera());
        // The reopened camera feeds a fresh preview, so the scene is painted again before a frame
        // is taken.
        device.showScene();
        device.deliverFrames(1);
        Bitmap withoutCaption = shownFrame();

        device.click(R.id.viewSetM);
        editText.setText("Gong Xi");
        device.click(R.id.button);
        device.deliverFrames(20);

        assertEquals("Gong Xi", fragment.captionText);
        // The caption changes the drawn frame, so it can no longer equal the frame taken with an
        // empty caption.
        assertFalse(shownFrame().sameAs(withoutCaption));
        // Each 20 frames draw a new colour at random, which may be the same one again.
        int colour = fragment.colorIndex;
        // Up to ten more rounds of 20 frames, so the check only fails if eleven random colour
        // draws in a row give the same colour.
        for (int round = 0; round < 10 && fragment.colorIndex == colour; round++) {
            device.deliverFrames(20);
        }
        assertTrue(fragment.colorIndex != colour);
    }

    @Test
    public void coupletsOffAndTheYuanbaoImageChangeThePreview() {
        // couplets 1 turns the couplets off and selectedImage 2 picks the gold image, so both
        // changes show in one frame.
        Device.prefs().edit().putInt("couplets", 1).putInt("selectedImage", 2).commit();
        CameraFragment fragment = device.startWithScene();
        device.deliverFrames(1);
        Bitmap screen = device.screen();

        int coupletX = fragment.leftCoupletBitmap.getWidth() / 2 + 720 / 30;
        // With the couplets off, the point where the left couplet would hang shows the sky.
        assertEquals(Color.rgb(100, 170, 230), screen.getPixel(coupletX, 640 + fragment.leftCoupletHeight / 2 - 4));
        // Gold (255, 215, 0) at the overlay's anchor marks the second image.
        assertEquals(Color.rgb(255, 215, 0), screen.getPixel(fragment.overlayPosition.x, fragment.overlayPosition.y));
    }

    @Test
    public void faceDetectionDressesTheLargestFaceWithHatAndClothes() {
        Device.prefs().edit().putBoolean("faceDetection", true).commit();
        CameraFragment fragment = device.startWithScene();
        Camera camera = device.camera();
        // Reads the camera's private flag, which is set while face detection runs.
        assertTrue(ReflectionHelpers.<Boolean>getField(camera, "mFaceDetectionRunning"));

        // The first face spans 200 x 200 camera units (40000) and the second 50 x 50 (2500), so
        // the first is the largest.
        device.reportFaces(new Rect(-100, -100, 100, 100), new Rect(300, 300, 350, 350));
        device.deliverFrames(1);
        Bitmap screen = device.screen();

        // The largest face, turned from the sensor's 90 degrees, sits in the middle of the view;
        // the hat goes above it and the clothes below it.
        int faceHeight = 1280 * 200 / 2000;
        // faceHeight is 1280 * 200 / 2000 = 128 px, and three quarters of it is 96. The hat is
        // checked at y 640 - 96 = 544 and the clothes at 640 + 96 = 736.
        assertEquals(Color.rgb(139, 0, 0), screen.getPixel(360, 640 - faceHeight * 3 / 4));
        assertEquals(Color.rgb(220, 20, 60), screen.getPixel(360, 640 + faceHeight * 3 / 4));
    }

    @Test
    public void shutterSavesTheDecoratedFrameRegistersItAndFlashesTheAlbumButton() throws Exception {
        CameraFragment fragment = device.startWithScene();
        // The sound play count is read before the shot, so the check sees only the one click this
        // shot adds.
        int clicks = ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK);
        device.click(R.id.takeAction);
        waitForSave(fragment);

        File saved = savedFile();
        assertTrue(saved.getPath().matches(SAVED + "jpg"));
        Bitmap photo = decode(saved);
        // The photo is 1440 x 2560, twice the 720 x 1280 view in each direction. Its top middle is
        // therefore at x 720.
        assertEquals(1440, photo.getWidth());
        assertEquals(2560, photo.getHeight());
        assertEquals(Color.rgb(100, 170, 230), photo.getPixel(720, 100));
        // The media store must have been told the saved file's path in its DATA column.
        assertEquals(saved.getPath(), lastInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(clicks + 1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        View album = device.activity.findViewById(R.id.album);
        assertEquals(View.VISIBLE, album.getVisibility());
        // The album button shows after a save and hides again once eight seconds of looper time
        // have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.INVISIBLE, album.getVisibility());
    }

    @Test
    public void volumeKeyTakesAPhotoTurnedWithTheDevice() throws Exception {
        CameraFragment fragment = device.startWithScene();
        // Turns the phone a quarter, then delivers a frame so the fragment acts on the new
        // rotation before the key press.
        device.turn(90);
        device.deliverFrames(1);
        // Volume down acts as a shutter, and the saved photo comes out landscape, 2560 x 1440.
        fragment.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitForSave(fragment);

        Bitmap photo = decode(savedFile());
        assertEquals(2560, photo.getWidth());
        assertEquals(1440, photo.getHeight());
    }

    /** A media store that takes its time, so that a save is still running. */
    public static class SlowMediaStore extends Device.MediaStoreProvider {
        /**
         * A single static latch, so inserts block until a test counts it down. Once released it
         * stays open.
         */
        static final CountDownLatch released = new CountDownLatch(1);

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                // Blocks the saving thread, not the test's thread, so the test can press the
                // shutter again while the save is still pending.
                released.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread's owner can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            return super.insert(uri, values);
        }
    }

    @Test
    public void aShotWhileASaveRunsIsRefused() throws Exception {
        // Replaces the rule's media store with the slow one for this test only.
        Robolectric.setupContentProvider(SlowMediaStore.class, MediaStore.AUTHORITY);
        CameraFragment fragment = device.startWithScene();
        device.click(R.id.takeAction);
        // The second press arrives while the first save is blocked in insert.
        device.click(R.id.takeAction);

        assertEquals("Please wait, the last photo is still being saved.", latestToast());
        // The latch must be released before waitForSave. Otherwise the save would stay blocked and
        // the wait would run its full ten seconds.
        SlowMediaStore.released.countDown();
        waitForSave(fragment);
        assertFalse(fragment.isProcessingPhoto);
    }

    @Test
    public void aShotBeforeAnyFrameSavesTheNextFrame() throws Exception {
        device.grantAll().start();
        device.click(R.id.takeAction);
        // No frame has arrived yet, so nothing has been saved.
        assertNull(savedFile());

        device.showScene();
        device.deliverFrames(1);
        // Decodes straight after the frame, without waitForSave. This photo is 720 x 1280, the
        // view's size, not the 1440 x 2560 of a normal shot.
        Bitmap photo = decode(savedFile());
        assertEquals(720, photo.getWidth());
        assertEquals(1280, photo.getHeight());
    }

    @Test
    public void aShotWithoutStorageAsksForIt() throws Exception {
        // Storage permission is left out, so the shot has to ask for it.
        device.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).start();
        device.showScene();
        device.deliverFrames(1);
        // Drains earlier permission requests, so the later call sees only what the shot asked for.
        device.lastPermissionAsked();
        device.click(R.id.takeAction);
        waitForSave(device.fragment());

        // The storage request carries request code 100.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE + " 100", device.lastPermissionAsked());
    }

    @Test
    public void videoEntryRecordsTheDecoratedFramesAndTheShutterStopsAndRegistersTheFile() throws Exception {
        // changeVersion true shows the video entry in the side menu.
        Device.prefs().edit().putBoolean("changeVersion", true).commit();
        CameraFragment fragment = device.startWithScene();
        View videoEntry = device.activity.findViewById(R.id.viewVideo);
        assertEquals(View.VISIBLE, videoEntry.getVisibility());

        device.click(R.id.viewVideo);
        assertTrue(CameraFragment.isVideoMode);
        // Switching to video also stores initialCamera as false, so video mode returns at the next
        // start.
        assertFalse(Device.prefs().getBoolean("initialCamera", true));
        device.showScene();
        device.click(R.id.takeAction);
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertTrue(recorder.getOutputPath().matches(SAVED + "mp4"));
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        // Reads the rotation parameter that the recorder shadow recorded. It is 0 because the
        // frames are already turned before they reach the recorder.
        assertEquals("0", ((MediaRecorderStandIn) recorder).getParameter("video-param-rotation-angle-degrees"));

        // The back camera's sensor lies at 90 degrees, so the portrait frame is turned back a
        // quarter: the sky at its top comes to the left of the video, the field to the right.
        device.deliverFrames(1);
        Bitmap videoFrame = ((MediaRecorderStandIn) recorder).getLastFrame();
        // The frame is 1920 x 1080. (100, 540) lies near its left edge, at mid height, and shows
        // sky; (1850, 540) lies near its right edge and shows field.
        assertEquals(Color.rgb(100, 170, 230), videoFrame.getPixel(100, 540));
        assertEquals(Color.rgb(60, 140, 60), videoFrame.getPixel(1850, 540));

        // Creates the output file before the stop, so a file exists at the path that the stop
        // registers with the media store.
        new File(recorder.getOutputPath()).createNewFile();
        device.click(R.id.takeAction);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(recorder.getOutputPath(), lastInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.album).getVisibility());
    }

    @Test
    public void withSurfaceRecordingOffTheRecorderTakesTheUnlockedCamera() {
        // Video mode without changeVersion records from the camera rather than from the drawn
        // frames.
        Device.prefs().edit().putBoolean("initialCamera", false).commit();
        device.startWithScene();
        device.click(R.id.takeAction);
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        assertSame(device.camera(), recorder.getCamera());
        // The recorder holds the very camera object the fragment opened, and that camera has been
        // unlocked for it.
        assertFalse(shadowOf(device.camera()).isLocked());
    }

    @Test
    public void leavingTheAppWhileRecordingSavesTheVideo() {
        // Both flags on means surface recording in video mode when the app starts.
        Device.prefs().edit().putBoolean("changeVersion", true).putBoolean("initialCamera", false).commit();
        device.startWithScene();
        device.click(R.id.takeAction);
        MediaRecorder recording = recorder();

        // Pausing during a recording must release the recorder and report the saved video.
        device.controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recording).getState());
        assertTrue(latestToast().startsWith("Video saved: "));
    }

    @Test
    public void tapFocusesThereShowsItsFrameForASecondAndAStillTargetSendsNothing() throws Exception {
        CameraFragment fragment = device.startWithScene();
        // Taps the centre of the 720 x 1280 view.
        tap(360, 640);
        device.deliverFrames(1);
        Camera.Parameters parameters = device.camera().getParameters();

        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        Camera.Area area = parameters.getFocusAreas().get(0);
        // The area is 188 x 334 camera units around the origin, on a -1000..1000 scale. The
        // numbers fit a square of about 120 view px: 120 / 1280 * 2000 ≈ 188 and 120 / 720 * 2000
        // ≈ 334, with axes swapped by the 90-degree sensor.
        assertEquals(new Rect(-94, -167, 94, 167), area.rect);
        assertEquals(1000, area.weight);
        assertTrue(shadowOf(device.camera()).hasRequestedAutoFocus());
        Rect frame = new Rect(fragment.tapRect);
        // The focus frame is drawn red, so its left edge at mid height has a strong red channel.
        assertTrue(Color.red(shownFrame().getPixel(frame.left, frame.centerY())) > 150);

        // Ending the autofocus alone sends nothing new while the target stays still.
        device.focusDone();
        device.deliverFrames(1);
        assertFalse(shadowOf(device.camera()).hasRequestedAutoFocus());

        // A real second passes, after which the next frame no longer shows the focus frame.
        Thread.sleep(1000);
        device.deliverFrames(1);
        assertEquals(Color.rgb(100, 170, 230), shownFrame().getPixel(frame.left, frame.centerY()));

        device.click(R.id.takeAction);
        device.deliverFrames(1);
        // A shot puts the camera back into continuous-picture focus.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
    }

    @Test
    public void faceFocusWeighsEachFaceByItsSizeAndFollowsOnlyARealMove() {
        Device.prefs().edit().putBoolean("faceDetection", true).commit();
        CameraFragment fragment = device.startWithScene();
        // Sets the field directly to turn on focusing on faces.
        fragment.faceFocusEnabled = true;
        device.reportFaces(new Rect(-100, -100, 100, 100), new Rect(300, 300, 400, 400));
        device.deliverFrames(1);

        List<Camera.Area> areas = device.camera().getParameters().getFocusAreas();
        // Weights follow area: the 200 x 200 face (40000) gets 1000, and the 100 x 100 face
        // (10000) gets 10000 / 40000 * 1000 = 250.
        assertEquals(1000, areas.get(0).weight);
        assertEquals(250, areas.get(1).weight);

        device.focusDone();
        // A move of 50 units does not count as a real move, so no autofocus is asked for.
        device.reportFaces(new Rect(-50, -100, 150, 100));
        device.deliverFrames(1);
        assertFalse(shadowOf(device.camera()).hasRequestedAutoFocus());
        // A move of 200 units re-focuses, and the new area is the face's new rectangle.
        device.reportFaces(new Rect(100, -100, 300, 100));
        device.deliverFrames(1);
        assertTrue(shadowOf(device.camera()).hasRequestedAutoFocus());
        assertEquals(new Rect(100, -100, 300, 100), device.camera().getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void aDragThatStartsOnTheOverlayMovesIt() {
        CameraFragment fragment = device.startWithScene();
        int x = fragment.overlayPosition.x;
        int y = fragment.overlayPosition.y;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 5; step++) {
            // Five moves of (20, 10) each lead up to the release at (+100, +50).
            touch(MotionEvent.ACTION_MOVE, x + 20 * step, y + 10 * step);
        }
        touch(MotionEvent.ACTION_UP, x + 100, y + 50);

        // assertEquals on doubles with deltas of 20 and 10 allows the overlay to lag one move step
        // behind the finger.
        assertEquals(x + 100, fragment.overlayPosition.x, 20);
        assertEquals(y + 50, fragment.overlayPosition.y, 10);
    }

    @Test
    public void sideMenuOpensFromTheDashboardOrTheLeftEdgeAndClosesOnATouchElsewhere() {
        CameraFragment fragment = device.startWithScene();
        device.click(R.id.dashboard);
        assertEquals(View.VISIBLE, fragment.menuLayout.getVisibility());
        // A touch away from the open menu closes it.
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        assertEquals(View.GONE, fragment.menuLayout.getVisibility());
        // A touch 10 px from the left edge opens the menu again.
        touch(MotionEvent.ACTION_DOWN, 10, 500);
        assertEquals(View.VISIBLE, fragment.menuLayout.getVisibility());

        device.click(R.id.viewSetM);
        assertEquals(View.GONE, fragment.menuLayout.getVisibility());
        assertEquals(View.VISIBLE, fragment.optionsLayout.getVisibility());
    }

    @Test
    public void sideMenuSwitchesCameraAndMode() {
        device.startWithScene();
        device.click(R.id.viewForB);
        // viewForB switches to camera id 1, the front camera Device adds.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(CameraFragment.isFrontCamera);
        assertTrue(drawable(device.activity.findViewById(R.id.viewForB)).sameAs(drawable(R.drawable.ic_camera_front_white_48dp)));
        // For the front sensor at 270 degrees with the screen upright, (360 - 270) % 360 gives a
        // display orientation of 90.
        assertEquals(90, shadowOf(device.camera()).getDisplayOrientation());

        // initialCamera is stored as false first, so the check below proves that viewCamera writes
        // true.
        Device.prefs().edit().putBoolean("initialCamera", false).commit();
        device.click(R.id.viewCamera);
        assertFalse(CameraFragment.isVideoMode);
        assertTrue(Device.prefs().getBoolean("initialCamera", false));
        assertTrue(shadowOf(device.camera()).isPreviewing());
    }

    @Test
    public void shareOffersTheLastPhotoOrSaysThereIsNone() throws Exception {
        CameraFragment fragment = device.startWithScene();
        device.click(R.id.shareSocial);
        // Before any save, there is nothing to share.
        assertEquals("No new jpg/mp4 to be shared!", latestToast());

        device.click(R.id.takeAction);
        waitForSave(fragment);
        device.click(R.id.shareSocial);
        Intent chooser = shadowOf(device.activity).getNextStartedActivity();
        // The chooser leaves the process as it does on a phone, where the manifest's target rules
        // what it may carry.
        ReflectionHelpers.callInstanceMethod(chooser, "prepareToLeaveProcess",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        // The share carries the saved photo as a file URI.
        assertEquals(Uri.fromFile(savedFile()), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void albumOpensTheLastPhotoOrSaysThereIsNone() throws Exception {
        CameraFragment fragment = device.startWithScene();
        View album = device.activity.findViewById(R.id.album);
        album.performClick();
        // Before any save, the album has nothing to open.
        assertEquals("No File Now!", latestToast());

        device.click(R.id.takeAction);
        waitForSave(fragment);
        album.performClick();
        Intent view = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The viewer gets a content URI from the app's FileProvider, under its "saved" path, with
        // read permission granted.
        assertEquals("content://com.camera.samuel.wealth.fileprovider/saved/" + savedFile().getName(), view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void optionsAreStoredAndComeBackAtTheNextCameraOpen() {
        CameraFragment fragment = device.startWithScene();
        device.click(R.id.viewSetM);
        // Each option is clicked once. Pressing button then stores them all and applies them to
        // the open fragment.
        device.click(R.id.screenOrient1);
        device.click(R.id.outputOrient2);
        device.click(R.id.largeSize);
        device.click(R.id.cai);
        device.click(R.id.smallVSize);
        device.click(R.id.coupletsOff);
        device.click(R.id.switch1);
        device.click(R.id.switch2);
        device.click(R.id.button);

        assertEquals(1, Device.prefs().getInt("screenOrientation", 0));
        assertEquals(2, Device.prefs().getInt("outputOrientation", 0));
        assertEquals(2, Device.prefs().getInt("animationSize", 1));
        assertEquals(1, Device.prefs().getInt("selectedImage", 0));
        assertEquals(0, Device.prefs().getInt("videoSize", 2));
        assertEquals(1, Device.prefs().getInt("couplets", 0));
        assertFalse(Device.prefs().getBoolean("animationShow", true));
        assertFalse(Device.prefs().getBoolean("shutterSound", true));
        // The large animation size makes the overlay 360 px wide, half the 720 px view.
        assertEquals(360, fragment.overlayWidth);

        // Pausing and resuming reopens the camera, and the stored options are read back into the
        // new state.
        device.controller.pause().resume();
        Device.idle();
        fragment = device.fragment();
        // Screen orientation option 1 gives a display orientation of 180.
        assertEquals(180, shadowOf(device.camera()).getDisplayOrientation());
        assertEquals(2, fragment.outputOrientIndex);
        assertEquals(1, fragment.selectedImage);
        assertEquals(1, fragment.coupletMode);
        assertEquals(0, CameraFragment.videoSizeIndex);
        assertFalse(fragment.animationEnabled);
        assertFalse(CameraFragment.shutterSoundEnabled);
        assertTrue(((android.widget.RadioButton) device.activity.findViewById(R.id.largeSize)).isChecked());
    }

    @Test
    public void exposureButtonsStepWithinTheCameraRange() {
        // Starts at 5, one step below the maximum of 6 that this camera allows.
        Device.prefs().edit().putInt("aeCompensation", 5).commit();
        device.startWithScene();
        device.click(R.id.viewSetM);
        Button minus = (Button) device.activity.findViewById(R.id.button_minus);
        Button plus = (Button) device.activity.findViewById(R.id.button_plus);
        TextView label = (TextView) device.activity.findViewById(R.id.textView9);

        plus.performClick();
        assertEquals(6, device.camera().getParameters().getExposureCompensation());
        assertEquals(6, Device.prefs().getInt("aeCompensation", 0));
        assertEquals("Exposure: now 6", label.getText().toString());
        // At the maximum, the plus button is disabled.
        assertFalse(plus.isEnabled());

        minus.performClick();
        assertEquals(5, device.camera().getParameters().getExposureCompensation());
        // A step down re-enables plus, and minus stays enabled above the minimum.
        assertTrue(plus.isEnabled());
        assertTrue(minus.isEnabled());
    }

    @Test
    public void recordingModeAndImageRatioSwitchesRestartTheFragment() {
        CameraFragment first = device.startWithScene();
        Switch recording = (Switch) device.activity.findViewById(R.id.switch3);
        // Marks the switch pressed as a finger would, before clicking it.
        recording.setPressed(true);
        recording.performClick();
        Device.idle();
        assertTrue(Device.prefs().getBoolean("changeVersion", false));
        // The recording switch restarts the fragment, so a new instance holds the container.
        assertNotSame(first, device.fragment());
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.viewVideo).getVisibility());

        Switch ratio = (Switch) device.activity.findViewById(R.id.switch_imageR);
        ratio.setPressed(true);
        ratio.performClick();
        Device.idle();
        assertEquals(1, Device.prefs().getInt("imageRatio", 0));
        Camera.Size capture = device.fragment().captureSize;
        // Ratio 1 picks a 4:3 capture size, such as 4000 x 3000, whose ratio is 1.333.
        assertEquals(4 / 3f, capture.width / (float) capture.height, 0.01f);
    }

    @Test
    public void faceDetectionSwitchStartsAndStopsDetection() {
        device.startWithScene();
        Switch detection = (Switch) device.activity.findViewById(R.id.switch4);
        detection.setPressed(true);
        detection.performClick();
        assertTrue(Device.prefs().getBoolean("faceDetection", false));
        assertTrue(ReflectionHelpers.<Boolean>getField(device.camera(), "mFaceDetectionRunning"));
        // The next frame loads the accessories, and the one after it dresses the face.
        device.reportFaces(new Rect(-100, -100, 100, 100));
        device.deliverFrames(2);
        // 1280 * 200 / 2000 * 3 / 4 = 96, so this is the hat point at y 544, as in the face test.
        assertEquals(Color.rgb(139, 0, 0), device.screen().getPixel(360, 640 - 1280 * 200 / 2000 * 3 / 4));
        detection.performClick();
        assertFalse(ReflectionHelpers.<Boolean>getField(device.camera(), "mFaceDetectionRunning"));
    }

    @Test
    public void turningTheDeviceTurnsTheButtonsAndHangsTheCouplets() {
        CameraFragment fragment = device.startWithScene();
        device.turn(90);

        // A 90-degree turn gives a stored rotation of 180 and a UI rotation of 90.
        assertEquals(180, CameraActivity.rotation);
        assertEquals(90, CameraActivity.uiRotation);
        // The buttons turn by -90 so they stay upright for the user.
        assertEquals(-90f, device.activity.findViewById(R.id.takeAction).getRotation(), 0f);
        assertEquals(-90f, device.activity.findViewById(R.id.viewSetM).getRotation(), 0f);

        device.deliverFrames(2);
        // The couplets hang from the top: half the couplet bitmap's width plus 1280 / 20 = 64 px
        // gives the checked y, at the middle of the width.
        int hangingY = fragment.leftCoupletBitmap.getWidth() / 2 + 1280 / 20;
        assertEquals(Color.rgb(230, 126, 34), device.screen().getPixel(360, hangingY));
    }

    @Test
    public void permissionsAreAskedOnePerCameraOpen() {
        device.start();
        // Only the camera permission is asked at the first open, with request code 1.
        assertEquals(Manifest.permission.CAMERA + " 1", device.lastPermissionAsked());

        device.grant(Manifest.permission.CAMERA);
        device.controller.pause().resume();
        // After camera is granted, the next open asks for audio with code 10, then for storage
        // with code 100.
        assertEquals(Manifest.permission.RECORD_AUDIO + " 10", device.lastPermissionAsked());

        device.grant(Manifest.permission.RECORD_AUDIO);
        device.controller.pause().resume();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE + " 100", device.lastPermissionAsked());
    }

    @Test
    public void rationaleDialogAsksAgainOnOkAndClosesOnCancel() {
        device.start();
        // With the rationale flag set, the next open shows an explanation dialog before asking.
        shadowOf(device.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        device.controller.pause().resume();
        Device.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This app needs the camera to show and take pictures.",
                shadowOf(dialog).getMessage().toString());

        // Drains earlier requests so the check sees only the one made by OK.
        device.lastPermissionAsked();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(Manifest.permission.CAMERA + " 1", device.lastPermissionAsked());

        device.controller.pause().resume();
        Device.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        // Cancel finishes the activity.
        assertTrue(device.activity.isFinishing());
    }
}
