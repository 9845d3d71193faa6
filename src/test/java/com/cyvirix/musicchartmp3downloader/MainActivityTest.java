package com.cyvirix.musicchartmp3downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void showsTheFourTabsThroughTheManifestsApplication() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof FMDApplication);
		FMDMainActivity activity = Robolectric.buildActivity(FMDMainActivity.class).setup().get();

		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		String[] titles = { "Chart", "Search", "Download", "Playlist" };
		assertEquals(titles.length, tabHost.getTabWidget().getTabCount());
		for (int i = 0; i < titles.length; i++) {
			TextView title = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(titles[i], title.getText().toString());
		}
		assertEquals(0, tabHost.getCurrentTab());
	}
}
