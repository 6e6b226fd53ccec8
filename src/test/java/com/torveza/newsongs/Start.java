/*
 * Runs the app once, outside the test suite, and reports what it shows. main runs this class
 * through JUnit. The test launches the activity, prints the title, each row title and the track
 * line, then renders the window into a PNG.
 */
package com.torveza.newsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: Robolectric hosts it, AppHost does the system's part. Prints what the screen
 * shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Prints each failure's stack trace, then exits with 0 on success and 1 on any failure.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost();
		Audio539349 activity = host.launch().get();
		System.out.println("Title: " + activity.getTitle());
		ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.track_row_title)).getText());
		}
		System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText() + "  "
				+ ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
				+ ((TextView) activity.findViewById(R.id.time_total)).getText());
		View window = activity.getWindow().getDecorView();
		// Sized to the laid-out decor view; the NATIVE graphics mode lets the drawing produce real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and opening it fails if target doesn't
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/screen.png");
		host.close();
	}
}
