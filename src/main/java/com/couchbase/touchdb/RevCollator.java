package com.couchbase.touchdb;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

public class RevCollator {

	  /** Compares two revision IDs with the native collator. */
	  public native static int testCollateRevIds(String rev1, String rev2);

	  /** Registers the native revision-ID collation with the database. */
	  private native static void nativeRegister(SQLiteDatabase db, int sdkVersion);

	  static {
	    // Loading in a static block binds the native methods before any call, so register and
	    // testCollateRevIds cannot run unbound.
	    System.loadLibrary("com_couchbase_touchdb_RevCollator");
	  }

	  public static void register(SQLiteDatabase db) {
		  // The platform SDK level is passed so the native side can adapt registration to the
		  // running Android version.
		  nativeRegister(db, Build.VERSION.SDK_INT);
	  }
}
