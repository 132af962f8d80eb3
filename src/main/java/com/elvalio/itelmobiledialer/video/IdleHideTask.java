/*
 * Timer task that fades out both control groups only if the user has been idle for at least
 * timeoutMillis. The check and the animations are posted to the activity's handler, so they run on
 * that handler's thread.
 */
package com.elvalio.itelmobiledialer.video;

import java.util.TimerTask;

final class IdleHideTask extends TimerTask {

    final long timeoutMillis;
    final VideoCallFrameActivity activity;

    IdleHideTask(VideoCallFrameActivity activity) {
        this.activity = activity;
        timeoutMillis = 5000L;
    }

    @Override
    public void run() {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // Example: last interaction at 1000 ms and a check at 5500 ms gives 4500, which is
                // below 5000, so nothing fades.
                if (System.currentTimeMillis() - activity.lastInteractionTime >= timeoutMillis) {
                    activity.primaryControls.startAnimation(activity.primaryFadeOut);
                    activity.secondaryControls.startAnimation(activity.secondaryFadeOut);
                }
            }
        });
    }
}
