package ixnofen.camera.photo.gallery.task;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool whose waiting {@link PriorityFutureTask}s are taken in the order of their
 * priorities.
 */
class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

	PriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, ThreadFactory threadFactory) {
		// The queue is unbounded, so it never fills: no threads beyond corePoolSize are started,
		// and every queued element must be Comparable.
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
				new PriorityBlockingQueue<Runnable>(), threadFactory);
	}
}
