package ixnofen.camera.photo.gallery.task;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link FutureTask} with a priority: under {@link PriorityThreadPoolExecutor} a smaller
 * priority runs first, and tasks of the same priority run in the order they were created.
 */
class PriorityFutureTask<R> extends FutureTask<R> implements Comparable<PriorityFutureTask<?>> {

	/**
	 * Shared by all tasks, so ties are broken by creation order, not by submission order.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final int priority;
	private final long sequence = SEQUENCE.getAndIncrement();

	PriorityFutureTask(int priority, Callable<R> callable) {
		super(callable);
		this.priority = priority;
	}

	@Override
	public int compareTo(PriorityFutureTask<?> other) {
		// Integer.compare avoids the overflow that subtracting priorities could cause.
		int byPriority = Integer.compare(priority, other.priority);
		return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
	}
}
