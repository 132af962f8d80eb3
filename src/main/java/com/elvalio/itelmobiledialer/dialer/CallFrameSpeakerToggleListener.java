/*
 * Passes each change of the speaker toggle straight to the call screen's instance handler; the
 * button itself is not used.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class CallFrameSpeakerToggleListener implements CompoundButton.OnCheckedChangeListener {
  private final CallFrameGUIActivity activity;

  CallFrameSpeakerToggleListener(CallFrameGUIActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    activity.onSpeakerToggleChanged(isChecked);
  }
}
