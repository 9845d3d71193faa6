/*
 * Searches a web file service for mp3 files and downloads a chosen item, either through an
 * OAuth-signed REST task or by fetching a preview link over the web. Downloads go to a
 * DelayedExecutor with zero delay, so they run one at a time in submission order with no pause.
 * The item's status, progress and file path are updated from that worker.
 */
package com.cyvirix.download.forshared;

import android.util.Base64;

import com.valsario.base.AbsDownloadTask;
import com.valsario.base.SearchItem;
import com.valsario.rest.RestDownloadTask;
import com.valsario.web.ForSharedWebService;
import com.valsario.web.WebSearcher;
import com.cyvirix.download.FileDownloader;
import com.cyvirix.download.base.BaseDownloader;
import com.cyvirix.download.base.DelayedExecutor;
import com.cyvirix.download2.DownloadItem;
import com.cyvirix.download2.DownloadManager.DownloadStatus;
import com.cyvirix.download2.FileNameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import oauth.signpost.basic.DefaultOAuthConsumer;

public class ForSharedDownloader extends BaseDownloader{
	public static final String TAG = ForSharedDownloader.class.getSimpleName();
	private DelayedExecutor delayedExecutor;
	public ForSharedDownloader(){
		this.delayedExecutor = new DelayedExecutor(0,TimeUnit.SECONDS);
		this.results = new ArrayList<>();
	}
	
	@Override
	public void performDownload(final DownloadItem downloadItem,final String downloadDirectory,final ApiMode mode) {
		// The download runs asynchronously, so performDownload returns at once and exceptions
		// inside never reach BaseDownloader.download; they mark the item ERROR here.
		delayedExecutor.executeWithDelay(new Runnable(){
			@Override
			public void run() {
				try {
					if (mode == ApiMode.REST) {
						downloadViaRest();
					} else {
						downloadViaWeb();
					}
				} catch (Exception e) {
					downloadItem.setStatus(DownloadStatus.ERROR);
					e.printStackTrace();
				}
			}

			private void downloadViaRest() {
				// The consumer key and secret are stored Base64-encoded and are decoded to strings
				// before the OAuth consumer is built.
				String consumerKey = "ODgwNmFiYzI5ZDJhMzI2ZGFlZDQ2ODkxOTMwODQ4OGE=";
				consumerKey = new String(Base64.decode(consumerKey, Base64.DEFAULT));
				String consumerSecret = "NmEvZRC7GuGgPAo5DRFcPjBzMZQoOPA8NQd1LKaaSWM0LvMiVNDnNG==";
				consumerSecret = new String(Base64.decode(consumerSecret, Base64.DEFAULT));
				RestDownloadTask rest = new RestDownloadTask(new DefaultOAuthConsumer(consumerKey, consumerSecret), downloadDirectory,
						downloadItem.searchItem, new AbsDownloadTask.Callback(){
							@Override
							public void updateProgress(int count, int max) {
								super.updateProgress(count, max);
								downloadItem.setStatus(DownloadStatus.DOWNLOADING);
								// Progress is count divided by max, as a percentage; for example,
								// 50 of 200 gives 25.
								downloadItem.setProgress(
										(int)(((float)count /(float) max) * 100));
							}
						});
				// A false result from call marks the item ERROR. Otherwise the task's file path is
				// stored before the status turns COMPLETED.
				if (!rest.call()) {
					downloadItem.setStatus(DownloadStatus.ERROR);
				} else {
					downloadItem.setFilePath(rest.getDownloadFilePath());
					downloadItem.setStatus(DownloadStatus.COMPLETED);
				}
			}
			
			private void downloadViaWeb() {
				try {
					// The stored link is replaced by the preview link the web service returns for
					// it, and the new link is the one downloaded.
					downloadItem.setFinalLink(ForSharedWebService.getPreviewLink(downloadItem.getFinalLink()));
					// prepareFile also stores the chosen path on the item before any bytes arrive.
					File downloadedFile = prepareFile();
					System.out.println("download start");
					boolean success = FileDownloader.downloadToFile(downloadedFile,downloadItem.getFinalLink(), new FileDownloader.ProgressListener() {
						
						@Override
						public void onStart() {
							System.out.println("beforeDownload");
							downloadItem.setStatus(DownloadStatus.DOWNLOADING);
						}
						
						@Override
						public void onProgress() {
							System.out.println("whileDownloading...");
							downloadItem.setProgress(progress);
						}

						@Override
						public void onComplete() {
							System.out.println("afterDownload");
							downloadItem.setStatus(DownloadStatus.COMPLETED);
						}
					});
					// A false result marks the item ERROR even if onStart already set DOWNLOADING.
					if(!success){
						downloadItem.setStatus(DownloadStatus.ERROR);
					}
				} catch (Exception e) {
					// Errors on the web path are caught here, so they never reach the outer catch
					// in run.
					downloadItem.setStatus(DownloadStatus.ERROR);
					e.printStackTrace();
				}
			}
			

			private File prepareFile() {
				// create directory
				File downloadDir = new File(downloadDirectory);
				if (!downloadDir.exists()) {
					downloadDir.mkdirs();
				}

				String sanitizedTerm = FileNameUtils.sanitize(downloadItem.getSongName());
				// keep only the end of the name so that directory and name
				// together stay within 124 chars
				int maxChar = 124 - downloadDirectory.length();
				// For example, a 100-character directory leaves 24 characters, so a 30-character
				// name keeps only its last 24; a shorter name is kept whole.
				int beginIndex = Math.max(sanitizedTerm.length() - (maxChar),0);				
				String fileName = sanitizedTerm.substring(beginIndex,
						sanitizedTerm.length());

				String realFilePath = downloadDir.getAbsolutePath()
						+ File.separator + fileName;
				downloadItem.setFilePath(realFilePath);
				return new File(downloadItem.getFilePath());
			}
		});
	}

	@Override
	public void performSearch(String searchTerm, int page) {
		WebSearcher webSearcher = new WebSearcher(
				"Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
		try {
			// The last argument is page * 10, so page 2 passes 20.
			for (SearchItem s : webSearcher.search(searchTerm, "mp3", "music",
					-1, -1, page * 10)) {
				try {
					// Each hit becomes a DownloadItem with empty artist, album and genre, its URL
					// as the final link and its name as the song name. A hit that fails to convert
					// is skipped.
					results.add(new DownloadItem(s,"", "", "", s.mUrl,s.mName));					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException during the search is printed, and the items added before it
			// are kept.
			e.printStackTrace();
		}
	}
}
