package utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Scales sizes made for a 720 x 1280 design to this screen.
 */
public class UIHelper {

	private static final int DESIGN_HEIGHT = 1280;
	private final int screenHeight;

	public UIHelper(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
	}

	/** A height in design pixels, in this screen's pixels. */
	public int computeHeightScale(int designPx) {
		return designPx * screenHeight / DESIGN_HEIGHT;
	}

	/** A font size drawn for a screen of the given height, in this screen's pixels. */
	public int getFontSizeByPic(int px, int designScreenHeight) {
		return px * screenHeight / designScreenHeight;
	}
}
