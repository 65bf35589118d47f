package ixnofen.camera.photo.gallery.task;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A task whose result and progress are delivered through {@link DiscardableTaskHandler}.
 */
abstract class DiscardableAsyncTask<Params, Progress, Result> {

	/**
	 * The pool that {@link DefaultSerialExecutor} hands its runnables to, one at a time.
	 */
	static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Receives the result posted for this task.
	 */
	protected void doPostExecute(Result result) {
	}

	/**
	 * Receives the progress values posted for this task.
	 */
	protected void onProgressUpdate(Progress... values) {
	}
}
