/*
 * Indexes photos into the SQLite full-text store and answers text, date and count queries on it.
 * Photos reach a shared queue through enqueue. The queue is handed to a background BatchInsertTask
 * in one piece, either when it reaches a size tuned to the arrival rate or when the
 * self-rescheduling flushTask drains it. open() must run before anything is queued or searched,
 * because it opens the database and compiles the insert statement the tasks use. Searches return
 * open cursors over photos_fts.
 */
package ixnofen.camera.photo.gallery.index;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.util.DateRangeProvider;
import ixnofen.camera.photo.gallery.util.DefaultDateRangeProvider;
import ixnofen.camera.photo.gallery.util.NamedDateRange;

public class PhotoIndex {
	
	/**
	 * The FTS table name appears twice: after MATCH it means the text is matched against every
	 * column.
	 */
	private static String matchQuery = String.format("SELECT id, location FROM %s WHERE %s MATCH ? ORDER by timestamp DESC", PhotoDatabaseHelper.ftsTable, PhotoDatabaseHelper.ftsTable);
	/**
	 * The range bounds are filled in with String.format as millisecond timestamps; only the MATCH
	 * text is bound as a parameter.
	 */
	private static String rangeQuery = "SELECT id, location FROM %s WHERE timestamp >= %s AND timestamp <= %s ORDER by timestamp DESC";
	private static String rangeMatchQuery = "SELECT id, location FROM %s WHERE timestamp >= %s AND timestamp <= %s AND %s MATCH ? ORDER by timestamp DESC";
	private static int defaultBatchSize = 300; 

	private PhotoManager photoComponent;
	
	Context context;
	SQLiteDatabase database;
	private PhotoDatabaseHelper helper;
	private int batchSize = defaultBatchSize;
	SQLiteStatement insertStatement = null;
	/**
	 * Created on the thread that constructs PhotoIndex, so flushTask runs on that thread's looper.
	 */
	Handler handler = new Handler();
	BlockingQueue<PhotoModel> pending = new LinkedBlockingDeque<PhotoModel>();
	long lastTimeMillis = 0;
	int lastBatchSize = 0;
	
	// Inserts whatever is pending, then reschedules itself.
	Runnable flushTask = new Runnable() {
		public void run() {
			Collection<PhotoModel> items = new ArrayList<PhotoModel>();
			pending.drainTo(items);
			if (items.size() > 0) {
				new BatchInsertTask(PhotoIndex.this).execute(items);
			}
			// Posts itself again, so after open() a flush runs about every 40 seconds for as long
			// as the handler runs; a flush() in between replaces the pending post.
			handler.removeCallbacks(flushTask);
			handler.postDelayed(flushTask, 40000L);
		}
	};
	private DateRangeProvider locator;
	private ixnofen.camera.photo.gallery.search.StopWordFilter stopwordFilter;

	public PhotoIndex(Context context) {
		this.context = context;
		helper = new PhotoDatabaseHelper(context);
		locator = new DefaultDateRangeProvider(Application.getAppContext());
		stopwordFilter = new ixnofen.camera.photo.gallery.search.StopWordFilter(context, "stopwords.raw");
	}

	/**
	 * Looked up from the Application on first use and then cached; BatchInsertTask calls this
	 * after each batch to request a sync.
	 */
	public PhotoManager getComponent() {
		if (photoComponent == null) {
			Application application = (Application) Application.getAppContext();
			photoComponent = application.getPhotoStore();
		}
		
		return photoComponent;
	}

	public void open() {
		// Write-ahead logging lets searches read while a background batch writes; synchronous=OFF
		// skips waiting for writes to reach the disk, trading durability on power loss for speed.
		database = helper.getWritableDatabase();
		database.enableWriteAheadLogging();
		database.execSQL("PRAGMA synchronous=OFF");
		
		// The column list and the placeholders both come from the schema in the same order, so
		// BatchInsertTask can bind column i at position i+1.
		insertStatement = database.compileStatement(
			"INSERT INTO " + PhotoDatabaseHelper.photosTable + "(" + PhotoDatabaseHelper.schema.joinNames() + ") VALUES " +
			PhotoDatabaseHelper.schema.placeholders()
		);
		
		handler.post(flushTask);
	}

	public Cursor search(String query) {
		// Double quotes become single quotes and stop words are removed before the text is bound
		// as the MATCH argument; results come newest first.
		query = query.replace("\"", "'").trim();
		query = stopwordFilter.filter(query);
		Log.d("SQLiteIndex", "query(" + query + ")");
		return database.rawQuery(matchQuery, new String[] { query });
	}
	
	/**
	 * A named range found in the text (a month, a day, a year) comes first, as the parser reads the
	 * year of "Jun 2014" as the time 20:14 today; then the parsed dates; then a plain search.
	 */
	public Cursor searchByDate(String freeText, String text, Pair<Date, Date> dates) {
		
		NamedDateRange range = this.locator.getRange(text);
		Date from = null;
		Date to = null;
		// Parsed dates are used only when no named range was found; a missing end becomes the same
		// time one day after the start.
		if (dates.first != null && range == null) {
			from = dates.first;
			to = dates.second;
			if (to == null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(from);
				cal.add(Calendar.DATE, 1);
				to = cal.getTime();
			}
		} else if (range != null) {
			// The range's name replaces the free text, so the name is also matched against the
			// index.
			from = range.range.first;
			to = range.range.second;
			freeText = range.name;
		} else {
			// This branch is reached only when there is neither a named range nor a start date, so
			// from is always null here and the plain text search is used.
			from = dates.first;
			to = dates.second;
			if (from == null) {
				return search(text);
			}
		}
		Cursor cursor;

		from.setTime(from.getTime());
		to.setTime(to.getTime());
		
		freeText = stopwordFilter.filter(freeText);
		
		// If stop-word filtering leaves no text, only the time range is applied.
		if (freeText.trim().isEmpty()) {
			String sql = String.format(rangeQuery, PhotoDatabaseHelper.ftsTable, from.getTime(), to.getTime());
			cursor = database.rawQuery(sql, new String[] { });
		} else {
			String sql = String.format(rangeMatchQuery, PhotoDatabaseHelper.ftsTable, from.getTime(), to.getTime(), PhotoDatabaseHelper.ftsTable);
			cursor = database.rawQuery(sql, new String[] { freeText });
		}
		
		return cursor;
		
	}

	public int getPendingCount() {
		return pending.size();
	}

	public void remove(PhotoModel item) {
		// The before-delete trigger on photos already drops the matching full-text entry by rowid;
		// the second delete targets photos_fts through its id column.
		database.delete(PhotoDatabaseHelper.photosTable, "id = ?", new String[] { item.getPhotoId() });
		database.delete(PhotoDatabaseHelper.ftsTable, "id = ?", new String[] { item.getPhotoId() });
	}

	// Larger batches when items arrive quickly, averaged with the previous size.
	private int computeBatchSize() {
		long curTimeMillis = System.currentTimeMillis();
		long timeDiff = curTimeMillis - lastTimeMillis;
		double secondsDiff = timeDiff / 1000.0;
		
		double minSeconds = 0.01;
		double maxSeconds = 0.30;
		
		double minSize = 2;
		double maxSize = 256;
		
		// The gap since the last enqueue maps linearly from 256 at 0.01 s to 2 at 0.30 s, clamped
		// to 2..256, and the result is averaged with the last size. The first call sees a huge
		// gap: fit 2, (0+2)/2 = 1. Items 10 ms apart then give (1+256)/2 = 128, then 192. Gaps of
		// 0.30 s or more pull the size back toward 2: 97, then 49.
		double adjustedSize = Math.max(minSize, ((secondsDiff - minSeconds)*(minSize-maxSize)/(maxSeconds-minSeconds) + maxSize));
		int fitSize = (int) Math.min(adjustedSize, maxSize);
		
		final int batchSize = (lastBatchSize + fitSize) / 2;
		
		lastTimeMillis = curTimeMillis ;
		lastBatchSize = batchSize;
		
		return batchSize;
	}
	
	public void enqueue(PhotoModel item) {
		pending.add(item);

		batchSize = computeBatchSize();
				
		// drainTo moves every queued item into one task, not just batchSize of them.
		if (pending.size() >= batchSize ) {
			Collection<PhotoModel> items = new ArrayList<PhotoModel>();
			pending.drainTo(items);
			new BatchInsertTask(this).execute(items);
		}
	}

	public void flush() {
		flushTask.run();
	}

	public void onPhotoUpdated(PhotoModel photo) {
	}

	public String formatMonthYear(String str) {
		String[] parts = str.split(" ");
		// Expects strftime's "MM YYYY" output: month "07" parses to 7, which gives index 6, "Jul".
		final int monthValue = Integer.parseInt(parts[0])-1;
		return MONTHS[monthValue] + " " + parts[1];
	}
	
	private String [] MONTHS = new String [] {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
	};

	public Map<String,Integer> countByMonth() {
		// timestamp holds milliseconds, so it is divided by 1000 for 'unixepoch', and months are
		// taken in UTC. At most the 30 busiest months come back, and the HashMap does not keep
		// that order.
		String sql = "select strftime('%m %Y', datetime(timestamp/1000, 'unixepoch')) as month, count(*) as freq from photos group by month order by freq desc limit 30";
		Cursor c = this.database.rawQuery(sql, new String[] {});
		try {
			Map<String,Integer> items = new HashMap<String, Integer>();
			
		    c.moveToFirst();
		    while (!c.isAfterLast()) {
		      items.put(formatMonthYear(c.getString(0)), c.getInt(1));
		      c.moveToNext();
		    }
		    
		    return items;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
	}

	public Map<String,Integer> countByLocality() {
		// Photos with no locality are counted together under a null key.
		String sql = "select locality, count(*) from photos group by locality";
		Cursor c = this.database.rawQuery(sql, new String[] {});
		try {
			Map<String,Integer> items = new HashMap<String, Integer>();
			
		    c.moveToFirst();
		    while (!c.isAfterLast()) {
		      items.put(c.getString(0), c.getInt(1));
		      c.moveToNext();
		    }
		    
		    return items;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public Map<String, Integer> countByClassTags() {
		// Groups by the whole classTags string, so each distinct combination of tags is its own
		// key.
		String sql = "select classTags, count(*) from photos group by classTags";
		Cursor c = this.database.rawQuery(sql, new String[] {});
		try {
			Map<String,Integer> items = new HashMap<String, Integer>();
			
		    c.moveToFirst();
		    while (!c.isAfterLast()) {
		      items.put(c.getString(0), c.getInt(1));
		      c.moveToNext();
		    }
		    
		    return items;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

}
