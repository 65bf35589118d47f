package ixnofen.camera.photo.gallery.task;

import android.os.AsyncTask;

import java.util.Iterator;
import java.util.List;

import ixnofen.camera.photo.gallery.photo.PhotoEvent;
import ixnofen.camera.photo.gallery.util.gif.GifsicleMaker;

/**
 * Creates the gif of each grouped event that has none yet.
 */
class PhotoGroupingTask$1
  extends AsyncTask<Void, Void, Void>
{
  final PhotoGroupingTask owner;
  final List calculatedEvents;
  
  PhotoGroupingTask$1(final PhotoGroupingTask owner, final List calculatedEvents)
  {
    this.owner = owner;
    this.calculatedEvents = calculatedEvents;
  }
  
  @Override
  protected Void doInBackground(Void... nope)
  {
    GifsicleMaker maker = GifsicleMaker.INSTANCE;
    Iterator iterator = this.calculatedEvents.iterator();
    while (iterator.hasNext())
    {
      PhotoEvent group = (PhotoEvent)iterator.next();
      // Only missing gifs are made, so running this again on the same groups repeats no work.
      if (!maker.hasGif(group.eventId)) {
        maker.createGif(group.eventId);
      }
    }
    return null;
  }
}
