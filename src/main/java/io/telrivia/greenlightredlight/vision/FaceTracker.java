/*
 * Takes one face's events from the vision detector and keeps the latest Face in a volatile field.
 * The detector thread writes that field and draw reads it on the UI thread. New and updated faces
 * add this tracker to the overlay, which ignores duplicates, and missing or done remove it. Each
 * event is passed on to the listener only if tracking is enabled at that moment, so the box is
 * drawn even while the listener hears nothing.
 */
package io.telrivia.greenlightredlight.vision;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

/**
 * Follows one face: draws its bounds on the overlay while it is seen, and reports its showing,
 * updates and hiding to the listener, when one is set, while the listener enables tracking.
 */
public class FaceTracker extends Tracker<Face> implements GraphicOverlay.Graphic {

    public interface FaceTrackerListener {
        void onFaceShown();

        void onFaceUpdate(boolean visible);

        void onFaceHidden();

        boolean isTrackingEnabled();
    }

    private final GraphicOverlay overlay;
    private final Paint paint = new Paint();
    private volatile Face face;
    private FaceTrackerListener listener;

    public FaceTracker(GraphicOverlay overlay) {
        this.overlay = overlay;
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
    }

    public void setFaceTrackerListener(FaceTrackerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNewItem(int id, Face face) {
        show(face);
        // Shown is reported only for a new face; every later frame that contains it reports an
        // update with true.
        if (listening()) listener.onFaceShown();
    }

    @Override
    public void onUpdate(Detector.Detections<Face> detections, Face face) {
        show(face);
        if (listening()) listener.onFaceUpdate(true);
    }

    /**
     * A frame without the face removes the box but keeps the stored Face, so a later onUpdate
     * draws it again at its new position. The listener hears update(false), not hidden.
     */
    @Override
    public void onMissing(Detector.Detections<Face> detections) {
        overlay.remove(this);
        if (listening()) listener.onFaceUpdate(false);
    }

    /**
     * The detector has ended tracking of this face; only this path reports hidden.
     */
    @Override
    public void onDone() {
        overlay.remove(this);
        if (listening()) listener.onFaceHidden();
    }

    @Override
    public void draw(Canvas canvas, GraphicOverlay overlay) {
        // The field is read once, so an update arriving mid-draw cannot mix two faces. It is null
        // until the first face arrives.
        Face current = face;
        if (current == null) return;
        PointF position = current.getPosition();
        // With the front camera, translateX mirrors, so x2 lies left of x1. Example: overlay 720
        // wide, preview 480, x 10 gives 705 and x 110 gives 555; min and max make the rectangle
        // run from 555 to 705.
        float x1 = overlay.translateX(position.x);
        float x2 = overlay.translateX(position.x + current.getWidth());
        canvas.drawRect(Math.min(x1, x2), overlay.translateY(position.y), Math.max(x1, x2),
                overlay.translateY(position.y + current.getHeight()), paint);
    }

    private void show(Face face) {
        this.face = face;
        overlay.add(this);
    }

    private boolean listening() {
        // A null listener and disabled tracking both silence the callbacks.
        return listener != null && listener.isTrackingEnabled();
    }
}
