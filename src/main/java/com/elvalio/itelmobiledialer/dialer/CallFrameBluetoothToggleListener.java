package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Passes every checked change of the Bluetooth toggle to the activity's static handler.
 */
final class CallFrameBluetoothToggleListener implements CompoundButton.OnCheckedChangeListener {
  private final CallFrameGUIActivity activity;

  CallFrameBluetoothToggleListener(CallFrameGUIActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
    CallFrameGUIActivity.onBluetoothToggleChanged(activity, isChecked);
  }
}
