package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Forwards the checked state of a call-screen toggle to the activity unchanged.
 */
final class CallFrameToggleListener implements CompoundButton.OnCheckedChangeListener {
  private final CallFrameGUIActivity activity;

  CallFrameToggleListener(CallFrameGUIActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    activity.onToggleChanged(isChecked);
  }
}
