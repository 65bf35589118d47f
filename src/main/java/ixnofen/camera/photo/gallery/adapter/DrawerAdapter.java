/*
 * Feeds a navigation drawer list from a list of Option items and picks one of three row layouts
 * for each position. getItemViewType decides the kind: a named item becomes a header row, the
 * final item becomes an app name and version row, and any other item becomes an option row with
 * icon, title and optional counter. getView inflates the matching layout only when no recycled
 * view is passed in, then fills it by the same type, so the count of three in getViewTypeCount has
 * to match the cases handled there.
 */
package ixnofen.camera.photo.gallery.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.util.Option;

/**
 * The navigation drawer adapter contains a list of all activity options
 * that the user can select. The items are divided in three areas:
 * - Header consisting of just a title,
 * - the list of acctual options and
 * - the last item showing app name and version
 */
public class DrawerAdapter extends BaseAdapter {

    /**
     * Used for inflating rows, reading string resources and looking up this app's package info.
     */
    private Context context;
    /**
     * Held by reference, so positions index straight into the caller's list and later changes to
     * it show on the next redraw.
     */
    private ArrayList<Option> items;

    public DrawerAdapter(Context context, ArrayList<Option> items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an item when the list is
        // reordered.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Three types of views: option, header and app version
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The isNamed check runs first, so a named last item is drawn as a header rather than as
        // the version row. For five items with none named, positions 0 to 3 are type 0 and
        // position 4 is type 2.
        int itemType;
        if (this.items.get(position).isNamed()) {
            // Header item includes just a single title
            itemType = 1;
        } else if (position == this.items.size() - 1) {
            // Last item shows app name and version
            itemType = 2;
        } else {
            // Option item includes menu icon and title
            itemType = 0;
        }
        return itemType;
    }

    /**
     * Reads versionName of this app's own package; if the lookup throws NameNotFoundException the
     * empty string is returned, and the version row then shows only the app name, blanks and Beta.
     */
    private String getVersionName(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Option item = this.items.get(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layout;
            // The layout is chosen only when inflating a new row; a recycled view is taken to
            // match this position's type, since the list hands back views per type reported by
            // getItemViewType.
            if (getItemViewType(position) == 0)
                layout = R.layout.drawer_list_item;
            else if (getItemViewType(position) == 1)
                layout = R.layout.drawer_list_header_item;
            else if (getItemViewType(position) == 2)
                layout = R.layout.drawer_list_colophon_item;
            else
                layout = 0;
            if (layout != 0)
                convertView = inflater.inflate(layout, null);
        }

        switch (getItemViewType(position)) {
            case 0:
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView title = (TextView) convertView.findViewById(R.id.title);
                TextView counter = (TextView) convertView.findViewById(R.id.counter);
                // The icon resource id is taken from item.getCount().
                icon.setImageResource(item.getCount());
                title.setText(item.getName());
                // The counter shows getDefaultValue only for enabled options; GONE also frees its
                // space so the title is not pushed aside.
                if (item.isEnabled()) {
                    counter.setText(item.getDefaultValue());
                    counter.setVisibility(View.VISIBLE);
                } else {
                    counter.setVisibility(View.GONE);
                }
                break;
            case 1:
                TextView titleView = (TextView) convertView.findViewById(R.id.title);
                titleView.setText(item.getName());

                break;
            case 2:
                TextView appNameAndVersion = (TextView) convertView.findViewById(R.id.title);
                String versionName = getVersionName(context);
                // Joins the app name, a space, the version name, a space and Beta.
                String text = String.format("%s %s Beta",
                        context.getString(R.string.app_name),
                        versionName);
                appNameAndVersion.setText(text);

                break;
        }
        return convertView;
    }
}
