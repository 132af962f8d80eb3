package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.AppHarness.screenTexts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.OperatorSwitch;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void newUserTypesOperatorCodeAndReachesTheTabs() {
		RootActivity root = harness.launch();
		waitUntil("operator code dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.operator_code)).setText(OperatorSwitch.DEFAULT_OPERATOR_CODE);
		dialog.findViewById(R.id.button_ok).performClick();
		waitUntil("main tabs", () -> ((TabHost) root.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount() > 0);
		TabHost tabs = (TabHost) root.findViewById(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(2, tabs.getCurrentTab());
		assertTrue(screenTexts(root).toString(), screenTexts(root).contains("History"));
		assertEquals(OperatorSwitch.DEFAULT_OPERATOR_CODE, AppHarness.prefs().getString("op_code", ""));
	}
}
