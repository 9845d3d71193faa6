/*
 * Lazily created single entry point that forwards search, download and busy checks to one
 * downloader, always the ForSharedDownloader built by the constructor.
 */
package com.cyvirix.download2;

import com.cyvirix.download.base.BaseDownloader;
import com.cyvirix.download.forshared.ForSharedDownloader;

import java.util.List;

public class DownloadManager {
	private static DownloadManager instance = null;
	/**
	 * Static, but assigned only when the instance is constructed, so it stays null until
	 * getInstance is first called.
	 */
	private static BaseDownloader downloader = null;

	public enum DownloadStatus {
		QUEUED, DOWNLOADING, PAUSED, COMPLETED, STOPPED, RESTARTING, STARTING, ERROR
	}

	private DownloadManager() {
		downloader = new ForSharedDownloader();
	}

	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}
	
	public List<DownloadItem> search(String searchTerm, int page) {
		// Every search and download goes through the one downloader, so downloads queue on its
		// one executor.
		return downloader.search(searchTerm, page);
	}

	public void download(DownloadItem downloadItem, String downloadDirectory,
			BaseDownloader.ApiMode mode) {
		downloader.download(downloadItem, downloadDirectory, mode);
	}

	public boolean isBusy() {
		return downloader.isBusy();
	}
}
