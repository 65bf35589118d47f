package ixnofen.camera.photo.gallery.task;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} that carries the parameters it is run with.
 */
abstract class PriorityWorker<Params, TResult> implements Callable<TResult> {
	/**
	 * Filled in before the callable is run; call() reads it from there.
	 */
	Params[] params;
}
