/*
 * Timer task that, when it fires, posts a Runnable to the activity's UI thread to start the
 * fade-out animations on both control groups of VideoCallFrameActivity.
 */
package com.elvalio.itelmobiledialer.video;

import java.util.TimerTask;

final class ControlsFadeTask extends TimerTask {

    final VideoCallFrameActivity activity;

    ControlsFadeTask(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The timer runs this task on its own thread, and views may only be animated from the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.primaryControls.startAnimation(activity.primaryFadeOut);
                activity.secondaryControls.startAnimation(activity.secondaryFadeOut);
            }
        });
    }
}
