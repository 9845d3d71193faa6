package com.cyvirix.download.res;

import com.cyvirix.download.R;

/**
 * String ids of the update dialog's buttons.
 */
public class StringRes {
	/**
	 * These are resource ids, not text; resolve them through a Context.
	 */
	public static final int update = R.string.update;
	public static final int cancel = R.string.cancel;
}
