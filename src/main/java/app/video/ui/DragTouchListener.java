/*
 * Lets the user drag a view inside its parent's bounds and forwards confirmed single taps to the
 * video call activity. Every touch event goes first to a gesture detector, whose listener handles
 * taps, and then onTouch moves the view. posX and posY hold the view's position during a drag and
 * are zero between gestures, so a down event reloads them from the view. activePointerId records
 * which finger drives the drag, and a pointer-up passes it to another finger.
 */
package app.video.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

@SuppressLint({"NewApi"})
public final class DragTouchListener implements View.OnTouchListener {
    // -1 means no active pointer; it is set on down and cleared on cancel.
    private int activePointerId = -1;
    GestureDetectorCompat gestureDetector;
    // The bounds are recomputed on every move from the parent's current position and size.
    private float minX;
    private float maxX;
    private float minY;
    private float posX;
    private float posY;
    private View parentView;
    private View dragView;
    private float downY;
    private float downX;
    VideoCallFrameActivity activity;

    // onSingleTapConfirmed fires only after the detector rules out a double tap, so a double tap
    // does not toggle the controls; onDoubleTap consumes it and does nothing.
    final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        TapGestureListener() {
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            DragTouchListener.this.activity.handleSingleTap();
            DragTouchListener.this.activity.refreshControls();
            return true;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent event) {
            return true;
        }
    }

    @Override
    @SuppressLint({"NewApi"})
    public final boolean onTouch(View v, MotionEvent event) {
        int pointerIndex;
        float x;
        // The detector gets every event before the switch, so taps are recognised even though
        // onTouch also handles them.
        this.gestureDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.activePointerId = event.getPointerId(0);
                x = event.getX(this.activePointerId);
                float y = event.getY(this.activePointerId);
                this.downX = x;
                this.downY = y;
                // Zero means no drag has started, so the view's current position becomes the
                // starting point.
                if (this.posX == 0.0f) {
                    this.posX = this.dragView.getX();
                }
                if (this.posY == 0.0f) {
                    this.posY = this.dragView.getY();
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Clearing these makes the next down event read the view's position again.
                this.posX = 0.0f;
                this.posY = 0.0f;
                this.downX = 0.0f;
                this.downY = 0.0f;
                break;
            case MotionEvent.ACTION_MOVE:
                pointerIndex = event.findPointerIndex(this.activePointerId);
                x = event.getX(pointerIndex);
                float newY = event.getY(pointerIndex);
                // Offsets are measured from the down point, for example a down at (40,30) and a
                // move at (45,28) add 5 to posX and subtract 2 from posY.
                x -= this.downX;
                newY -= this.downY;
                this.posX += x;
                this.posY += newY;
                // keep the dragged view inside the parent's bounds
                try {
                    this.minX = this.parentView.getX();
                    this.minY = this.parentView.getY();
                    // For example, a parent at x 0 and 1080 wide with a 300-wide view gives maxX
                    // 780, so a posX of 800 becomes 780.
                    this.maxX = this.minX + this.parentView.getWidth() - this.dragView.getWidth();
                    float maxY = this.minY + this.parentView.getHeight() - this.dragView.getHeight();
                    if (this.posX < this.minX) {
                        this.posX = this.minX;
                    }
                    if (this.posX > this.maxX) {
                        this.posX = this.maxX;
                    }
                    if (this.posY < this.minY) {
                        this.posY = this.minY;
                    }
                    if (this.posY > maxY) {
                        this.posY = maxY;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                this.dragView.setX(this.posX);
                this.dragView.setY(this.posY);
                break;
            case MotionEvent.ACTION_CANCEL:
                this.activePointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (event.getPointerId(pointerIndex) == this.activePointerId) {
                    // If the lifted finger was the active one, the drag continues with the finger
                    // at index 1, or at index 0 if index 0 was lifted.
                    this.activePointerId = event.getPointerId(pointerIndex == 0 ? 1 : 0);
                    break;
                }
                break;
        }
        // Returning true claims the whole gesture, so later move and up events keep arriving here.
        return true;
    }

    public DragTouchListener(Context context, Activity activity,
                             SurfaceView dragView, RelativeLayout parentView) {
        this.dragView = dragView;
        this.parentView = parentView;
        this.gestureDetector = new GestureDetectorCompat(context, new TapGestureListener());
        // The cast throws ClassCastException if the activity is any other type.
        this.activity = (VideoCallFrameActivity) activity;
    }
}
