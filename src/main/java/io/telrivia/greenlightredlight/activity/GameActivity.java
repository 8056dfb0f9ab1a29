/*
 * Runs a timed five-minute round in which a camera face detector watches the player while the
 * screen switches between a calm doll and a red-eyed scanning doll. Face callbacks, a one-second
 * CountDownTimer and the Activity lifecycle all feed into setGameState, which stores the state and
 * lets applyStateUi choose the screen, sound and doll images for it. The timer works through a
 * schedule of timed steps built by buildSchedule, switching between idle and scanning as each
 * step's duration runs out, and ends the round on a finish screen. Face events during scanning, or
 * leaving the app mid-round, end it in game over. From there, ads either continue the round with
 * the time already played or reset to the waiting screen.
 */
package io.telrivia.greenlightredlight.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.example.squid_game.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.LargestFaceFocusingProcessor;
import com.google.android.material.snackbar.Snackbar;

import app.ads.helper.manager.AdCallback;
import app.ads.helper.manager.AdManager;

import io.telrivia.greenlightredlight.vision.CameraSourcePreview;
import io.telrivia.greenlightredlight.vision.FaceTracker;
import io.telrivia.greenlightredlight.vision.GraphicOverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class GameActivity extends AppCompatActivity {

    private CameraSourcePreview preview;
    private GraphicOverlay faceOverlay;
    private CameraSource cameraSource;

    /**
     * Picks the front camera and the single-face tracker that reports to faceListener; the
     * detector settings and the CameraSource facing both branch on it, and onSaveInstanceState
     * stores it.
     */
    private boolean frontFacing = true;
    /**
     * Current screen of the game; it should change only through setGameState so that applyStateUi
     * runs for each change, and faceListener reads it to decide what a face event means.
     */
    private GameState gameState = GameState.WaitingFace;
    /**
     * Last face presence reported by the tracker; showDollScanning reads it so that a face already
     * in view when scanning starts ends the round at once.
     */
    private boolean faceVisible = true;
    private MediaPlayer mediaPlayer;
    private CountDownTimer gameTimer;

    /**
     * Seconds spent in the head step of schedule; each tick increments it, and advanceSchedule
     * compares it with the step's duration and zeroes it on each step change.
     */
    private int segmentTicks;
    /**
     * Set after a rewarded ad is watched; it hides the watch-ad choice on the next restart screen
     * and stops onResume from reopening that screen, and resetToWaiting clears it.
     */
    private boolean adUnlocked;
    /**
     * Banner retry flag; the first delayed retry after a failed load sets it, so later failures do
     * not reload again.
     */
    private boolean adVisible;
    /**
     * Remaining steps of the round; index 0 is the step in progress, and finished steps are
     * removed from the front.
     */
    private ArrayList<GameStep> schedule = new ArrayList<>();
    /**
     * Seconds of the round already played, -1 before the first tick; it is kept across a rewarded
     * restart so the timer resumes with the time left, and resetToWaiting returns it to -1.
     */
    private int elapsedSeconds = -1;

    /**
     * Tracker callbacks may arrive off the main thread, so each one moves to the UI thread before
     * touching views or gameState; isTrackingEnabled is the exception and reads gameState
     * directly.
     */
    private final FaceTracker.FaceTrackerListener faceListener = new FaceTracker.FaceTrackerListener() {
        @Override
        public void onFaceShown() {
            runOnUiThread(() -> {
                faceVisible = true;
                switch (gameState) {
                    case WaitingFace:
                        // A face coming into view while waiting disables the start button;
                        // onFaceHidden and onFaceUpdate enable it again.
                        showWaitingScreen(false);
                        break;
                    case DollScanning:
                        // A face appearing while the doll scans ends the round.
                        setGameState(GameState.GameOver);
                        break;
                }
            });
        }

        @Override
        public void onFaceUpdate(boolean visible) {
            runOnUiThread(() -> {
                switch (gameState) {
                    case WaitingFace:
                        showWaitingScreen(true);
                        break;
                    case DollScanning:
                        // During scanning, an update ends the round only when the tracker flags
                        // the face as not visible.
                        if (!visible)
                            setGameState(GameState.GameOver);
                        break;
                }
            });
        }

        @Override
        public void onFaceHidden() {
            runOnUiThread(() -> {
                faceVisible = false;
                switch (gameState) {
                    case WaitingFace:
                        showWaitingScreen(true);
                        break;
                }
            });
        }

        @Override
        public boolean isTrackingEnabled() {
            // Face events count only while waiting or scanning; in the idle, over and finish
            // states the tracker is told to ignore them.
            return Arrays.asList(GameState.WaitingFace, GameState.DollScanning).contains(gameState);
        }
    };

    /**
     * Wires the eight buttons of the game layouts. The two interstitial buttons reset to the
     * waiting screen whatever the ad outcome, while the watch-ad button goes through
     * requestRewardedAd.
     */
    private final void bindButtons() {
        ((AppCompatButton) findViewById(R.id.startButton))
                .setOnClickListener(v -> startGame());
        ((AppCompatButton) findViewById(R.id.exitButton))
                .setOnClickListener(v -> finishActivity());
        ((AppCompatButton) findViewById(R.id.unlockAdButton))
                .setOnClickListener(v -> AdManager.Companion.getInstance().showInterstitialAd(this, new AdCallback() {
                    @Override
                    public void onResult(boolean isAvailable) {
                        resetToWaiting();
                    }
                }));
        ((AppCompatButton) findViewById(R.id.watchAdButton))
                .setOnClickListener(v -> requestRewardedAd());
        ((AppCompatButton) findViewById(R.id.storeLinkButton))
                .setOnClickListener(v -> openStoreListing());
        ((AppCompatButton) findViewById(R.id.restoreAdButton))
                .setOnClickListener((v) -> AdManager.Companion.getInstance().showInterstitialAd(this, new AdCallback() {
                    @Override
                    public void onResult(boolean isAvailable) {
                        resetToWaiting();
                    }
                }));
        ((AppCompatButton) findViewById(R.id.finishExitButton))
                .setOnClickListener(v -> finishActivity());
        ((AppCompatButton) findViewById(R.id.storeButton))
                .setOnClickListener(v -> openStoreListing());
    }

    /**
     * Builds the face detector and attaches the processor that turns detections into tracker
     * callbacks. Front mode follows only the largest face with one tracker wired to faceListener.
     * Rear mode gives each face its own tracker with no listener, so game events come only from
     * front mode.
     */
    private final FaceDetector createDetector(Context context) {
        FaceDetector.Builder builder = new FaceDetector.Builder(context);
        builder.setLandmarkType(FaceDetector.ALL_LANDMARKS);
        builder.setClassificationType(FaceDetector.ALL_CLASSIFICATIONS);
        builder.setTrackingEnabled(true);
        builder.setMode(FaceDetector.FAST_MODE);
        builder.setProminentFaceOnly(frontFacing);
        // The minimum face size is relative to the frame width, so in front mode a face must be
        // larger in the frame to be detected than with the rear camera.
        builder.setMinFaceSize(frontFacing ? .35f : 0.15f);
        FaceDetector detector = builder.build();
        Detector.Processor<Face> processor;
        if (frontFacing) {
            // For front facing mode
            FaceTracker tracker = new FaceTracker(faceOverlay);
            tracker.setFaceTrackerListener(faceListener);
            processor = new LargestFaceFocusingProcessor.Builder(detector, tracker).build();
        } else {
            // For rear facing mode, a factory is used to create per-face tracker instances.
            MultiProcessor.Factory<Face> factory = face -> new FaceTracker(faceOverlay);
            processor = new MultiProcessor.Builder<>(factory).build();
        }
        detector.setProcessor(processor);
        // The detector is returned even when its dependencies are not yet available.
        if (!detector.isOperational()) {
            Log.w("GooglyEyes", "Face detector dependencies are not yet available.");

            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver only reads the sticky low-storage broadcast; a non-null
            // result means storage is low.
            Intent hasLowStorage = registerReceiver(null, lowStorageFilter);

            if (hasLowStorage != null) {
                Toast.makeText(this, io.telrivia.squid_game.R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("GooglyEyes", getString(io.telrivia.squid_game.R.string.low_storage_error));
            }
        }
        return detector;
    }

    /**
     * Every state change goes through here so the matching screen is applied at once; calling it
     * with the current state runs that screen's effects, such as sounds, again.
     */
    private final void setGameState(GameState state) {
        gameState = state;
        applyStateUi();
    }

    private final void finishActivity() {
        finish();
    }

    /**
     * When the rewarded ad completes, the restart screen is swapped for the start screen without
     * resetting elapsedSeconds, so pressing start continues the round with the time left;
     * otherwise a snackbar reports that no ad is available.
     */
    private final void requestRewardedAd() {
        AdManager.Companion.getInstance().showRewardedAd(GameActivity.this, new AdCallback() {
            @Override
            public void onResult(boolean isLoaded) {
                if (isLoaded) {
                    adUnlocked = true;
                    ((ConstraintLayout) findViewById(R.id.restartLayout)).setVisibility(View.GONE);
                    ((ConstraintLayout) findViewById(R.id.startLayout)).setVisibility(View.VISIBLE);
                    return;
                }
                Snackbar.make((ConstraintLayout) findViewById(R.id.restartLayout),
                        "No Ad available at the moment! Please try again!",
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        });
    }

    private final void startGameTimer() {
        // The length covers the unplayed seconds: with elapsedSeconds at -1 it is 301000 ms, and
        // after a rewarded restart at 120 it is 180000 ms.
        long time = (300 - elapsedSeconds) * 1000L;
        // Cancelling the old timer first stops two timers from both incrementing elapsedSeconds.
        if (gameTimer != null) gameTimer.cancel();
        gameTimer = (new CountDownTimer(time, 1000L) {
            @Override
            public void onFinish() {
                // Reaching the end of the countdown counts as surviving the round, even if
                // schedule still holds steps.
                setGameState(GameState.GameFinish);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                elapsedSeconds++;
                segmentTicks++;
                showRemainingTime(elapsedSeconds);
                advanceSchedule();
            }
        }).start();
    }

    /**
     * Moves to the next step once segmentTicks reaches the head step's duration. When the last
     * step is removed nothing changes until the next tick, which finds the list empty and calls
     * showGameFinish directly without changing gameState.
     */
    private final void advanceSchedule() {
        if (schedule.size() == 0) {
            showGameFinish();
        } else if (segmentTicks >= schedule.get(0).getDuration()) {
            schedule.remove(0);
            segmentTicks = 0;
            if (schedule.size() > 0) {
                setGameState(schedule.get(0).isScanning() ? GameState.DollScanning : GameState.DollIdle);
            }
        }
    }

    // Alternates idle and scanning steps, each scanning step one second longer than the last.
    private final void buildSchedule() {
        schedule.clear();
        int secondsElapsed = 0;
        int segmentSeconds = 5;
        // The loop stops after 17 pairs, when the count reaches 306 (after 16 pairs it is 280).
        // The steps actually last 85 idle plus 238 scanning seconds, 323 in all, so the 301-second
        // timer ends the round before the list empties.
        do {
            schedule.add(new GameStep(false, 5, "idle_sound.mp3"));
            secondsElapsed += 5;
            // The count adds 5 plus segmentSeconds before the increment, while the scanning step
            // gets the incremented value: the first pair counts 10 seconds but lasts 11.
            secondsElapsed += segmentSeconds;
            segmentSeconds += 1;
            schedule.add(new GameStep(true, segmentSeconds, "scanning_sound.mp3"));
        } while (secondsElapsed < 300);
    }

    /**
     * Starts or resumes a round. The step counter and schedule are reset but elapsedSeconds is
     * kept, so after a reset the clock counts from -1 and after a rewarded ad from the time
     * already played. The first step is idle, so the round opens in DollIdle.
     */
    private final void startGame() {
        segmentTicks = 0;
        ((ConstraintLayout) findViewById(R.id.startLayout)).setVisibility(View.GONE);
        ((ConstraintLayout) findViewById(R.id.surviveLayout)).setVisibility(View.GONE);
        buildSchedule();
        startGameTimer();
        setGameState(schedule.get(0).isScanning() ? GameState.DollScanning : GameState.DollIdle);
    }

    /**
     * Shows the Play services error dialog with request code 9001 when the services are
     * unavailable, but still tries to start the preview. cameraSource is null until permission is
     * granted, and then nothing starts; a failed start releases the source and nulls it so later
     * calls skip it.
     */
    private final void startCameraSource() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001).show();
        }
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, faceOverlay);
            } catch (IOException e) {
                Log.e("GooglyEyes", "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * The banner container stays hidden until a load succeeds.
     */
    @SuppressLint("MissingPermission")
    private final void loadBannerAd() {
        ((LinearLayoutCompat) findViewById(R.id.topBannerContainer)).setVisibility(View.GONE);
        final AdRequest adRequest = new AdRequest.Builder().build();
        final AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // A failed load hides the container and retries once after 8 seconds. The first
                // retry finds adVisible false, reloads and sets it, so a second failure only hides
                // the banner.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    if (!isAdVisible()) {
                        adView.loadAd(adRequest);
                    }
                    setAdVisible(true);
                }, 8 * 1000);
                ((LinearLayoutCompat) findViewById(R.id.topBannerContainer))
                        .setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                ((LinearLayoutCompat) findViewById(R.id.topBannerContainer))
                        .setVisibility(View.VISIBLE);
                // The view is added only on the first successful load; a later load of the same
                // AdView must not add it again, because a view can have only one parent.
                if (adView.getParent() == null)
                    ((LinearLayoutCompat) findViewById(R.id.topBannerContainer)).addView(adView);
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Returns to the start screen: calm doll, only the start layout shown and the clock reset to
     * 05:00, with the start button enabled as the caller asks.
     */
    private final void showWaitingScreen(boolean enableStart) {
        updateDollFace(true);
        ((ConstraintLayout) findViewById(R.id.startLayout)).setVisibility(View.VISIBLE);
        ((ConstraintLayout) findViewById(R.id.restartLayout)).setVisibility(View.GONE);
        ((ConstraintLayout) findViewById(R.id.surviveLayout)).setVisibility(View.GONE);
        ((ConstraintLayout) findViewById(R.id.overLayout)).setVisibility(View.GONE);
        showRemainingTime(0);
        ((AppCompatButton) findViewById(R.id.startButton)).setEnabled(enableStart);
    }

    /**
     * Stops the clock, plays the asset named cash, then after 2 seconds swaps the finish layout
     * for the survive layout. It runs from the GameFinish state and also directly from
     * advanceSchedule when the schedule empties.
     */
    private final void showGameFinish() {
        if (gameTimer != null) gameTimer.cancel();
        ((ConstraintLayout) findViewById(R.id.finishLayout)).setVisibility(View.VISIBLE);
        playSound("cash");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ((ConstraintLayout) this.findViewById(R.id.finishLayout)).setVisibility(View.GONE);
            ((ConstraintLayout) this.findViewById(R.id.surviveLayout)).setVisibility(View.VISIBLE);
            playSound("you_survived.mp3");
        }, 2 * 1000);
    }

    /**
     * Stops the clock and shows the game-over layout with its sound, then after 4 seconds opens
     * the restart screen.
     */
    private final void showGameOver() {
        if (gameTimer != null) gameTimer.cancel();
        ((ConstraintLayout) findViewById(R.id.overLayout)).setVisibility(View.VISIBLE);
        playSound("fly.mp3");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showRestartLayout();
            playSound("you_died.mp3");
        }, 4 * 1000);
    }

    private final void showRestartLayout() {
        ((ConstraintLayout) findViewById(R.id.restartLayout)).setVisibility(View.VISIBLE);
        ((ConstraintLayout) findViewById(R.id.overLayout)).setVisibility(View.GONE);
        ((AppCompatButton) findViewById(R.id.watchAdButton)).setVisibility(adUnlocked ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.orLabel)).setVisibility(adUnlocked ? View.GONE : View.VISIBLE);
        ((AppCompatButton) findViewById(R.id.storeLinkButton)).setVisibility(elapsedSeconds * 1.4 > 300 ? View.VISIBLE : View.GONE);
    }

    private final void playSound(String filename) {
        // The previous player is released before the next sound replaces it, so only one plays at a
        // time.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = createPlayer(GameActivity.this, filename);
    }

    /**
     * Returns null when the asset cannot be opened or prepared. playSound then holds null, and its
     * next call skips the release.
     */
    private static final MediaPlayer createPlayer(Context context, String filename) {
        MediaPlayer player;
        try {
            // openFd works only for assets stored uncompressed in the package.
            AssetFileDescriptor assetFileDescriptor = context.getResources().getAssets().openFd(filename);
            player = new MediaPlayer();
            player.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            // The descriptor has already been closed after setDataSource; prepare blocks the
            // calling thread until the sound is ready, then start plays it.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            player = null;
        }
        return player;
    }

    /**
     * Shows the calm doll and plays the head step's sound only if that step is idle and has a
     * sound.
     */
    private final void showDollIdle() {
        ((ConstraintLayout) findViewById(R.id.startLayout)).setVisibility(View.GONE);
        updateDollFace(true);
        if (schedule.size() > 0 && !schedule.get(0).isScanning()) {
            if (schedule.get(0).getSound() != null) {
                playSound(schedule.get(0).getSound());
            }
        }
    }

    /**
     * Entering scanning with a face already in view ends the round at once, before the red eyes or
     * scanning sound appear; otherwise the doll turns red and the head step's sound plays.
     */
    private final void showDollScanning() {
        if (faceVisible) {
            setGameState(GameState.GameOver);
        } else {
            ((ConstraintLayout) findViewById(R.id.startLayout)).setVisibility(View.GONE);
            updateDollFace(false);
            if (schedule.size() > 0 && schedule.get(0).isScanning()) {
                if (schedule.get(0).getSound() != null) {
                    playSound(schedule.get(0).getSound());
                }
            }
        }
    }

    /**
     * Clears everything a rewarded ad would carry over (the unlock, the seconds played and the
     * step counter), then shows the waiting screen.
     */
    private final void resetToWaiting() {
        adUnlocked = false;
        elapsedSeconds = -1;
        segmentTicks = 0;
        setGameState(GameState.WaitingFace);
    }

    /**
     * Builds the camera source around the detector. It is only created here; startCameraSource,
     * called from onResume, starts it. The requested 320x240 preview and 60 fps are requests the
     * camera may adjust to supported values.
     */
    private final void initCameraSource() {
        Context context = getApplicationContext();
        FaceDetector detector = createDetector(context);
        cameraSource = new CameraSource.Builder(context, detector)
                .setFacing(frontFacing ? CameraSource.CAMERA_FACING_FRONT :
                        CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(320, 240)
                .setRequestedFps(60.0f)
                .setAutoFocusEnabled(true)
                .build();
    }

    /**
     * true shows the calm doll with square icons, false shows the red-eyed doll with triangle
     * icons; each view is looked up and skipped if the layout lacks it.
     */
    private final void updateDollFace(boolean ok) {
        if (ok) {
            ImageView faceImage = findViewById(R.id.faceImage);
            if (faceImage != null) {
                faceImage.setImageResource(io.telrivia.squid_game.R.drawable.doll_eye_normal);
            }
            ImageView faceIndication = findViewById(R.id.faceIndication);
            if (faceIndication != null) {
                faceIndication.setImageResource(io.telrivia.squid_game.R.drawable.icon_square);
            }
            ImageView faceIcon = findViewById(R.id.faceIcon);
            if (faceIcon != null) {
                faceIcon.setImageResource(io.telrivia.squid_game.R.drawable.icon_square);
            }
        } else {
            ImageView faceImage = findViewById(R.id.faceImage);
            if (faceImage != null) {
                faceImage.setImageResource(io.telrivia.squid_game.R.drawable.doll_eye_red);
            }
            ImageView faceIndication = findViewById(R.id.faceIndication);
            if (faceIndication != null) {
                faceIndication.setImageResource(io.telrivia.squid_game.R.drawable.icon_triangle);
            }
            ImageView faceIcon = findViewById(R.id.faceIcon);
            if (faceIcon != null) {
                faceIcon.setImageResource(io.telrivia.squid_game.R.drawable.icon_triangle);
            }
        }
    }

    /**
     * Shows the time left as mm:ss from the seconds played: 75 played leaves 225, shown as 03:45,
     * and 0 shows 05:00.
     */
    private final void showRemainingTime(int timeInSeconds) {
        int time = 300 - timeInSeconds;
        int seconds = time % 60;
        int minutes = time / 60;
        TextView timerView = findViewById(R.id.timerView);
        String timeStr = String.format("%02d:%02d", minutes, seconds);
        timerView.setText(timeStr);
    }

    /**
     * Request code 2 ties this request to onRequestPermissionsResult. When Android asks for a
     * rationale, a dialog explains first and its OK button makes the same request.
     */
    private final void requestCameraPermission() {
        Log.w("GooglyEyes", "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (!ActivityCompat.shouldShowRequestPermissionRationale(GameActivity.this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(GameActivity.this, permissions, 2);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(io.telrivia.squid_game.R.string.permission_camera_rationale)
                .setPositiveButton(io.telrivia.squid_game.R.string.ok, (dialog, id) -> ActivityCompat.requestPermissions(GameActivity.this, permissions, 2))
                .show();
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        GameActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(io.telrivia.squid_game.R.layout.activity_game);

        preview = findViewById(io.telrivia.squid_game.R.id.preview);
        faceOverlay = findViewById(io.telrivia.squid_game.R.id.faceOverlay);

        // Applies the initial WaitingFace screen before the buttons are wired.
        applyStateUi();
        bindButtons();
        loadBannerAd();
        // Interstitial and rewarded ads are loaded in advance so the game-over buttons can show
        // them later.
        AdManager.Companion.getInstance().loadInterstitialAd(GameActivity.this.getApplicationContext());
        AdManager.Companion.getInstance().loadRewardedAd(GameActivity.this.getApplicationContext());

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int code = androidx.core.content.ContextCompat.checkSelfPermission(GameActivity.this, Manifest.permission.CAMERA);
        // With permission granted the camera source is built now; otherwise
        // onRequestPermissionsResult builds it once the user grants it.
        if (PackageManager.PERMISSION_GRANTED == code) {
            initCameraSource();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Maps each state to the method that sets up its screen; this is the one place where a state
     * change takes visible effect.
     */
    private final void applyStateUi() {
        switch (gameState) {
            case WaitingFace:
                showWaitingScreen(true);
                break;
            case DollIdle:
                showDollIdle();
                break;
            case DollScanning:
                showDollScanning();
                break;
            case GameOver:
                showGameOver();
                break;
            case GameFinish:
                showGameFinish();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
        // On returning during game over, the restart screen is shown directly rather than after
        // showGameOver's delay; after a rewarded unlock the start screen stays instead.
        if (gameState == GameState.GameOver && !adUnlocked) {
            showRestartLayout();
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        preview.stop();
        if (mediaPlayer != null) mediaPlayer.stop();
        if (gameTimer != null) gameTimer.cancel();
        // Leaving mid-round counts as a loss: idle or scanning becomes game over, and the timer is
        // already cancelled so no ticks run while away.
        if (gameState == GameState.DollScanning ||
                gameState == GameState.DollIdle
        ) {
            setGameState(GameState.GameOver);
        }
    }

    /**
     * Releases the resources associated with the camera source.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) mediaPlayer.release();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 belongs to the camera request; other codes go to the superclass.
        if (requestCode != 2) {
            Log.d("GooglyEyes", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array is treated the same as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("GooglyEyes", "Camera permission granted - initialize the camera source");
            initCameraSource();
            return;
        }

        Log.e("GooglyEyes", "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length != 0 ? grantResults[0] : "(empty)"));

        // Without the camera the game cannot run, so the dialog's OK button closes the activity.
        DialogInterface.OnClickListener listener = (dialog, id) -> finish();

        new AlertDialog.Builder(this)
                .setMessage(io.telrivia.squid_game.R.string.no_camera_permission)
                .setPositiveButton(io.telrivia.squid_game.R.string.ok, listener)
                .show();
    }

    /**
     * Saves whether the front-facing camera is used.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the key IsFrontFacing.
        savedInstanceState.putBoolean("IsFrontFacing", frontFacing);
    }

    /**
     * Opens the store app through the market scheme and falls back to the web store page when no
     * app handles that scheme.
     */
    public final void openStoreListing() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "io.telrivia.squid_game")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "io.telrivia.squid_game")));
        }
    }

    public final void setAdVisible(boolean b) {
        this.adVisible = b;
    }

    public final boolean isAdVisible() {
        return adVisible;
    }

}
