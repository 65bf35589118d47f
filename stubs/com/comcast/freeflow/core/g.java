// Stand-in for FreeFlow's FreeFlowContainer.MultiChoiceModeListener (obfuscated as core.g): only
// the members this app calls.
package com.comcast.freeflow.core;

import android.view.ActionMode;

public interface g extends ActionMode.Callback {

    /** The check of (section, position) changed while the action mode is on; position -1 is the header. */
    void a(ActionMode mode, int section, int position, long id, boolean checked);
}
