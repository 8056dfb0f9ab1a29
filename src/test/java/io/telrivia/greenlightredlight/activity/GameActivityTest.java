/*
 * Robolectric tests that drive GameActivity through its real lifecycle and main looper, and reach
 * its private fields and createDetector method by reflection. setUp registers a front camera,
 * grants the camera permission and gives every media source a one-minute length. tearDown releases
 * the detector and destroys every activity that was built. Time moves only through idle, which
 * runs the paused main looper's clock forward, so schedule steps and clock ticks happen exactly
 * when a test idles past them. Faces enter through frame, which feeds detections straight into the
 * detector's processor rather than through a camera.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import io.telrivia.greenlightredlight.vision.GraphicOverlay;
import io.telrivia.squid_game.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private static final String CAMERA = Manifest.permission.CAMERA;

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    /**
     * Every controller built is kept here, even ones a test replaced, so tearDown can destroy them
     * all.
     */
    private final List<ActivityController<GameActivity>> controllers = new ArrayList<>();
    private FaceDetector detector;
    /**
     * Made on the first call to frame; while it is null, no frame has been fed.
     */
    private Detector.Processor<Face> processor;

    @Before
    public void setUp() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // 60000 ms with no preparation delay. Without media info, the shadow player rejects any
        // data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Names each player's source by the asset's place in the resource apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // The fill flag is static, so it is restored here; otherwise the banner test's off setting
        // would carry into later tests.
        AdView.setFillsRequests(true);
        // Releases every face detector now: one left to its finalizer would report to its activity
        // in a later test, after that activity's resources are gone.
        if (detector != null) detector.release();
        for (ActivityController<GameActivity> created : controllers) created.destroy();
    }

    private ActivityController<GameActivity> build() {
        controllers.add(Robolectric.buildActivity(GameActivity.class));
        return controllers.get(controllers.size() - 1);
    }

    private void start() {
        // setup runs create, start, postCreate, resume and visible; idle(0) then runs what they
        // posted without moving the clock.
        controller = build().setup();
        activity = controller.get();
        idle(0);
    }

    private void idle(int seconds) {
        // Moves the looper's clock forward and runs every task due by then, in order; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private String timer() {
        return ((TextView) activity.findViewById(R.id.timerView)).getText().toString();
    }

    private int image(int id) {
        // The shadow drawable records which resource it came from, so images are compared by
        // resource id rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A declared field by name, or with a null name the first of the given type. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, Class<?> declaring, String name, Class<?> type) throws Exception {
        // Searches only fields declared on the given class, not on its superclasses. With a null
        // name, the first field whose type is exactly the given type is taken, so a field of a
        // subtype does not match.
        for (Field f : declaring.getDeclaredFields()) {
            if (name == null ? f.getType() == type : f.getName().equals(name)) {
                f.setAccessible(true);
                return (T) f.get(owner);
            }
        }
        throw new NoSuchFieldException(name);
    }

    private <T> T game(String name) throws Exception {
        // Matches by name only; the result is cast to whatever type the caller assigns it to.
        return field(activity, GameActivity.class, name, null);
    }

    private void assertPlaying(String asset) throws Exception {
        MediaPlayer player = game("mediaPlayer");
        // openFd gives the asset's offset inside the apk, for example 1234, so the expected source
        // is asset@1234, the name setUp's transform gave the player. The player must also be
        // STARTED, not merely prepared.
        long offset = activity.getAssets().openFd(asset).getStartOffset();
        assertEquals(DataSource.toDataSource("asset@" + offset), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    private void createSurface() {
        // Robolectric never creates the surface itself. Each callback registered on the preview's
        // SurfaceView is told it was created, which lets CameraSourcePreview start a requested
        // source.
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    private static Detector.Detections<Face> detections(Face... faces) {
        SparseArray<Face> items = new SparseArray<>();
        // Items are keyed by id, so of two faces with the same id only the last is kept.
        for (Face face : faces) items.put(face.getId(), face);
        // true marks the detector as operational for this frame.
        return new Detector.Detections<>(items, new Frame.Metadata(), true);
    }

    /** Feeds a camera frame into the processor that GameActivity's createDetector builds and sets. */
    private void frame(Face... faces) throws Exception {
        // The detector is built once per test by calling GameActivity's private createDetector
        // with the activity as context. Its processor is the first Detector.Processor field
        // declared on Detector. Later frames reuse it, so each face's tracker keeps its state from
        // frame to frame.
        if (processor == null) {
            Method create = GameActivity.class.getDeclaredMethod("createDetector", Context.class);
            create.setAccessible(true);
            detector = (FaceDetector) create.invoke(activity, activity);
            processor = field(detector, Detector.class, null, Detector.Processor.class);
        }
        // Detections arrive on the calling thread, which here is the test thread; only the
        // concurrency test uses another thread.
        processor.receiveDetections(detections(faces));
    }

    private static Face face(int id) {
        // Every face is 100 by 100 at (10, 10); only the id differs, and the detector tracks faces
        // by it.
        return new Face(id, new PointF(10, 10), 100, 100, 0, 0, 0, new Landmark[0], new Contour[0], 1, 1, 0, 0);
    }

    /** While the game waits, a face shows and leaves: none is in view afterwards. */
    private void faceComesAndGoes() throws Exception {
        frame(face(1));
        // After the face, four frames without it follow, and from then on the tests treat no face
        // as in view.
        for (int i = 0; i < 4; i++) frame();
    }

    private void startRoundWithNoFaceInView() throws Exception {
        start();
        faceComesAndGoes();
        // Start is pressed only after the face has gone, so the first scan finds nobody.
        click(R.id.startButton);
    }

    @Test
    public void opensOnTheWaitingScreen() throws Exception {
        start();
        // The clock shows the full five minutes before any round begins.
        assertEquals("05:00", timer());
        assertTrue(activity.findViewById(R.id.startButton).isEnabled());
        assertTrue(shown(R.id.startLayout));
        assertFalse(shown(R.id.restartLayout) || shown(R.id.surviveLayout) || shown(R.id.overLayout));
        assertEquals(R.drawable.doll_eye_normal, image(R.id.faceImage));
        assertEquals(R.drawable.icon_square, image(R.id.faceIcon));
        assertNotNull(game("cameraSource"));
        // No toast means the activity found no problem with the detector; compare the low-storage
        // test.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void cameraPermissionIsAskedDirectlyOrAfterTheRationale() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        activity = build().create().get();
        // With the permission denied and no rationale due, create asks at once with request code 2
        // and shows no dialog.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once a rationale is due, create shows a dialog instead and asks only when its positive
        // button is pressed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        activity = build().create().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_camera_rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void cameraPermissionResultCreatesTheCameraOrCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        start();
        // A result under request code 3 is ignored, so no camera source is made even though the
        // result is granted (0).
        activity.onRequestPermissionsResult(3, new String[]{CAMERA}, new int[]{0});
        assertNull(game("cameraSource"));
        // Only code 2 with a grant builds the camera source.
        activity.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{0});
        assertNotNull(game("cameraSource"));

        // -1 is a denial: a dialog explains it, and its button finishes the activity.
        activity.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{-1});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_camera_permission), shadowOf(denied).getMessage().toString());
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraPreviewStartsOnResumeAndStopsOnPause() throws Exception {
        controller = build().create().start();
        activity = controller.get();
        // The surface exists before resume, so the preview starts as soon as resume requests it.
        createSurface();
        controller.resume();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // The Camera is taken from CameraSource's first Camera-typed field; pause must release it,
        // not just stop previewing it.
        Camera camera = field(game("cameraSource"), CameraSource.class, null, Camera.class);
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());

        // With no camera registered, the new activity's resume leaves cameraSource null.
        ShadowCamera.clearCameraInfo();
        controller = build().create().start();
        activity = controller.get();
        createSurface();
        controller.resume();
        assertNull(game("cameraSource"));
    }

    @Test
    public void faceShownWhileWaitingDisablesStartAndItsUpdateEnablesIt() throws Exception {
        start();
        // An empty first frame only builds the detector, so the face sent from the other thread is
        // the first one the tracker sees.
        frame();
        // The camera delivers frames on its own thread.
        Thread camera = new Thread(() -> processor.receiveDetections(detections(face(1))));
        camera.start();
        camera.join();
        // A new face brings both shown and update calls, and each posts UI work. Running the tasks
        // one at a time and checking after each catches the moment between them when Start is
        // disabled.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean disabled = false;
        while (!looper.isIdle()) {
            looper.runOneTask();
            disabled |= !activity.findViewById(R.id.startButton).isEnabled();
        }
        assertTrue(disabled);
        assertTrue(activity.findViewById(R.id.startButton).isEnabled());
        // The overlay's private list is read live, so its size follows the frames fed later.
        List<?> drawn = field(activity.findViewById(R.id.faceOverlay), GraphicOverlay.class, "graphics", null);
        assertEquals(1, drawn.size());
        // After four empty frames the overlay's list is empty.
        for (int i = 0; i < 4; i++) frame();
        assertEquals(0, drawn.size());
    }

    @Test
    public void faceShownDuringScanningEndsTheRound() throws Exception {
        startRoundWithNoFaceInView();
        // The idle step lasts 5 s, so the doll is scanning when a new face appears, and that ends
        // the round at once.
        idle(5);
        assertFalse(shown(R.id.overLayout));
        frame(face(2));
        assertTrue(shown(R.id.overLayout));
    }

    @Test
    public void faceMissingDuringScanningEndsTheRoundButIdleHearsNothing() throws Exception {
        startRoundWithNoFaceInView();
        // A face seen while the doll idles changes nothing.
        frame(face(2));
        idle(5);
        // Seen again while scanning, the face keeps the state at DollScanning; only its loss in
        // the next frame ends the round.
        frame(face(2));
        assertEquals(GameState.DollScanning, game("gameState"));
        frame();
        assertTrue(shown(R.id.overLayout));
    }

    @Test
    public void lowStorageToastShowsWhenTheDetectorIsNotOperational() {
        // Sent before start, so the sticky low-storage intent is already present when the activity
        // checks it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        start();
        assertEquals(activity.getString(R.string.low_storage_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startBeginsTheRound() throws Exception {
        start();
        click(R.id.startButton);
        idle(1);
        // One second of play takes the clock from 05:00 to 04:59.
        assertEquals("04:59", timer());
        assertFalse(shown(R.id.startLayout) || shown(R.id.surviveLayout));
        assertEquals(R.drawable.doll_eye_normal, image(R.id.faceImage));
        assertPlaying("idle_sound.mp3");
    }

    @Test
    public void scheduleAlternatesIdleAndEverLongerScanning() throws Exception {
        start();
        click(R.id.startButton);
        List<GameStep> schedule = game("schedule");
        // 34 steps make 17 pairs, each a five-second idle step followed by a scanning step.
        assertEquals(34, schedule.size());
        for (int i = 0; i < 34; i += 2) {
            assertFalse(schedule.get(i).isScanning());
            assertEquals(5, schedule.get(i).getDuration());
            assertEquals("idle_sound.mp3", schedule.get(i).getSound());
            assertTrue(schedule.get(i + 1).isScanning());
            // Scans grow by one second from 6 s to 22 s. The whole schedule takes 85 + 238 = 323
            // s, more than the 300 s clock.
            assertEquals(6 + i / 2, schedule.get(i + 1).getDuration());
            assertEquals("scanning_sound.mp3", schedule.get(i + 1).getSound());
        }
    }

    @Test
    public void dollScansWithNoFaceInViewThenIdlesAgain() throws Exception {
        startRoundWithNoFaceInView();
        // 5 s of idle brings the first scan, which lasts 6 s, so after 11 s the doll idles again.
        idle(5);
        assertEquals(R.drawable.doll_eye_red, image(R.id.faceImage));
        assertEquals(R.drawable.icon_triangle, image(R.id.faceIndication));
        assertPlaying("scanning_sound.mp3");
        idle(6);
        assertEquals(R.drawable.doll_eye_normal, image(R.id.faceImage));
        assertPlaying("idle_sound.mp3");
    }

    @Test
    public void scanningWithAFaceInViewIsGameOverThenTheRestartPanel() throws Exception {
        // No frame is fed, yet the first scan ends the round: until a face has come and gone, the
        // activity counts one as in view.
        start();
        click(R.id.startButton);
        idle(5);
        assertTrue(shown(R.id.overLayout));
        assertPlaying("fly.mp3");
        // The restart panel is expected only after a pause and a resume.
        controller.pause().resume();
        assertTrue(shown(R.id.restartLayout));
        // 4 s later the ad choice shows and you_died plays. Lost at 5 s, the round shows no store
        // link; the next test shows it after 216 s.
        idle(4);
        assertTrue(shown(R.id.watchAdButton) && shown(R.id.orLabel));
        assertFalse(shown(R.id.overLayout) || shown(R.id.storeLinkButton));
        assertPlaying("you_died.mp3");
    }

    @Test
    public void leavingMidRoundPast214SecondsLosesWithTheStoreLink() throws Exception {
        startRoundWithNoFaceInView();
        idle(216);
        // Pausing in the middle of a running round counts as a loss.
        controller.pause();
        assertTrue(shown(R.id.overLayout));
        controller.resume();
        assertTrue(shown(R.id.restartLayout));
        idle(4);
        assertTrue(shown(R.id.restartLayout) && shown(R.id.storeLinkButton));
    }

    @Test
    public void clockRunningOutShowsFinishThenSurvivePanel() throws Exception {
        startRoundWithNoFaceInView();
        // 302 s outlast the 300 s clock; the finish panel shows while cash plays, and 2 s later
        // the survive panel replaces it.
        idle(302);
        assertTrue(shown(R.id.finishLayout));
        assertPlaying("cash");
        idle(2);
        assertTrue(shown(R.id.surviveLayout));
        assertFalse(shown(R.id.finishLayout));
        assertPlaying("you_survived.mp3");
    }

    @Test
    public void watchedAdContinuesTheClockOnce() throws Exception {
        start();
        click(R.id.startButton);
        // Death comes at 5 s, and by 9 s the restart panel offers the ad.
        idle(9);
        click(R.id.watchAdButton);
        assertFalse(shown(R.id.restartLayout));
        assertTrue(shown(R.id.startLayout));
        click(R.id.startButton);
        // The continued round keeps 04:55, the time the first round ended at.
        assertEquals("04:55", timer());
        idle(9);
        // After a second death the ad button is hidden. performClick still works on a hidden view,
        // and it gets the snackbar because no ad is ready.
        assertFalse(shown(R.id.watchAdButton));
        click(R.id.watchAdButton);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("No Ad available at the moment! Please try again!", snackbar.getText().toString());
    }

    @Test
    public void playAgainResetsToAFullClockWithOrWithoutAnAd() throws Exception {
        start();
        click(R.id.startButton);
        idle(9);
        // Play again from the restart panel; a face must come and go before Start, or the new
        // round ends at the first scan.
        click(R.id.unlockAdButton);
        assertTrue(shown(R.id.startLayout));
        assertFalse(shown(R.id.restartLayout));
        faceComesAndGoes();
        click(R.id.startButton);
        assertEquals("05:00", timer());
        // 304 s cover the clock and the 2 s finish panel, which brings the survive panel with its
        // restore button.
        idle(304);
        click(R.id.restoreAdButton);
        assertTrue(shown(R.id.startLayout));
        assertFalse(shown(R.id.surviveLayout));
        click(R.id.startButton);
        assertEquals("05:00", timer());
    }

    @Test
    public void exitButtonsCloseTheScreen() {
        start();
        click(R.id.exitButton);
        assertTrue(activity.isFinishing());
        // A fresh activity is built, and the second exit button finishes it as well.
        start();
        click(R.id.finishExitButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeButtonsOpenTheMarketOrTheWebListing() {
        start();
        // The store button opens a market: URI.
        click(R.id.storeButton);
        assertEquals(Uri.parse("market://details?id=io.telrivia.squid_game"),
                shadowOf(activity).getNextStartedActivity().getData());
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=io.telrivia.squid_game"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // checkActivities(true) makes startActivity fail for an intent that nothing resolves, so
        // the browser entry above is what lets the web listing open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.storeLinkButton);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bannerShowsWhenFilledOrRetriesOnce8SecondsLater() {
        start();
        ViewGroup banner = activity.findViewById(R.id.topBannerContainer);
        assertTrue(shown(R.id.topBannerContainer) && banner.getChildAt(0) instanceof AdView);
        ((AdView) banner.getChildAt(0)).loadAd(new AdRequest.Builder().build());
        // A second load on a filled banner leaves exactly one AdView in the container.
        idle(0);
        assertEquals(1, banner.getChildCount());
        AdView.setFillsRequests(false);
        // With filling off, a freshly built activity hides the container.
        start();
        assertFalse(shown(R.id.topBannerContainer));
        AdView.setFillsRequests(true);
        // After 8 s the retried request is filled: the container shows again, still with one
        // child.
        idle(8);
        assertTrue(shown(R.id.topBannerContainer));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.topBannerContainer)).getChildCount());
    }

    @Test
    public void cameraChoiceIsSaved() {
        start();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // setUp registers only a front camera, so the saved choice is front-facing.
        assertTrue(state.getBoolean("IsFrontFacing"));
    }
}
