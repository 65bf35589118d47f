package ixnofen.camera.photo.gallery.task;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**********************************************************************************************************************************
 * An {@link Executor} that executes tasks one at a time in serial order.
 * <p>
 *
 */
class DefaultSerialExecutor implements Executor
{
  /**
   * This queue is guarded by the instance lock, which both execute and scheduleNext hold.
   */
  final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();

  /**
   * Non-null while a queued runnable is on the pool; execute uses it to avoid starting a second
   * one at the same time.
   */
  Runnable active;

  /*******************************************************************************************************************************
   * Queues the runnable and starts it right away if no other runnable is active.
   *
   * @see Executor#execute(Runnable)
   */
  @Override
  public synchronized void execute(final Runnable r)
  {
    // Each runnable is wrapped so that it schedules the next one when it ends, chaining the queue
    // one item at a time.
    tasks.offer(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          // Runs on a pool thread without the executor's lock, so a long runnable does not block
          // execute callers.
          r.run();
        }
        finally
        {
          // This runs in finally, so a runnable that throws does not stall the rest of the queue.
          scheduleNext();
        }
      }
    });
    // A non-null active means a chain is running. The new runnable waits its turn, so runnables
    // run one at a time in FIFO order, though possibly on different threads.
    if (active == null) {
      scheduleNext();
    }
  }

  /*******************************************************************************************************************************
   * Hands the next queued runnable, if any, to the thread pool.
   */
  protected synchronized void scheduleNext()
  {
    // When the queue is empty, active becomes null, so the next execute starts the chain again.
    if ((active = tasks.poll()) != null) {
      // The runnables are run on DiscardableAsyncTask's pool, not on PriorityAsyncTask's.
      DiscardableAsyncTask.THREAD_POOL_EXECUTOR.execute(active);
    }
  }
}
