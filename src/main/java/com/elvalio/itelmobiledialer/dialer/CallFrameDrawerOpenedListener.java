/*
 * Sets the call screen's DTMF pad toggle icon to its open image once the sliding drawer has fully
 * opened, mirroring the closed-drawer listener.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class CallFrameDrawerOpenedListener implements MultiDirectionSlidingDrawer.OnDrawerOpenListener {
	final CallFrameGUIActivity callFrame;

	CallFrameDrawerOpenedListener(CallFrameGUIActivity callFrame) {
		this.callFrame = callFrame;
	}

	@Override
	public void onDrawerOpened() {
		callFrame.dtmfPadToggle.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
	}
}
