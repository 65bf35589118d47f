package ixnofen.camera.photo.gallery.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.couchbase.lite.Database;

import java.util.List;

import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.PhotoEvent;
import ixnofen.camera.photo.gallery.photo.PhotoEventGrouper;
import ixnofen.camera.photo.gallery.util.ExceptionNotifier;
import ixnofen.camera.photo.gallery.util.gif.GifsicleMaker;

/**********************************************************************************************************************************
 * Asynctask to group the events of an {@link EventSection}.
 * <p>
 *
 */
public class PhotoGroupingTask extends PriorityAsyncTask<Void, Void, List<PhotoEvent>>
{

  private EventSection photos;
  private Handler handler;
  private PhotoEventGrouper photoGrouper;
  private Database database;
  private Context context;

  /*******************************************************************************************************************************
   * Constructor.
   *
   * @param context the context
   * @param database the {@link Database}
   * @param photos the {@link EventSection} that has the events to be grouped
   * @param photoGrouper {@link PhotoEventGrouper} used to group the events
   * @param handler the handler that is notified when grouping is complete
   * @param priority the priority of executing this Asynctask Runnable in {@link PriorityAsyncTask#PRIORITY_EXECUTOR}
   */
  public PhotoGroupingTask(Context context, Database database, EventSection photos, PhotoEventGrouper photoGrouper,
      Handler handler, int priority)
  {
    // The priority is used only when the task is run on PRIORITY_EXECUTOR.
    super(priority);

    this.context = context;
    this.database = database;
    this.photoGrouper = photoGrouper;
    this.photos = photos;
    this.handler = handler;
  }

  /*******************************************************************************************************************************
   * <p>
   * {@inheritDoc}
   *
   * @see PriorityAsyncTask#onPreExecute()
   */
  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
    // Runs on the thread that calls execute, before the grouping starts in the background.
    photos.showAllHidden();
  }

  //////////////////////////////////////////////////////////////////////////
  // ASYNC TASK OVERRIDES
  //////////////////////////////////////////////////////////////////////////

  /*******************************************************************************************************************************
   * <p>
   * {@inheritDoc}
   *
   * @see PriorityAsyncTask#doInBackground(Object[])
   */
  @Override
  protected List<PhotoEvent> doInBackground(Void... params)
  {
    List<PhotoEvent> result = null;

    // A task cancelled before it starts returns null, and nothing is applied.
    if (!isCancelled())
    {
      try
      {
        // Any exception while grouping is reported and turned into a null result, so nothing is
        // applied.
        result = photoGrouper.groupPhotos(photos.getData());
      }
      catch (Exception e)
      {
        ExceptionNotifier.report("PhotoGroupingTask::doInBackground", e);
      }
    }

    return result;
  }

  /*******************************************************************************************************************************
   * <p>
   * {@inheritDoc}
   *
   * @see PriorityAsyncTask#onPostExecute(Object)
   */
  @Override
  protected void onPostExecute(List<PhotoEvent> calculatedEvents)
  {
    // Null means the grouping failed or was skipped.
    if (calculatedEvents != null)
    {
      try
      {

        Log.d("PhotoGroupingTask", "Grouped PhotoEvent: " + calculatedEvents.size() + ", setting section group info");
        photos.featured = false;
        photos.applyGroupInfo(calculatedEvents);

        // Indicate that grouping is complete
        handler.sendEmptyMessage(1);

        // Create the missing gifs of the groups in the background
        final AsyncTask<Void, Void, Void> gifRequests = new AsyncTask<Void, Void, Void>()
        {
          @Override
          protected Void doInBackground(Void... nope)
          {
            GifsicleMaker maker = GifsicleMaker.INSTANCE;
            for (PhotoEvent group : calculatedEvents)
            {
              // Only missing gifs are made, so running this again on the same groups repeats no work.
              if (!maker.hasGif(group.groupId)) {
                maker.createGif(group.groupId);
              }
            }
            return null;
          }
        };
        // The gifs are made from the groups saved by the section listeners, whose saves
        // applyGroupInfo has just posted to the main looper, so the requests start after those.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
          @Override
          public void run()
          {
            gifRequests.execute(new Void[0]);
          }
        });
      }
      catch (Exception e)
      {
        ExceptionNotifier.report("PhotoGroupingTask::onPostExecute", e);
        e.printStackTrace();
      }
    }
  }
}
