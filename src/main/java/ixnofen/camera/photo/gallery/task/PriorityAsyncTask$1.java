package ixnofen.camera.photo.gallery.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class PriorityAsyncTask$1 implements ThreadFactory {
	
	/**
	 * Numbering starts at 1: the first thread is "PriorityAsyncTask #1".
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	@Override
	public Thread newThread(Runnable r) {
		// The name carries the running number, so each pool thread can be told apart in logs and
		// dumps.
		return new Thread(r, "PriorityAsyncTask #" + threadNumber.getAndIncrement());
	}
}
