/*
 * One JUnit test that asserts nothing and only reports. It calls Device.prepare before the
 * activity exists, builds Main through its whole lifecycle and lets queued and timed work run for
 * a while. It then reads the result three ways: the texts Device finds in Main, the latest toast,
 * and a PNG of the window's pixels.
 */
package com.obrivia.carinjt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obrivia.carinjt.activity.Main;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: launches Main under Robolectric as a device would (see Device), runs the
 * looper a while, prints the texts on screen and writes target/screenshot.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// This has to come before buildActivity, so whatever it sets up is already in place when
		// Main's onCreate runs.
		Device.prepare();
		// setup() takes Main through create, start, resume and visible, so the decor view is
		// attached and laid out before it is drawn below.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// The system property carinjt.seconds sets the span and defaults to 8; with
		// -Dcarinjt.seconds=3, Device.run gets 3000.
		Device.run(Long.getLong("carinjt.seconds", 8) * 1000);
		System.out.println("---- on screen ----");
		for (String text : Device.texts(main)) {
			System.out.println(text);
		}
		// ShadowToast keeps the toasts shown during the run; null means no toast was shown.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a width or height of 0 would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// This is a relative path, so the target folder must already exist under the working
		// directory, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- screenshot: target/screenshot.png ----");
	}
}
