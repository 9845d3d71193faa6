/*
 * Holds one chart song's artist and title; the constructor takes artist first, then title.
 */
package com.cyvirix.chart;

public class ChartEntry {
	private String title;
	private String artist;
	
	public ChartEntry(String artist, String title) {
		this.title = title;
		this.artist = artist;
	}
	
	public String getTitle() {
		return title;
	}
	public String getArtist() {
		return artist;
	}
	
	
}
