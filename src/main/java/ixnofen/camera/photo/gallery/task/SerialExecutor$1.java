package ixnofen.camera.photo.gallery.task;

/**
 * Runs the wrapped runnable, then schedules the next queued one.
 */
class SerialExecutor$1
  implements Runnable
{
  final SerialExecutor owner;
  final Runnable runnable;
  
  SerialExecutor$1(final SerialExecutor owner, final Runnable runnable)
  {
    this.owner = owner;
    this.runnable = runnable;
  }
  
  @Override
  public void run()
  {
    try
    {
      this.runnable.run();
    }
    finally
    {
      // This runs in finally, so a runnable that throws does not stall the rest of the queue.
      this.owner.scheduleNext();
    }
  }
}
