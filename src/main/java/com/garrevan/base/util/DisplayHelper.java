package com.garrevan.base.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

/**
 * Facts about the screen of an activity.
 */
public class DisplayHelper {

	private final Activity activity;

	public DisplayHelper(Activity activity) {
		this.activity = activity;
	}

	/** The screen shows a navigation bar: the real screen is larger than the part apps draw in. */
	public boolean hasNavigationBar() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point real = new Point();
		Point usable = new Point();
		display.getRealSize(real);
		display.getSize(usable);
		return real.x > usable.x || real.y > usable.y;
	}
}
