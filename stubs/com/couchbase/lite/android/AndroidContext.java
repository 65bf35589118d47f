// Stand-in for Couchbase Lite 1.x's AndroidContext: only the members this app calls.
package com.couchbase.lite.android;

import android.content.Context;

import java.io.File;

/**
 * The Android side a Manager runs in.
 */
public class AndroidContext {

    private final Context wrappedContext;

    public AndroidContext(Context wrappedContext) {
        this.wrappedContext = wrappedContext;
    }

    public File getFilesDir() {
        return wrappedContext.getFilesDir();
    }
}
