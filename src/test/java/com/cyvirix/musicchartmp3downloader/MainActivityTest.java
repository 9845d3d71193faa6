package com.cyvirix.musicchartmp3downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestCase {

	@Test
	public void showsTheFourTabsThroughTheManifestsApplication() {
		// Proves the manifest's Application class is the one in use.
		assertTrue(RuntimeEnvironment.getApplication() instanceof FMDApplication);
		String[] titles = { "Chart", "Search", "Download", "Playlist" };
		assertEquals(titles.length, tabHost.getTabWidget().getTabCount());
		for (int i = 0; i < titles.length; i++) {
			TextView title = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(titles[i], title.getText().toString());
		}
		// The chart tab, index 0, is current at start.
		assertEquals(0, tabHost.getCurrentTab());
	}
}
