package com.valsario.base;

import java.util.concurrent.Callable;

/**
 * Downloads one search item into savePath; call() answers whether it succeeded.
 */
public abstract class AbsDownloadTask implements Callable<Boolean> {
	/**
	 * In RestDownloadTask this is the folder; the file name comes from the item.
	 */
	protected final String savePath;
	protected final SearchItem item;
	protected final Callback callback;

	public AbsDownloadTask(String savePath, SearchItem item, Callback callback) {
		this.savePath = savePath;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public abstract Boolean call();

	/**
	 * Told of the bytes written so far and the whole length (-1 when the server gives none).
	 */
	public static class Callback {
		/**
		 * Does nothing by default. It is called on the thread running call(), once per chunk
		 * written.
		 */
		public void updateProgress(int count, int max) {
		}
	}
}
