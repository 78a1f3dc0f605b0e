/*
 * Reads the size-class bits of the screen layout: large and extra large count as tablets, small
 * and normal do not.
 */
package com.jalrito.andruniintegrbil.utils;

import android.content.Context;
import android.content.res.Configuration;

public class UIUtils {

	/**
	 * @return true when the screen's size class is large or extra large
	 */
	public static boolean isTablet(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
