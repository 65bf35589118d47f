package ixnofen.camera.photo.gallery.task;

import android.os.Handler;
import android.os.Message;

/**********************************************************************************************************************************
 * Message handler for {@link DiscardableAsyncTask}
 * <p>
 *
 */
class DiscardableTaskHandler extends Handler
{
  /** Message carrying the result of a task. */
  public static final int MESSAGE_POST_RESULT = 0x1;
  /** Message carrying progress values of a task. */
  public static final int MESSAGE_POST_PROGRESS = 0x2;

  /*******************************************************************************************************************************
   *
   * @see Handler#handleMessage(Message)
   */
  @SuppressWarnings("unchecked")
  @Override
  public void handleMessage(Message msg)
  {
    // Every message sent to this handler must carry a DiscardableTaskMessage in obj, or this cast
    // fails.
    DiscardableTaskMessage<?> result = (DiscardableTaskMessage<?>) msg.obj;
    // Messages with any other what value are ignored.
    switch (msg.what) {
      case MESSAGE_POST_RESULT:
        // There is only one result
        result.task.doPostExecute(result.data[0]);
        // Only the first element of data is used; a result message with an empty array throws
        // here.
        break;
      case MESSAGE_POST_PROGRESS:
        // Progress passes the whole array on, so several values can travel in one message.
        result.task.onProgressUpdate(result.data);
        break;
    }
  }
}
