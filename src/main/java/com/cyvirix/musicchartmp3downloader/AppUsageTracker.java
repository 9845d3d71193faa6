package com.cyvirix.musicchartmp3downloader;

/**
 * Counts the tab switches of this run; each one saved is a credit that a REST download spends.
 */
public class AppUsageTracker {
	/**
	 * Built eagerly at class load, so getInstance needs no locking.
	 */
	private static final AppUsageTracker instance = new AppUsageTracker();

	/**
	 * Held in memory only, so it starts at 0 on every run.
	 */
	private int tabSwitchCount = 0;

	private AppUsageTracker() {
	}

	public static AppUsageTracker getInstance() {
		return instance;
	}

	public synchronized int getSavedCount() {
		return tabSwitchCount;
	}

	public synchronized void incrementTabSwitchCount() {
		tabSwitchCount++;
	}

	/**
	 * Never goes below zero; spending with no credit left changes nothing.
	 */
	public synchronized void decrementTabSwitchCount() {
		if (tabSwitchCount > 0) {
			tabSwitchCount--;
		}
	}
}
