package ixnofen.camera.photo.gallery.task;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AsyncTask-like task whose future carries a priority, so that it can be
 * ordered by {@link #PRIORITY_EXECUTOR}.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> {

	/**
	 * Sizing the pool from the processor count lets it scale with the device: with 4 cores, the
	 * core size is 4 * 2 + 1 = 9 threads.
	 */
	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();
	private static final int CORE_POOL_SIZE = CPU_COUNT * 2 + 1;

	/**
	 * The maximum equals the core size, so the pool never grows past its core threads.
	 */
	private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE;

	/**
	 * Both pool executors share this factory, so their threads are numbered from one shared
	 * counter.
	 */
	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {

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
	};

	/**
	 * Bounds the shared work queue; once 128 runnables wait and all threads are busy, the
	 * ThreadPoolExecutor rejects further ones.
	 */
	private static final int POOL_WORK_QUEUE_SIZE = 128;

	private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<Runnable>(
			POOL_WORK_QUEUE_SIZE);

	/**
	 * An {@link Executor} that runs tasks in parallel on a pool of threads.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS,
			POOL_WORK_QUEUE, THREAD_FACTORY);

	/**
	 * An executor that executes tasks in the order of their priorities.
	 */
	public static final Executor PRIORITY_EXECUTOR = new PriorityThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS,
			THREAD_FACTORY);

	/**
	 * The parallel pool that the task notice counts as the normal-priority pool.
	 */
	public static final Executor PRIORITY_NORMAL_POOL_EXECUTOR = THREAD_POOL_EXECUTOR;

	/**
	 * An {@link Executor} that executes tasks one at a time in serial order.
	 */
	public static final Executor SERIAL_EXECUTOR = new DefaultSerialExecutor();

	/**
	 * One handler serves every task, so results and progress of all tasks are delivered on the
	 * thread this handler is bound to.
	 */
	private static final PriorityTaskHandler HANDLER = new PriorityTaskHandler();

	/**
	 * Used by execute; it starts as the serial executor, so tasks run one at a time unless an
	 * executor is passed explicitly.
	 */
	private static volatile Executor defaultExecutor = SERIAL_EXECUTOR;

	/**
	 * Moves PENDING to RUNNING in executeOnExecutor and to FINISHED in finish; it is volatile so
	 * the worker and handler threads see the change.
	 */
	private volatile Status status = Status.PENDING;

	/**
	 * Set by cancel and read by isCancelled from any thread; it decides in finish which callback
	 * gets the result.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean();
	/**
	 * Set by the worker as soon as it starts; postResultIfNotCancelled uses it so that a result is
	 * posted only once.
	 */
	final AtomicBoolean taskInvoked = new AtomicBoolean();

	/**
	 * Override this method to perform the work of the task on a background
	 * thread.
	 * 
	 * @param params
	 *            The parameters of the task.
	 * 
	 * @return A result, defined by the subclass of this task.
	 * 
	 * @see PriorityAsyncTask#onPreExecute()
	 * @see PriorityAsyncTask#onPostExecute(Object)
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * Runs on the thread that executes the task, before
	 * {@link #doInBackground}.
	 * 
	 * @see PriorityAsyncTask#onPostExecute(Object)
	 * @see PriorityAsyncTask#doInBackground(Object[])
	 */
	protected void onPreExecute() {
	}

	/**
	 * <p>
	 * Called through the task handler after {@link #doInBackground}. The
	 * specified result is the value returned by
	 * {@link PriorityAsyncTask#doInBackground}.
	 * </p>
	 * <p>
	 * This method won't be invoked if the task was cancelled.
	 * </p>
	 * 
	 * @param result
	 *            The result of the operation computed by
	 *            {@link PriorityAsyncTask#doInBackground}.
	 * 
	 * @see PriorityAsyncTask#onPreExecute()
	 * @see PriorityAsyncTask#doInBackground(Object[])
	 * @see PriorityAsyncTask#onCancelled(Object)
	 */
	protected void onPostExecute(Result result) {
	}

	/**
	 * Called through the task handler with the values of a progress message.
	 * 
	 * @param values
	 *            The values indicating progress.
	 */
	protected void onProgressUpdate(Progress... values) {
	}

	/**
	 * Runs after {@link #cancel(boolean)} is invoked and
	 * {@link #doInBackground(Object[])} has finished.
	 * <p>
	 * The default implementation simply invokes {@link #onCancelled()} and
	 * ignores the result.
	 * </p>
	 * 
	 * @param result
	 *            The result, if any, computed in
	 *            {@link #doInBackground(Object[])}, can be null
	 * 
	 * @see #cancel(boolean)
	 * @see #isCancelled()
	 */
	@SuppressWarnings({ "UnusedDeclaration" })
	protected void onCancelled(Result result) {
		// Overrides that skip super lose the call to onCancelled.
		onCancelled();
	}

	/**
	 * Invoked by the default implementation of
	 * {@link #onCancelled(Object)}.
	 * 
	 * @see #onCancelled(Object)
	 * @see #cancel(boolean)
	 * @see #isCancelled()
	 */
	protected void onCancelled() {
	}

	/**
	 * Returns <tt>true</tt> if {@link #cancel(boolean)} was called on this
	 * task. The value should be checked periodically from
	 * {@link #doInBackground(Object[])} to end the task as soon as possible.
	 * 
	 * @return <tt>true</tt> if task was cancelled
	 * 
	 * @see #cancel(boolean)
	 */
	public final boolean isCancelled() {
		return cancelled.get();
	}

	/**
	 * <p>
	 * Marks this task as cancelled and attempts to cancel its execution. The
	 * <tt>mayInterruptIfRunning</tt> parameter determines whether the thread
	 * executing this task should be interrupted in an attempt to stop the
	 * task.
	 * </p>
	 * 
	 * @param mayInterruptIfRunning
	 *            <tt>true</tt> if the thread executing this task should be
	 *            interrupted; otherwise, in-progress tasks are allowed to
	 *            complete.
	 * 
	 * @return <tt>false</tt> if the task could not be cancelled, typically
	 *         because it has already completed normally; <tt>true</tt>
	 *         otherwise
	 * 
	 * @see PriorityAsyncTask#isCancelled()
	 * @see PriorityAsyncTask#onCancelled(Object)
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set before the future is cancelled, so a worker that checks isCancelled sees
		// it even when future.cancel returns false.
		cancelled.set(true);

		// With true the running thread is interrupted; doInBackground still has to check
		// isCancelled to stop early.
		return future.cancel(mayInterruptIfRunning);
	}

	/**
	 * <p>
	 * Executes the task with the specified parameters on the default executor.
	 * The task returns itself (this) so that the caller can keep a reference to
	 * it.
	 * </p>
	 * 
	 * @param params
	 *            The parameters of the task.
	 * 
	 * @return This instance of PriorityAsyncTask.
	 * 
	 * @throws IllegalStateException
	 *             If the task is already running or has already been
	 *             executed.
	 * 
	 * @see PriorityAsyncTask#executeOnExecutor(java.util.concurrent.Executor, Object[])
	 */
	public final PriorityAsyncTask<Params, Progress, Result> execute(
			Params... params) {
		// The executor is read once here; a change to defaultExecutor affects only later calls.
		return executeOnExecutor(defaultExecutor, params);
	}

	/**
	 * <p>
	 * Executes the task with the specified parameters on the given executor.
	 * The task returns itself (this) so that the caller can keep a reference to
	 * it.
	 * </p>
	 * <p>
	 * Use the {@link #PriorityAsyncTask(int)} constructor to specify the
	 * priority of this task when using
	 * {@link PriorityAsyncTask#PRIORITY_EXECUTOR}.
	 * </p>
	 *
	 * @param executor
	 *            The executor that runs the task.
	 * @param params
	 *            The parameters of the task.
	 *
	 * @return This instance of PriorityAsyncTask.
	 *
	 * @throws IllegalStateException
	 *             If the task is already running or has already been
	 *             executed.
	 *
	 * @see PriorityAsyncTask#execute(Object[])
	 */
	@SuppressWarnings({ "UnusedDeclaration" })
	public final PriorityAsyncTask<Params, Progress, Result> executeOnExecutor(
			Executor executor, Params... params) {
		// A task may be executed only once, and a second call fails before any state changes.
		if (status != Status.PENDING) {
			switch (status) {
			case RUNNING:
				throw new IllegalStateException(
						"Cannot execute task:"
								+ " the task is already running.");
			case FINISHED:
				throw new IllegalStateException(
						"Cannot execute task:"
								+ " the task has already been executed "
								+ "(a task can be executed only once)");
			default:
				break;
			}
		}

		// Set before onPreExecute and before the future is queued, so a second execute call made
		// from onPreExecute also throws.
		status = Status.RUNNING;

		// This runs on the calling thread, before the future is handed to the executor.
		onPreExecute();

		// The parameters must be in place before the future is queued, because the worker reads
		// them when it runs.
		worker.params = params;
		// Ordering by priority happens only under PRIORITY_EXECUTOR; the serial and thread pool
		// executors ignore the priority.
		executor.execute(future);

		return this;
	}

	/**
	 * Worker that runs {@link #doInBackground(Object[])} on a background
	 * thread and posts its result.
	 */
	private final PriorityWorker<Params, Result> worker = new PriorityWorker<Params, Result>() {
		@Override
		public Result call() {
			// This is set before any work starts, so done() will not post a second result for this task.
			taskInvoked.set(true);

			// Lowers the scheduling priority of the pool thread for the rest of its life, including the
			// tasks it runs later.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			//noinspection unchecked
			return postResult(doInBackground(params));
		}
	};

	/**
	 * The runnable task that wraps {@link #worker}, adding priority to it as
	 * well as keeping track of the task completion.
	 */
	private final PriorityFutureTask<Result> future;

	/**
	 * Posts the result only if {@link #taskInvoked} is still false, meaning the
	 * worker never ran.
	 * 
	 * @param result
	 *            the result to post
	 */
	void postResultIfNotCancelled(Result result) {
		// If the worker ran, it has already posted its result; this posts only for a future
		// cancelled before the worker started, so a result is never delivered twice.
		if (taskInvoked.get() == false) {
			postResult(result);
		}
	}

	/**
	 * Posts the result to the task handler.
	 * 
	 * @param result
	 *            the result to post
	 * @return the given result
	 */
	final Result postResult(Result result) {
		// The result goes through the handler, so finish and the callbacks run on the handler's
		// thread, not on the worker thread.
		HANDLER.obtainMessage(PriorityTaskHandler.MESSAGE_POST_RESULT,
				new PriorityTaskMessage<Result>(this, result)).sendToTarget();
		return result;
	}

	/**
	 * @param priority
	 *            the priority given to the future task that wraps the worker
	 */
	public PriorityAsyncTask(int priority) {
		// The future is built in the constructor, because it needs both the priority and the
		// worker, and the worker field is initialised first.
		future = new PriorityFutureTask<Result>(priority, worker) {
			@Override
			protected void done() {
				// get() does not block here, because done() runs only after the future has completed.
				try {
					postResultIfNotCancelled(get());
				} catch (InterruptedException e) {
					Log.w("PriorityAsyncTask", e);
				} catch (ExecutionException e) {
					// A failure in doInBackground is rethrown with its original cause, and no result is posted
					// for the task.
					throw new RuntimeException("An error occured while executing doInBackground()",
							e.getCause());
				} catch (CancellationException e) {
					// A task cancelled before its worker ran still gets a null result, so onCancelled
					// is reached.
					postResultIfNotCancelled(null);
				}
			}
		};
	}

	/**
	 * Delivers the result: calls {@link #onCancelled(Object)} if the
	 * task was cancelled, {@link #onPostExecute(Object)} otherwise, and marks
	 * the task as finished. Called by {@link PriorityTaskHandler}.
	 */
	final void finish(Result result) {
		// Only the cancel flag decides the path; a result computed fully before cancel was called
		// still goes to onCancelled.
		if (isCancelled()) {
			onCancelled(result);
		} else {
			onPostExecute(result);
		}

		// FINISHED is set only after the callback returns, so an exception thrown in the callback
		// leaves the status as RUNNING.
		status = Status.FINISHED;
	}

	/**
	 * Indicates the current status of the task. Each status will be set only once during the lifetime of a task.
	 */
	public enum Status {

		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING,
		/**
		 * Indicates that the task is running.
		 */
		RUNNING,
		/**
		 * Indicates that the result of the task has been delivered.
		 */
		FINISHED
	}

}
