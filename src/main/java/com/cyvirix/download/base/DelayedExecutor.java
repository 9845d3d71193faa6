/*
 * Runs submitted tasks one after another on a single worker and pauses a fixed delay after each
 * one finishes.
 */
package com.cyvirix.download.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DelayedExecutor {
	ExecutorService executor = Executors.newSingleThreadExecutor();
	private long delay;
	private TimeUnit unit;
	
	public DelayedExecutor(long delay,TimeUnit unit){
		this.delay = delay;
		this.unit = unit;
	}
	
	public void executeWithDelay(final Runnable runnable){
		executor.submit(new Runnable(){
			@Override
			public void run() {
				// The worker waits on join, so with a 2-second delay the next task starts at least
				// 2 seconds after this one ends.
				Thread thread = new Thread(runnable);
				thread.start();
				try {
					thread.join();
					Thread.sleep(unit.toMillis(delay));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
