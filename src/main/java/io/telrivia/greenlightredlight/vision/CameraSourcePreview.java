/*
 * Starts a CameraSource on its single child SurfaceView only after two things have both happened:
 * start was called, and the surface was created. Each event sets its own flag and then calls
 * startIfReady, so whichever comes second does the start. The start clears the request, so a later
 * surface creation does not start the source again. Once the source runs, the overlay gets the
 * preview size and camera facing, which it needs to map face coordinates onto the view.
 */
package io.telrivia.greenlightredlight.vision;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/** Shows the camera source on a SurfaceView and tells the overlay the preview's size and facing. */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    private boolean surfaceAvailable;
    private boolean startRequested;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // The surface callback cannot throw, so a failed start here is only logged; an
                    // IOException from start() still reaches its caller.
                    Log.e("CameraSourcePreview", "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only availability is cleared here; the source keeps running until stop. A new
                // surface restarts it only if start was requested again.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    /** Starts the camera source once the surface exists: at once when it already does. */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        // Clearing the request first keeps a surface created later from starting the source; the
        // stored source and overlay stay. A null source means start never ran.
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (!startRequested || !surfaceAvailable) return;
        startRequested = false;
        cameraSource.start(surfaceView.getHolder());
        // The overlay always gets the short side as width. For example, a 640x480 preview is
        // passed as width 480 and height 640, whichever way the camera reports it.
        Size size = cameraSource.getPreviewSize();
        // The preview runs in portrait, so its short side is the width.
        overlay.setCameraInfo(Math.min(size.getWidth(), size.getHeight()),
                Math.max(size.getWidth(), size.getHeight()), cameraSource.getCameraFacing());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The surface covers the whole view, so the preview's on-screen size follows the layout
        // and not the camera's preview size.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
