package ixnofen.camera.photo.gallery.task;

/**
 * Pairs a {@link PriorityAsyncTask} with the data posted for it, so that
 * {@link PriorityTaskHandler} delivers the data to the right task.
 */
class PriorityTaskMessage<D>
{
  final PriorityAsyncTask task;
  final D[] data;

  /*******************************************************************************************************************************
   *
   * @param task the task
   * @param data the data
   */
  PriorityTaskMessage(PriorityAsyncTask task, D... data) {
    this.task = task;
    // The varargs array is stored as given, without a copy; a single null result becomes a
    // one-element array holding null.
    this.data = data;
  }
}
