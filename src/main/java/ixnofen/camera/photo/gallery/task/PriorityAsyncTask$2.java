package ixnofen.camera.photo.gallery.task;

/**********************************************************************************************************************************
 * The {@link PriorityWorker} of a {@link PriorityAsyncTask}: runs the task's work in the background and posts the result.
 * <p>
 *
 */
class PriorityAsyncTask$2 extends PriorityWorker
{
  final PriorityAsyncTask task;

  /*******************************************************************************************************************************
   *
   * @param task the task
   */
  PriorityAsyncTask$2(PriorityAsyncTask task)
  {
    this.task = task;
  }

  /*******************************************************************************************************************************
   *
   * @see PriorityWorker#call()
   */
  @Override
  public Object call()
  {
    // This is set before any work starts, so done() will not post a second result for this task.
    task.taskInvoked.set(true);

    // Lowers the scheduling priority of the pool thread for the rest of its life, including the
    // tasks it runs later.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

    //noinspection unchecked
    return task.postResult(task.doInBackground(params));
  }
}
