/*
 * Keeps SIPProvider's terVoiceGain in step with the call screen's ter gain bar: every progress
 * change, by the user or by code, stores progress plus one and updates that bar's label.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class CallFrameTerGainSeekListener implements SeekBar.OnSeekBarChangeListener {
  private final CallFrameGUIActivity activity;

  CallFrameTerGainSeekListener(CallFrameGUIActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Gain is progress plus one: progress 0 gives gain 1, progress 4 gives gain 5.
    int gain = progress + 1;
    // Stored before either view update runs.
    SIPProvider.getInstance().terVoiceGain = gain;
    CallFrameGUIActivity.refreshGainViews(activity, seekBar);
    CallFrameGUIActivity.applyGainToViews(activity, seekBar, gain);
  }

  /**
   * Touch start and stop need no action, since the gain is stored on every progress step.
   */
  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) { }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) { }
}
