/*
 * Shared coordinator for GIF creation, keyed by group prefix. createGif starts a GifWriterTask
 * unless one for that prefix is already in pendingTasks, and each task removes its own entry when
 * it finishes or is cancelled. Tasks run on a serial executor, so GIFs are written one after
 * another. On success, the listener broadcasts a local ResyncOne intent carrying the file path.
 * getGifDirectory and getGifPath supply the writer's output location.
 */
package ixnofen.camera.photo.gallery.util.gif;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.model.Media;

public enum GifsicleMaker {
    INSTANCE;


    /**
     * A concurrent map, because entries are added here and removed from the task's callbacks.
     */
    Map<String, GifWriterTask> pendingTasks = new ConcurrentHashMap<>();

    private void startTask (String prefix, GifCompletionListener listener) {
        GifWriterTask task = new GifWriterTask(this, prefix, listener);
        // The task is registered before it executes, so a queued but not yet started task already
        // blocks duplicates.
        pendingTasks.put(prefix, task);
        task.executeOnExecutor(GifWriterTask.SERIAL_EXECUTOR, prefix);
    }

    static String getGifDirectory(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+
                Environment.DIRECTORY_PICTURES + File.separator+ "Ixnofen_Gifs";
    }

    /**
     * Goes through getGifPath, which reads Realm, so the answer follows the group's current newest
     * timestamp.
     */
    public boolean hasGif(String filenamePrefix) {
        String gifPath = getGifPath(filenamePrefix);
        return new File(gifPath).isFile();
    }


    public void createGif(String filenamePrefix){
        if (pendingTasks.containsKey(filenamePrefix)) {
            // task already running or queued
            Log.d("Gifsicle", "Whoa, nelly. Already on it with "+ filenamePrefix);
        } else {
            Log.d("Gifsicle", "Creating new gif with filename: "+ filenamePrefix);

            startTask(filenamePrefix, new GifCompletionListener() {
                @Override
                public void onGifCreated(String s, Uri uri)
                {
                    Log.e("Gifsicle", "makeGifsicle complete: "+ uri.toString());

                    Intent i = new Intent("ixnofen.camera.photo.gallery.ResyncOne");
                    Log.e("syncone", "Asking for resync of "+ uri.getPath());
                    // The extra holds the plain file path of the scanned URI.
                    i.putExtra("uri", uri.getPath());
                    LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(i);
                }
            });
        }
    }

    /**
     * Builds a path of the form gif dir / prefix_yyyy-MM-dd HH.mm.ss.ani.gif. The time comes from
     * the group's newest media, or from now when the group has no media.
     */
    static String getGifPath(String filenamePrefix) {
        // Read the newest photo timestamp of the group from the DB -- if there isn't one, uses the current time.

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");


        Realm realm = Realm.getInstance(Application.getAppContext());
        // The read runs inside a transaction that the finally block always commits and closes,
        // although nothing is written.
        realm.beginTransaction();

        String filenameSuffix;
        try {
            RealmResults<Media> results = realm.where(Media.class).equalTo("groupId", filenamePrefix).findAll();
            // Passing false sorts newest first, so index 0 holds the latest media.
            results.sort("timestamp", false);
            Media media = null;
            if (results.size() > 0) {
                media = results.get(0);
            }

            if (media != null) {
                // step back one second from the photo timestamp
                long ts = media.getTimestamp()-1000;
                // A newest timestamp of 1,000,000 ms is formatted as 999,000 ms, one second
                // earlier.
                Date d = new Date(ts);

                filenameSuffix  = sdf.format(d);
            } else {
                Date now = new Date();
                filenameSuffix = sdf.format(now);
            }
        } finally {
            // don't write anything to the DB
            realm.commitTransaction();
            realm.close();
        }


        return GifsicleMaker.getGifDirectory() + File.separator + filenamePrefix +
                "_" + filenameSuffix +
                ".ani.gif";
    }


}
