package ixnofen.camera.photo.gallery.task;

/**********************************************************************************************************************************
 * Pairs a {@link DiscardableAsyncTask} with the data posted for it, so that {@link DiscardableTaskHandler} delivers the data to
 * the right task.
 * <p>
 *
 */
class DiscardableTaskMessage<Data>
{
  final DiscardableAsyncTask task;
  final Data[] data;

  /*******************************************************************************************************************************
   *
   * @param task the task
   * @param data the data
   */
  DiscardableTaskMessage(DiscardableAsyncTask task, Data... data)
  {
    this.task = task;
    // The varargs array is stored as given, without a copy.
    this.data = data;
  }
}
