package ixnofen.camera.photo.gallery.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**********************************************************************************************************************************
 * Message handler for {@link PriorityAsyncTask}
 * <p>
 *
 */
class PriorityTaskHandler extends Handler
{
  public static final int MESSAGE_POST_RESULT = 0x1;
  public static final int MESSAGE_POST_PROGRESS = 0x2;

  /** Results are delivered on the main thread, whichever thread loads the task class first. */
  PriorityTaskHandler()
  {
    super(Looper.getMainLooper());
  }

  /*******************************************************************************************************************************
   * Delivers a posted result or progress update to its task.
   *
   * @see android.os.Handler#handleMessage(android.os.Message)
   */
  @SuppressWarnings({ "unchecked" })
  @Override
  public void handleMessage(Message msg)
  {
    // Every message sent to this handler must carry a PriorityTaskMessage in obj, or this cast
    // fails.
    PriorityTaskMessage<?> result = (PriorityTaskMessage<?>) msg.obj;
    // Messages with any other what value are ignored.
    switch (msg.what) {
      case MESSAGE_POST_RESULT:
        // There is only one result
        result.task.finish(result.data[0]);
        break;
      case MESSAGE_POST_PROGRESS:
        // Nothing shown here sends progress messages, but one would pass its whole array to
        // onProgressUpdate.
        result.task.onProgressUpdate(result.data);
        break;
    }
  }
}
