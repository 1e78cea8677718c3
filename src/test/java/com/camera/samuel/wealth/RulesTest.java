/*
 * Robolectric tests, run on the phone configuration of the Device rule, that check
 * CameraFragment's size choice, focus-area mapping, exposure buttons, recording orientation and
 * sprite grid, DeviceOrientationListener and AutoFitTextureView. Private methods are reached by
 * reflection with exact parameter types, while whole-screen behaviour is driven through Device
 * with clicks, turns and delivered frames. Some helpers write CameraFragment's static
 * videoSizeIndex and fields such as cellStyleA and lastGridUpdateTime before the code under test
 * runs, and the tests then read statics such as candidateSizes and CameraActivity.rotation back,
 * so each check depends on the state the previous call left.
 */
package com.camera.samuel.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.Surface;
import android.view.View;

import com.camera.samuel.wealth.shadows.MediaRecorderStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the jobs rest on: size choice, focus areas, exposure, rotations, the sprite grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
public class RulesTest {
    @Rule
    public final Device device = new Device();

    /**
     * Camera.Size is an inner class of Camera, so an open camera is needed to create sizes; it is
     * released before returning. The arguments are width,height pairs, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    private static List<Camera.Size> sizes(int... sides) {
        Camera camera = Camera.open(0);
        List<Camera.Size> sizes = new ArrayList<>();
        for (int i = 0; i < sides.length; i += 2) {
            sizes.add(camera.new Size(sides[i], sides[i + 1]));
        }
        camera.release();
        return sizes;
    }

    /**
     * ref is passed as Object, so the tests can hand over either a Point or a Camera.Size as the
     * ratio reference; a null result would throw on the formatting line.
     */
    private static String bestSize(List<Camera.Size> sizes, int minWidth, int minHeight, int maxWidth, int maxHeight, Object ref) {
        Camera.Size size = ReflectionHelpers.callStaticMethod(CameraFragment.class, "chooseBestSize",
                ClassParameter.from(List.class, sizes), ClassParameter.from(int.class, minWidth),
                ClassParameter.from(int.class, minHeight), ClassParameter.from(int.class, maxWidth),
                ClassParameter.from(int.class, maxHeight), ClassParameter.from(Object.class, ref));
        return size.width + "x" + size.height;
    }

    /**
     * videoSizeIndex is set before the call and not restored, and candidateSizes is left behind
     * for the test to inspect.
     */
    private static String candidate(List<Camera.Size> sizes, Camera.Size ref, int videoSizeIndex) {
        CameraFragment.videoSizeIndex = videoSizeIndex;
        Camera.Size size = ReflectionHelpers.callStaticMethod(CameraFragment.class, "selectCandidateSizes",
                ClassParameter.from(List.class, sizes), ClassParameter.from(Camera.Size.class, ref));
        return size.width + "x" + size.height;
    }

    @Test
    public void bestSizeIsTheSmallestBigEnoughElseTheLargestOfTheRestElseTheFirst() {
        List<Camera.Size> sizes = sizes(3840, 2160, 1920, 1080, 1280, 720, 1280, 960, 640, 480);
        // 1600x900 is 16:9; of the 16:9 sizes between 1280x720 and 2560x1440, 1280x720 is the
        // smallest.
        assertEquals("1280x720", bestSize(sizes, 1280, 720, 2560, 1440, new Point(1600, 900)));
        // No 16:9 size lies between 2000x1100 and 2560x1440 (3840 is too wide, 1920 too narrow),
        // so the largest smaller one, 1920x1080, is expected.
        assertEquals("1920x1080", bestSize(sizes, 2000, 1100, 2560, 1440, new Point(1600, 900)));
        // 4000x3000 is 4:3; only 1280x960 and 640x480 match, and 1280x960 is the smallest that
        // reaches 1280x720.
        assertEquals("1280x960", bestSize(sizes, 1280, 720, 2560, 1440, sizes(4000, 3000).get(0)));
        // A square reference matches no size, so the first list entry is expected.
        assertEquals("3840x2160", bestSize(sizes, 1280, 720, 2560, 1440, new Point(1000, 1000)));
    }

    @Test
    public void videoSizeOptionPicksAmongUpToThreeCandidatesOfThePreviewRatio() {
        // With the 1280x720 preview, indexes 2, 1 and 0 give 1920x1080, 1280x720 and 960x540;
        // 3840x2160 is not among the three candidates.
        List<Camera.Size> sizes = sizes(3840, 2160, 1920, 1080, 1280, 720, 960, 540, 640, 480);
        Camera.Size preview = sizes.get(2);
        assertEquals("1920x1080", candidate(sizes, preview, 2));
        assertEquals("1280x720", candidate(sizes, preview, 1));
        assertEquals("960x540", candidate(sizes, preview, 0));
        assertEquals(3, CameraFragment.candidateSizes.size());

        // Only two 16:9 sizes here, and index 0 now gives the larger one.
        List<Camera.Size> two = sizes(1920, 1080, 1280, 720, 640, 480);
        assertEquals("1280x720", candidate(two, preview, 1));
        assertEquals("1920x1080", candidate(two, preview, 0));

        // A square preview matches nothing; the single candidate left is 640x480, and index 2
        // still returns it.
        assertEquals("640x480", candidate(sizes(1920, 1080, 640, 480), sizes(1000, 1000).get(0), 2));
        assertEquals(1, CameraFragment.candidateSizes.size());
    }

    @Test
    public void largestPictureSizeNeedsAPreviewRatioAndIsNeverSquare() {
        CameraFragment fragment = device.startWithScene();
        Camera.Size size = ReflectionHelpers.callInstanceMethod(fragment, "chooseCameraSize",
                ClassParameter.from(int.class, 10000), ClassParameter.from(int.class, 10000),
                ClassParameter.from(List.class, sizes(5000, 5000, 4000, 3000, 3840, 2160, 4608, 2592)),
                ClassParameter.from(List.class, sizes(1920, 1080)),
                ClassParameter.from(boolean.class, true));
        // 4608x2592 is the 16:9 size that matches the 1920x1080 preview. 4000x3000 (12,000,000 px)
        // beats 4608x2592 (11,943,936 px) for the largest picture size, and the square 5000x5000
        // is left out.
        assertEquals(4608, size.width);
        assertEquals(4000, fragment.largestPictureSize.width);
    }

    /**
     * Passing true maps camera focus coordinates to view pixels; the result is rounded to whole
     * pixels for exact comparison.
     */
    private static Rect toView(CameraFragment fragment, Rect cameraRect) {
        RectF view = ReflectionHelpers.callInstanceMethod(fragment, "transformFocusRect",
                ClassParameter.from(RectF.class, new RectF(cameraRect)), ClassParameter.from(boolean.class, true));
        Rect rounded = new Rect();
        view.round(rounded);
        return rounded;
    }

    @Test
    public void focusAreasMapBetweenCameraAndViewTurnedAndMirroredForTheFrontCamera() {
        CameraFragment fragment = device.startWithScene();
        Rect right = new Rect(200, -100, 400, 100);
        // In the 720x1280 view the camera's -1000..1000 range is turned: view x = (1000 - camera
        // y) * 0.36 and view y = (camera x + 1000) * 0.64, so the centre square maps to 324..396
        // by 576..704.
        assertEquals(new Rect(324, 576, 396, 704), toView(fragment, new Rect(-100, -100, 100, 100)));
        assertEquals(new Rect(324, 768, 396, 896), toView(fragment, right));
        // false maps the other way and must give back the camera rectangle it came from.
        RectF back = ReflectionHelpers.callInstanceMethod(fragment, "transformFocusRect",
                ClassParameter.from(RectF.class, new RectF(324, 768, 396, 896)), ClassParameter.from(boolean.class, false));
        Rect backRounded = new Rect();
        back.round(backRounded);
        assertEquals(right, backRounded);

        device.click(R.id.viewForB);
        // After viewForB, view y becomes (1000 - camera x) * 0.64: camera x 200..400 gives
        // 512..384, the mirror image of 768..896.
        assertEquals(new Rect(324, 384, 396, 512), toView(fragment, right));
    }

    @Test
    public void aCameraWithoutExposureRangeKeepsBothExposureButtonsDisabled() {
        Device.prefs().edit().putInt("aeCompensation", 2).commit();
        Camera camera = Camera.open(0);
        // The test relies on these parameters still being present on the camera the fragment opens
        // later.
        camera.getParameters().set("min-exposure-compensation", "0");
        camera.getParameters().set("max-exposure-compensation", "0");
        camera.release();
        device.startWithScene();
        // The stored 2 lies outside the 0..0 range, and the test expects it to be reset to 0 at
        // start.
        assertEquals(0, Device.prefs().getInt("aeCompensation", -1));

        device.click(R.id.viewSetM);
        device.click(R.id.button_plus);
        assertFalse(device.activity.findViewById(R.id.button_plus).isEnabled());
        assertFalse(device.activity.findViewById(R.id.button_minus).isEnabled());
        assertEquals(0, device.camera().getParameters().getExposureCompensation());
    }

    @Test
    public void deviceOrientationMapsSensorDegreesToFourPositionsAndReportsOnlyChanges() {
        List<DeviceOrientationListener.DevicePosition> reported = new ArrayList<>();
        DeviceOrientationListener listener = new DeviceOrientationListener(RuntimeEnvironment.getApplication(), 3, reported::add);
        // The readings come in neighbouring pairs (59/60, 140/141, 220/221, 300/301); -1 is
        // OrientationEventListener.ORIENTATION_UNKNOWN. The listener reports a position only when
        // it changes, so eleven readings give five entries.
        for (int degrees : new int[] {59, 60, 140, 141, 220, 221, 300, 301, 359, -1, 10}) {
            listener.onOrientationChanged(degrees);
        }
        assertEquals(Arrays.asList(DeviceOrientationListener.DevicePosition.POSITION0,
                DeviceOrientationListener.DevicePosition.POSITION90,
                DeviceOrientationListener.DevicePosition.POSITION180,
                DeviceOrientationListener.DevicePosition.POSITION270,
                DeviceOrientationListener.DevicePosition.POSITION0), reported);
        // getOrientation keeps the last raw reading, not the position.
        assertEquals(10, listener.getOrientation());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void aLandscapeDeviceStaysLandscapeAndKeepsItsRotations() {
        // A display rotation of 0 under a landscape configuration makes landscape the device's
        // natural orientation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        device.grantAll().start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, device.activity.getRequestedOrientation());
        device.turn(90);
        assertEquals(90, CameraActivity.rotation);
        device.turn(270);
        assertEquals(270, CameraActivity.rotation);
        assertEquals(270, CameraActivity.uiRotation);
    }

    @Test
    public void recordingOrientationFollowsTheDeviceTheCameraAndTheOutputOption() {
        Device.prefs().edit().putBoolean("changeVersion", true).putBoolean("initialCamera", false)
                .putInt("outputOrientation", 1).commit();
        CameraFragment fragment = device.startWithScene();
        device.turn(90);
        device.click(R.id.takeAction);
        MediaRecorderStandIn recorder = Shadow.extract(ReflectionHelpers.getField(fragment, "mediaRecorder"));
        // After a 90 degree turn with these preferences, the orientation hint given to the
        // recorder is 270; after viewForB the same turn must give 90.
        assertEquals("270", recorder.getParameter("video-param-rotation-angle-degrees"));
        device.click(R.id.takeAction);

        device.click(R.id.viewForB);
        device.click(R.id.takeAction);
        // The field is read again because a new recorder is made for the second recording.
        recorder = Shadow.extract(ReflectionHelpers.getField(fragment, "mediaRecorder"));
        assertEquals("90", recorder.getParameter("video-param-rotation-angle-degrees"));
    }

    /**
     * 6 is the value the assertions treat as an empty cell; occupied cells get style 2 in A and 3
     * in B. Zeroing lastGridUpdateTime makes the next frame due for a tick.
     */
    private static void startTick(CameraFragment fragment, int... occupied) {
        Arrays.fill(fragment.cellStyleA, 6);
        Arrays.fill(fragment.cellStyleB, 6);
        for (int cell : occupied) {
            fragment.cellStyleA[cell] = 2;
            fragment.cellStyleB[cell] = 3;
        }
        fragment.lastGridUpdateTime = 0L;
    }

    @Test
    public void spritesFallOneRowPerTickAlongTheTurnedScreenAndLeaveAtTheEnd() {
        // 720 x 1280 with 40 px sprites: cells of 240 px, 3 across and 6 down.
        CameraFragment fragment = device.startWithScene();
        // Cells are numbered row by row: 7 is row 2, column 1, and 15 is row 5, column 0, the last
        // row.
        startTick(fragment, 7, 15);
        device.deliverFrames(1);
        // Sprite 7 moves down one row to 10, while 15 leaves the grid instead of wrapping into 16
        // or any other cell.
        assertEquals(6, fragment.cellStyleA[7]);
        assertTrue(fragment.cellStyleA[10] < 6);
        assertEquals(6, fragment.cellStyleA[15]);
        assertEquals(6, fragment.cellStyleA[16]);

        device.deliverFrames(1);
        assertTrue("no new tick within 500 ms", fragment.cellStyleA[10] < 6);

        // Turned 90 degrees, falling runs along the row, so 7 moves to 8 and both style arrays
        // move with it.
        device.turn(90);
        startTick(fragment, 7);
        device.deliverFrames(1);
        assertEquals(6, fragment.cellStyleA[7]);
        assertTrue(fragment.cellStyleA[8] < 6);
        assertNotEquals(6, fragment.cellStyleB[8]);
    }

    @Test
    public void autoFitViewFitsItsRatioInsideTheOfferedBox() {
        AutoFitTextureView view = new AutoFitTextureView(RuntimeEnvironment.getApplication());
        view.setAspectRatio(3, 4);
        // 3:4 in a 1080x1920 box: full width, height 1080 * 4 / 3 = 1440.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(1440, view.getMeasuredHeight());
        view.setAspectRatio(16, 9);
        // 16:9 in a 1080x400 box: full height, width 400 * 16 / 9 = 711.1, truncated to 711.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(711, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(-1, 4));
    }
}
