/*
 * Passes each checked change of the mute toggle to onMuteToggleChanged, which sends start_mute
 * when checked and stop_mute otherwise.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class CallFrameMuteToggleListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity callFrame;

	CallFrameMuteToggleListener(CallFrameGUIActivity callFrame) {
		this.callFrame = callFrame;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		CallFrameGUIActivity.onMuteToggleChanged(callFrame, isChecked);
	}
}
