/*
 * Maps the seek bar position to a voice gain one higher, stores it on the shared SIP provider,
 * then asks the call screen to refresh its gain views and apply the new value.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class CallFrameOrgGainSeekListener implements SeekBar.OnSeekBarChangeListener {
  private final CallFrameGUIActivity activity;

  CallFrameOrgGainSeekListener(CallFrameGUIActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Offset by one so position 0 gives gain 1; position 4 gives 5.
    int gain = progress + 1;
    SIPProvider.getInstance().orgVoiceGain = gain;
    CallFrameGUIActivity.refreshGainViews(activity, seekBar);
    CallFrameGUIActivity.applyGainToViews(activity, seekBar, gain);
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) { }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) { }
}
