/*
 * Animation listener that, when a fade-out ends, sets both control groups of
 * VideoCallFrameActivity to INVISIBLE, so the faded controls stop being shown.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.View;
import android.view.animation.Animation;

final class HideOnFadeEndListener implements Animation.AnimationListener {
    final VideoCallFrameActivity activity;

    HideOnFadeEndListener(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    /**
     * Animation callbacks arrive on the UI thread, so the views can be changed here directly.
     */
    public void onAnimationEnd(Animation animation) {
        activity.primaryControls.setVisibility(View.INVISIBLE);
        activity.secondaryControls.setVisibility(View.INVISIBLE);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

}
