/*
 * Keeps the child views of a section header so a recycled header skips repeated findViewById
 * lookups.
 */
package ixnofen.camera.photo.gallery.adapter;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

class HeaderViewHolder  {
    TextView headerText;
    ImageView cover;
    TextView shareEvent;
    View coverLayout;
    TextView coverDate;
    TextView coverTitle;
    EditText coverTitleEdit;


}
