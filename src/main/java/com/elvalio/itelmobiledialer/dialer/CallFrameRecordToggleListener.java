/*
 * Forwards each change of the record toggle's checked state to the call screen's static handler,
 * passing the owning activity along with it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class CallFrameRecordToggleListener implements CompoundButton.OnCheckedChangeListener {
  private final CallFrameGUIActivity activity;

  CallFrameRecordToggleListener(CallFrameGUIActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    CallFrameGUIActivity.onRecordToggleChanged(activity, isChecked);
  }
}
