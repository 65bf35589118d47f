package ixnofen.camera.photo.gallery.task;

/**********************************************************************************************************************************
 * Indicates the current status of the task. Each status will be set only once during the lifetime of a task.
 * <p>
 *
 */
public enum PriorityAsyncTask$Status
{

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
