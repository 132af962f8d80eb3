package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Passes every checked change of the option toggle to the activity's static handler.
 */
final class CallFrameOptionToggleListener implements CompoundButton.OnCheckedChangeListener {
  private final CallFrameGUIActivity activity;

  CallFrameOptionToggleListener(CallFrameGUIActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
    CallFrameGUIActivity.onOptionToggleChanged(activity, isChecked);
  }
}
