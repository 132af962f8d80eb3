/*
 * Runs the app from launch as a new user: the harness starts its switch, the test answers the
 * operator code dialog, waits for the main tabs, then prints the screen's texts and renders the
 * root's decor view into a 480x800 PNG. The harness is stopped in the finally block, so the switch
 * and service are shut down even when a wait times out.
 */
package com.elvalio.itelmobiledialer;

import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.OperatorSwitch;

/**
 * The start command (README): the stand-in switch, then the app as a new user starts it, up to the main tabs.
 * Prints what the screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHarness harness = new AppHarness();
		try {
			harness.launch();
			// The dialog may only show after later looper work, so the test polls until the latest
			// dialog exists and is showing instead of reading it once.
			waitUntil("the operator code dialog", () -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().isShowing());
			Dialog dialog = ShadowDialog.getLatestDialog();
			System.out.println("Asked for: " + AppHarness.texts(dialog.getWindow().getDecorView()));
			((EditText) dialog.findViewById(R.id.operator_code)).setText(OperatorSwitch.DEFAULT_OPERATOR_CODE);
			dialog.findViewById(R.id.button_ok).performClick();
			waitUntil("the main tabs", () -> harness.tabs().getTabWidget().getTabCount() > 0);
			AppHarness.idle();
			System.out.println("Screen: " + AppHarness.screenTexts(harness.root));
			View screen = harness.root.getWindow().getDecorView();
			// The decor view is measured and laid out at exactly the bitmap's 480x800 before
			// drawing, so the drawing fills the bitmap; NATIVE graphics mode lets the canvas draw
			// real pixels.
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File file = new File(System.getProperty("user.dir"), "target/start-screen.png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file);
		} finally {
			harness.stop();
		}
	}
}
