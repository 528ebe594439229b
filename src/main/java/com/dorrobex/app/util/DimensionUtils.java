/*
 * Converts pixel sizes to dp using the system display density.
 */
package com.dorrobex.app.util;

import android.content.res.Resources;

public class DimensionUtils {

	/**
	 * Pixels to dp with the display's density, rounded to the nearest dp.
	 */
	public static int pxToDp(int px) {
		return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
	}

}
