package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class CallFrameCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity callFrame;

	CallFrameCheckedListener(CallFrameGUIActivity callFrame) {
		this.callFrame = callFrame;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		CallFrameGUIActivity.handleCheckedChange(callFrame, isChecked);
	}
}
