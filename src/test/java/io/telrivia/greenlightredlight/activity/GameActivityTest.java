package io.telrivia.greenlightredlight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

import io.telrivia.greenlightredlight.vision.CameraSourcePreview;
import io.telrivia.squid_game.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private Detector.Processor<Face> processor;

    @Before
    public void setUp() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Names each asset's player by the asset's place in the resource apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        AdView.setFillsRequests(true);
    }

    // --- helpers ---

    private GameActivity start() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        idle(0);
        return activity;
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == android.view.View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private String timer() {
        return ((TextView) activity.findViewById(R.id.timerView)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, Class<?> type, String name) throws Exception {
        for (Field f : type.getDeclaredFields()) {
            if (f.getName().equals(name) || name == null && f.getType() == Detector.Processor.class
                    || name == null && f.getType() == Camera.class) {
                f.setAccessible(true);
                return (T) f.get(owner);
            }
        }
        throw new NoSuchFieldException(name);
    }

    private void assertPlaying(String asset) throws Exception {
        MediaPlayer player = field(activity, GameActivity.class, "mediaPlayer");
        assertEquals(DataSource.toDataSource("asset@" + activity.getAssets().openFd(asset).getStartOffset()),
                shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    /** Feeds one frame holding the given faces into the processor that createDetector built and set. */
    private void frame(Face... faces) throws Exception {
        if (processor == null) {
            Method create = GameActivity.class.getDeclaredMethod("createDetector", Context.class);
            create.setAccessible(true);
            processor = field(create.invoke(activity, activity), Detector.class, null);
        }
        SparseArray<Face> items = new SparseArray<>();
        for (Face face : faces) items.put(face.getId(), face);
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }

    private static Face face(int id) {
        return new Face(id, new PointF(10, 10), 100, 100, 0, 0, 0, null, null, 1, 1, 0, 0);
    }

    /** A face shows and leaves while the game waits: no face is in view afterwards. */
    private void faceComesAndGoes() throws Exception {
        frame(face(1));
        for (int i = 0; i < 4; i++) frame();
    }

    // --- jobs ---

    @Test
    public void opensOnTheWaitingScreen() {
        start();
        assertEquals("05:00", timer());
        assertTrue(activity.findViewById(R.id.startButton).isEnabled());
        assertTrue(shown(R.id.startLayout));
        assertFalse(shown(R.id.restartLayout) || shown(R.id.surviveLayout) || shown(R.id.overLayout));
        assertEquals(R.drawable.doll_eye_normal, image(R.id.faceImage));
        assertEquals(R.drawable.icon_square, image(R.id.faceIcon));
    }

    @Test
    public void cameraPermissionIsAskedDirectlyOrAfterTheRationale() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(GameActivity.class).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity = Robolectric.buildActivity(GameActivity.class).create().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_camera_rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void cameraPermissionResultCreatesTheCameraOrCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        String[] camera = {Manifest.permission.CAMERA};
        activity.onRequestPermissionsResult(3, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(field(activity, GameActivity.class, "cameraSource"));
        activity.onRequestPermissionsResult(2, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(field(activity, GameActivity.class, "cameraSource"));

        activity.onRequestPermissionsResult(2, camera, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_camera_permission), shadowOf(denied).getMessage().toString());
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraPreviewStartsOnResumeAndStopsOnPause() throws Exception {
        controller = Robolectric.buildActivity(GameActivity.class).create().start();
        activity = controller.get();
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        controller.resume();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        CameraSource source = field(activity, GameActivity.class, "cameraSource");
        Camera camera = field(source, CameraSource.class, null);
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.stop().destroy();

        ShadowCamera.clearCameraInfo();
        controller = Robolectric.buildActivity(GameActivity.class).create().start();
        activity = controller.get();
        surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        controller.resume();
        assertNull(field(activity, GameActivity.class, "cameraSource"));
    }
}
