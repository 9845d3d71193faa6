package com.cyvirix.standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows keep the tabs in a list and never put them on the
 * screen; these shadows, named in robolectric.properties, replace them so that the real ones run.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
