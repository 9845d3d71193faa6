/*
 * Template for downloaders: search and download wrap the subclass's performSearch and
 * performDownload and set busy and running flags around each call. Subclasses fill the shared
 * results list during a search.
 */
package com.cyvirix.download.base;

import com.cyvirix.download2.DownloadItem;
import com.cyvirix.download2.DownloadManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDownloader{
	private boolean busy = false;
	private boolean running = false;
	
	public static enum ApiMode{
		REST,
		WEB
	}
	
	protected List<DownloadItem> results = new ArrayList<>();
	
	protected abstract void performDownload(DownloadItem downloadItem,String downloadDirectory,ApiMode mode);
	protected abstract void performSearch(String searchTerm,int page);
	
	public boolean isBusy(){
		return this.busy;
	}
	
	/**
	 * Returns the same list object each time and clears it first, so the next search empties
	 * results a caller still holds.
	 */
	public List<DownloadItem> search(String searchTerm,int page){
		busy = true;
		results.clear();
		performSearch(searchTerm,page);
		busy = false;
		return results;	
	}
	
	
	public void download(DownloadItem downloadItem,String downloadDirectory,ApiMode mode){
		running = true;
		try {
			performDownload(downloadItem,downloadDirectory,mode);
		} catch (Exception e) {
			// Only exceptions thrown before performDownload returns reach here and mark the item
			// ERROR.
			downloadItem.setStatus(DownloadManager.DownloadStatus.ERROR);
			e.printStackTrace();
		}
		running = false;
	}
}
