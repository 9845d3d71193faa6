/*
 * Tracks one download: the search hit it came from, its metadata, target file, status and
 * progress. Changes to progress, status and final link are announced through a
 * PropertyChangeSupport, while the file path is set without an event.
 */
package com.cyvirix.download2;

import com.valsario.base.SearchItem;
import com.cyvirix.download2.DownloadManager.DownloadStatus;

import java.beans.PropertyChangeSupport;

public class DownloadItem {
	public SearchItem searchItem;
	protected String filePath;
	private String artist;
	private String album;
	private String songName;
	private String genre;
	private int progress = 0;
	private DownloadStatus status;
	private String finalLink;

	PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);


	public DownloadItem(SearchItem searchItem, String artist, String album, String genre,
			String finalLink, String songName) {
		this.searchItem = searchItem;
		this.artist = artist;
		this.album = album;
		// With no song name, one is built from artist and album, capped at 64 characters before
		// the .mp3 suffix; artist "A" and album "B" give "A-B.mp3".
		if (songName == null) {
			this.songName = artist + "-" + album;
			// shorten
			this.songName = this.songName.substring(0, Math.min(this.songName.length(), 64));
			this.songName += ".mp3";
		}else{
			this.songName = songName;
		}
		this.genre = genre;
		// Every item starts QUEUED.
		this.status = DownloadStatus.QUEUED;
		this.finalLink = finalLink;
	}
	

	public DownloadStatus getStatus() {
		return status;
	}

	public void setProgress(int progress) {
		int old = this.progress;
		this.progress = progress;
		// PropertyChangeSupport sends no event when the old and new values are equal and non-null,
		// so a repeated identical update notifies nobody.
		changeSupport.firePropertyChange("progress", old, this.progress);
	}

	public void setStatus(DownloadStatus status) {
		DownloadStatus old = this.status;
		this.status = status;
		changeSupport.firePropertyChange("status", old, status);
	}

	public void setFinalLink(String finalLink) {
		String old = this.finalLink;
		this.finalLink = finalLink;
		changeSupport.firePropertyChange("finalLink", old, this.finalLink);
	}

	public String getSongName() {
		return songName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public int getProgress() {
		return progress;
	}

	public String getFinalLink() {
		return finalLink;
	}


	public String getFilePath() {
		return filePath;
	}

	@Override
	public String toString() {
		return "songName : " + songName + "\n url : " + finalLink;
	}

}
