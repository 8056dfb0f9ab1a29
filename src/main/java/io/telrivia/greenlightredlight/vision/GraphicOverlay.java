/*
 * Graphics are registered and removed from any thread. add, remove and setCameraInfo take the
 * list's lock and then post a redraw, and onDraw holds the same lock while it draws, so the list
 * cannot change in the middle of a pass. setCameraInfo supplies the frame size and facing, and
 * translateX and translateY scale from them.
 */
package io.telrivia.greenlightredlight.vision;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A view laid over the camera preview on which the tracked faces are drawn. Camera-frame
 * coordinates are scaled to the view and mirrored for the front camera.
 */
public class GraphicOverlay extends View {

    /** Something drawn on the overlay, in view coordinates given by the overlay's translate methods. */
    public interface Graphic {
        void draw(Canvas canvas, GraphicOverlay overlay);
    }

    private final List<Graphic> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    private int facing = CameraSource.CAMERA_FACING_BACK;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Graphic graphic) {
        synchronized (graphics) {
            // Duplicates are skipped, so a graphic added on every frame is drawn only once per
            // pass.
            if (!graphics.contains(graphic)) graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (graphics) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (graphics) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    public float translateX(float x) {
        // Until setCameraInfo runs, previewWidth is 0 and x passes through unscaled. Example: a
        // view 720 wide with a preview 480 wide maps x 100 to 150, or to 570 with the front
        // camera.
        float scaled = previewWidth == 0 ? x : x * getWidth() / previewWidth;
        return facing == CameraSource.CAMERA_FACING_FRONT ? getWidth() - scaled : scaled;
    }

    public float translateY(float y) {
        // Height scales in the same way, but is never mirrored.
        return previewHeight == 0 ? y : y * getHeight() / previewHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing holds the lock, so other threads calling add, remove or setCameraInfo wait until
        // the pass ends.
        synchronized (graphics) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas, this);
            }
        }
    }
}
