/*
 * Swaps the call screen's DTMF pad toggle icon to its closed image once the sliding drawer has
 * finished closing, the reverse of the open listener.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class CallFrameDrawerClosedListener implements MultiDirectionSlidingDrawer.OnDrawerCloseListener {
	final CallFrameGUIActivity callFrame;

	CallFrameDrawerClosedListener(CallFrameGUIActivity callFrame) {
		this.callFrame = callFrame;
	}

	@Override
	public void onDrawerClosed() {
		callFrame.dtmfPadToggle.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
	}
}
