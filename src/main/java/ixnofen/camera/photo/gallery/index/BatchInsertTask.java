/*
 * Writes a collection of photos into the search index on a background thread, then tells listeners
 * in the app that a batch finished. doInBackground hands the first argument to insertBatch, which
 * runs every row through the owner's compiled insert statement inside one transaction.
 * onPostExecute then runs broadcastIndexed on the main thread. The task uses the owner's database
 * and insertStatement, so PhotoIndex.open() must have run first.
 */
package ixnofen.camera.photo.gallery.index;

import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.task.DBSyncTask.DOC_TYPE;

class BatchInsertTask extends AsyncTask<Collection<PhotoModel>, Void, Void> {

    final PhotoIndex owner;

	BatchInsertTask(PhotoIndex owner) {
    	this.owner = owner;
    }
	
    protected void onPostExecute(Void result) {
    	broadcastIndexed(result);
    }
    
	private void bindColumn(int col, String name, Map<String, String> fields, SQLiteStatement stmt) {
		String value = fields.get(name);
		
		if (value == null) {
			stmt.bindNull(col);
		} else {
			stmt.bindString(col, value);
		}

	}

	protected Void insertBatch(Collection<PhotoModel> ... items) {
		// Only the first collection is read; any further arguments are ignored.
		Collection<PhotoModel> batch = items[0];
		SQLiteStatement stmt = owner.insertStatement;
		
		Log.i("SQLiteIndex", "Batch inserting " + batch.size() + " items");

		List<PhotoModel> inserted = new ArrayList<>();
		owner.database.beginTransactionNonExclusive();
		try {
			for (PhotoModel item : batch) {
				stmt.clearBindings();
				
				Map<String,String> fields = item.getSearchFields();
				fields.put("id", item.getPhotoId());
				// Deleting any existing row with this id first makes a re-index a replace and
				// avoids a clash on the id primary key; the before-delete trigger on photos also
				// drops the old full-text entry.
				owner.database.delete(PhotoDatabaseHelper.photosTable, "id = ?", new String[] { item.getPhotoId() });
				
				List<String> names = PhotoDatabaseHelper.schema.getColumnNames();
				// Positions are 1-based and follow schema order, the same order in which the
				// insert statement lists its columns, so a field missing from the map is bound as
				// NULL.
				for (int i = 0; i < names.size(); i++) {
					String name = names.get(i);
					bindColumn(i+1, name, fields, stmt);
				}
				
				long rowId = stmt.executeInsert();
				
				// A row id of -1 means the row was not written, so the item is logged and left
				// unmarked.
				if (rowId == -1) {
					Log.e("SQLiteIndex", "Insert failed");
				} else {
					inserted.add(item);
				}
			}
			
			Log.i("SQLiteIndex", "Done indexing batch");
			
			// If anything above throws, this is skipped and endTransaction rolls the whole batch
			// back, so no item gets marked.
			owner.database.setTransactionSuccessful();
		} finally {
			owner.database.endTransaction();
		}
		// Marked indexed and synced only when the insert returned a row id and the batch committed.
		for (PhotoModel item : inserted) {
			item.indexed = true;
			owner.getComponent().requestDocumentSync(item, DOC_TYPE.PHOTO_INDEXED);
		}
		
		return null;
	}

	protected void broadcastIndexed(Void result) {
		
		super.onPostExecute(result);

		Intent intent = new Intent("ixnofen.camera.photo.gallery.IndexedBatch");
		
		// The broadcast goes through LocalBroadcastManager, so only receivers inside this app get
		// it; the intent carries no extras.
		LocalBroadcastManager.getInstance(owner.context).sendBroadcast(intent);
	}

	@Override
	protected Void doInBackground(Collection<PhotoModel>... items) {
		return this.insertBatch(items);
	}
}
