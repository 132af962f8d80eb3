/*
 * Callback that receives a single motion event.
 */
package app.video.ui;

import android.view.MotionEvent;

public interface MotionListener {
    void onMotion(MotionEvent motionEvent);
}
