package ixnofen.camera.photo.gallery.task;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**********************************************************************************************************************************
 * The runnable task that wraps the worker of a {@link PriorityAsyncTask}, adding priority to it as well as keeping track of the
 * task completion.
 * <p>
 *
 */
class PriorityAsyncTask$3 extends PriorityFutureTask
{
  final PriorityAsyncTask task;

  /*******************************************************************************************************************************
   *
   * @param task the task
   * @param priority the priority
   * @param worker the worker
   */
  @SuppressWarnings("unchecked")
  PriorityAsyncTask$3(PriorityAsyncTask task, int priority, Callable worker) {
    super(priority, worker);
    this.task = task;
  }

  /*******************************************************************************************************************************
   *
   * @see PriorityFutureTask#done()
   */
  @Override
  @SuppressWarnings({ "unchecked" })
  protected void done()
  {
    // get() does not block here, because done() runs only after the future has completed.
    try {
      //noinspection unchecked
      task.postResultIfNotCancelled(get());
    }
    catch (InterruptedException e) {
      Log.w("PriorityAsyncTask", e);
    }
    catch (ExecutionException e) {
      // A failure in doInBackground is rethrown with its original cause, and no result is posted
      // for the task.
      throw new RuntimeException("An error occured while executing doInBackground()",
          e.getCause());
    }
    catch (CancellationException e) {
      // A task cancelled before its worker ran still gets a null result, so onCancelledWithResult
      // is reached.
      task.postResultIfNotCancelled(null);
    }
  }
}
