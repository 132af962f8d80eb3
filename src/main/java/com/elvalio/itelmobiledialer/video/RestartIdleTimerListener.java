/*
 * Animation listener that, when an animation ends, cancels the activity's current hide timer and
 * task. It then schedules a new IdleHideTask on a fresh daemon Timer to run after 5000 ms, so the
 * controls fade after idle time.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.animation.Animation;

import java.util.Timer;
import java.util.TimerTask;

final class RestartIdleTimerListener implements Animation.AnimationListener {
    final VideoCallFrameActivity activity;

    RestartIdleTimerListener(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    public void onAnimationEnd(Animation animation) {
        Timer timer = activity.hideTimer;
        TimerTask task = activity.hideTask;
        if (timer != null)
            timer.cancel();
        // A cancelled Timer can't schedule again, so a new one is made. Timer(true) runs on a
        // daemon thread, which does not keep the process alive.
        timer = new Timer(true);
        if (task != null)
            task.cancel();
        // Kept on the activity, so the next restart or the end of the call cancels them.
        activity.hideTimer = timer;
        activity.hideTask = new IdleHideTask(activity);
        timer.schedule(activity.hideTask, 5000L);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

}
