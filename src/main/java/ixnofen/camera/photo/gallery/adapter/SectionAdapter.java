/*
 * Binds a PhotoManager's active sections to a FreeFlow sectioned grid, giving each section a
 * header view and each photo in it a grid cell. Cell binding reads the photo model, sets the group
 * badge, selection check and file type label, tints grouped items, and asks the hosting
 * PhotoGridActivity to load the thumbnail. Tapping a group badge opens or closes that group in its
 * section and then asks the activity to refresh. Header binding shows either a plain title or a
 * featured cover with date, a title that becomes editable in curate mode, and a share button. The
 * context must be a PhotoGridActivity, and for headers also a CacheActivity, since both views cast
 * it.
 */
package ixnofen.camera.photo.gallery.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.core.SectionedAdapter;
import com.couchbase.lite.Database;

import java.util.Random;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.CacheActivity;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.ui.CheckableFrameLayout;
import ixnofen.camera.photo.gallery.ui.CheckableImageView;

import pl.droidsonroids.gif.GifImageView;

public class SectionAdapter implements SectionedAdapter {

    private final String logTag = getClass().getSimpleName();

    /**
     * Cast to PhotoGridActivity or CacheActivity when binding, and used for resources and the
     * application object.
     */
    Context context = null;


    /**
     * Every lookup calls getActiveSections again rather than caching it, so bindings and clicks
     * follow the current section list.
     */
    PhotoManager sections;

    private Database database;

    /**
     * Fetched once in the constructor and reused for every cell and header.
     */
    private LayoutInflater inflater;

    public SectionAdapter(Context context, Database database, PhotoManager sections) {
        super();
        this.context = context;
        this.database = database;
        this.sections = sections;



        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Sets one cell's group badge from its model in three cases. It is hidden while searching or
     * when groupSize is at most 1. An open group member gets an empty badge plus the featured
     * marker, drawn featured unless the model is hidden. Any other grouped item shows its size on
     * the default circle, for example groupSize 4 shows 4, with the marker hidden.
     */
    public void updateGroupBadge(View convertView, EventSection section, PhotoModel photoModel,
                                 ViewGroup parent, GridItemViewHolder holder){

        if (convertView == null) {
            // Nothing to update without a view
            return;
        }

        // Hide the group badge while searching or for single items
        if (this.sections.isSearching() || photoModel.groupSize <= 1) {
            holder.rankFeatured.setVisibility(View.GONE);
            holder.groupCount.setVisibility(View.GONE);
        }
        else {
            // Show item group indicator
            holder.groupCount.setVisibility(section.isCurateMode() ? View.GONE : View.VISIBLE);
            // For an open member the badge stays hidden in curate mode; a closed group always
            // shows its count, even in curate mode.
            if (photoModel.groupOpenMember) {
                holder.groupCount.setText("");
                holder.groupCount.setVisibility(section.isCurateMode() ? View.GONE : View.VISIBLE);
                holder.rankFeatured.setVisibility(View.VISIBLE);
                if (!photoModel.isHidden()) {
                    holder.groupCount.setBackgroundResource(R.drawable.group_circle_featured);

                }
                else {
                    holder.groupCount.setBackgroundResource(R.drawable.group_circle_default);
                }
            }
            else {
                holder.groupCount.setBackgroundResource(R.drawable.group_circle_default);
                holder.groupCount.setText("" + photoModel.groupSize);
                holder.rankFeatured.setVisibility(View.GONE);
                holder.groupCount.setVisibility(View.VISIBLE);
            }
        }
        // Both views are invalidated so the new background and visibility are drawn even when the
        // call comes from a click handler outside a bind pass.
        holder.rankFeatured.invalidate();
        holder.groupCount.invalidate();

    }

    /**
     * Each item view has a single integer id which must be unique
     */
    @Override
    public long getItemId(int section, int position) {

        // Generate single integer id by incrementing multiplying the section number by 1000.
        // This assumes that no section will ever have more than 1000 items
        return (section * 1000) + position;
    }

    /**
     * Maps a hash to one of four teal shades. A Random seeded with the same value gives the same
     * float, so each groupId always gets the same shade. The seed is computed in int arithmetic
     * and wraps on overflow. nextFloat lies in [0, 1), so times 4 lies in [0, 4) and the cast
     * yields 0 to 3; for example 0.6 gives 2.4, then 2, and shade a400.
     */
    private Integer randomColorFor(Integer hash) {
        Random random = new Random((hash + 10000000) * 123456789);
        float nextFloat = random.nextFloat();

        Integer result;

        result = (int)(nextFloat * 4 % 4);
        Integer color;

        switch (result) {
            case 0:
                color = context.getResources().getColor(R.color.matl_teal_a100);
                break;
            case 1:
                color = context.getResources().getColor(R.color.matl_teal_a200);
                break;
            case 2:
                color = context.getResources().getColor(R.color.matl_teal_a400);
                break;
            case 3:
                color = context.getResources().getColor(R.color.matl_teal_a700);
                break;
            default:
                color = context.getResources().getColor(R.color.matl_teal_a100);
                break;
        }

        return color;
    }

    /**
     * Returns the content item view to be displayed any given section and position
     */
    @Override
    public View getItemView(final int section, final int position, View convertView, final ViewGroup parent) {
        GifImageView  image = null;
        TextView groupCountView = null;
        TextView gridDebugLabel = null;
        TextView fileTypeLabelView = null;
        ImageView ixnofenLogoView = null;
        View rankView = null;
        View itemSelectView = null;
        final GridItemViewHolder holder;

        // Reuse or create a view
        if (convertView == null) {
            // A new cell looks up each child once and stores them in a GridItemViewHolder set as
            // the view tag; a recycled cell takes them back from that tag.
            convertView = inflater.inflate(R.layout.grid_item, parent, false);

            image = (GifImageView) convertView.findViewById(R.id.image);
            groupCountView = (TextView) convertView.findViewById(R.id.group_count);
            rankView = convertView.findViewById(R.id.rank_featured);
            itemSelectView = convertView.findViewById(R.id.item_select);
            gridDebugLabel = (TextView) convertView.findViewById(R.id.grid_debug_label);
            fileTypeLabelView = (TextView) convertView.findViewById(R.id.file_type_label);
            ixnofenLogoView = (ImageView) convertView.findViewById(R.id.ixnofen_logo);

            // Make a view holder
            holder = new GridItemViewHolder();
            holder.image = image;
            holder.groupCount = groupCountView;
            holder.rankFeatured = rankView;
            holder.itemSelect = itemSelectView;
            holder.gridDebugLabel = gridDebugLabel;
            holder.fileTypeLabel = fileTypeLabelView;
            holder.ixnofenLogo = ixnofenLogoView;

            convertView.setTag(holder);
        }
        else {
            // On reuse only the label and logo are copied into locals; the other children are
            // reached through holder.
            holder = (GridItemViewHolder) convertView.getTag();
            fileTypeLabelView = holder.fileTypeLabel;
            ixnofenLogoView = holder.ixnofenLogo;
        }

        // Load image
        if (section < this.sections.getActiveSections().size()) {
            // A section index past the active list leaves the cell untouched, so it keeps whatever
            // it last showed.
            final EventSection eventSection = this.sections.getActiveSections().get(section);
            if (position >= eventSection.getDataCount()) {
                // Avoid crash when position request is out of bounds
                Log.e("PhotoGridAdapter", "position = " + position + ", section size = " + eventSection.getDataCount());
            } else {
                // Get model id from position
                final PhotoModel photoModel = (PhotoModel) eventSection.getDataAtIndex(position);




                // Adjust thumbnail highlight color based on unique groupId
                if (photoModel.groupSize> 1) {

                    // Grouped items get a tint behind the featured marker derived from their
                    // groupId hash, so all members of one group share a shade.
                    int color = randomColorFor(photoModel.groupId.hashCode());
                    holder.rankFeatured.setBackgroundColor(color);
                }

                // Add selection item
                Integer selectView = !((PhotoGridActivity) this.context).actionModeActive && !eventSection.isCurateMode() ? View.INVISIBLE : View.VISIBLE;
                holder.itemSelect.setVisibility(selectView);
                if (eventSection.isCurateMode()) {
                    ((CheckableImageView)holder.itemSelect).setChecked(!photoModel.isHidden());
                }

                // Item view captured for the click listener
                final View itemView = convertView;

                /**
                 * Listen for group count click event.
                 */
                holder.groupCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View groupCountView) {


                        // The click runs later than the bind, so section and position are looked
                        // up again in the current active sections and the tap is ignored if either
                        // no longer exists.
                        if (sections.getActiveSections().size() > section) {

                            final EventSection currentSection = sections.getActiveSections().get(section);
                            if (currentSection.getDataCount() > position) {



                                // Get model id from position
                                final PhotoModel currentModel = (PhotoModel) currentSection.getDataAtIndex(position);



                                Log.d("groupIconClick()", "toggle group states, section: " + section +
                                        ", position: " + position + ", open=" + currentModel.groupOpenMember);

                                Log.d("groupIconClick()", "item: " + currentModel);


                                // Toggle group open state
                                if (currentModel.groupOpenMember) {
                                    // An open member closes its group through unmarkDuplicates;
                                    // any other item opens it through markDuplicates.
                                    currentSection.unmarkDuplicates(currentModel);
                                }
                                else {
                                    currentSection.markDuplicates(currentModel);
                                }

                                // The label is read after the toggle, so it reflects the
                                // groupOpenMember value the section call left on the model.
                                String label = currentModel.groupOpenMember ? "Tap group number - Hide photo group" :
                                        "Tap group number - Show photo group";

                                ((Application) context.getApplicationContext()).trackActionEvent(
                                        "Grid item",
                                        "Tap",
                                        label);

                                // Rebadges the captured cell using the section and model captured
                                // at bind time, then the activity redraws all views.
                                updateGroupBadge(itemView, eventSection, photoModel, parent, holder);

                                // Refresh views
                                ((PhotoGridActivity) context).refreshViews(false);
                            }
                        }
                    }
                });
                // Sets the badge for this bind; the listener above only changes it again after a
                // tap.
                updateGroupBadge(convertView, eventSection, photoModel, parent, holder);



                // The logo is reset to GONE first because a recycled cell may still show a
                // previous item's state; only gifsicle items turn it back on and hide the text
                // label.
                ixnofenLogoView.setVisibility(View.GONE);
                if (photoModel.getContentKind() == PhotoModel.CONTENT_TYPE.gifsicle) {
                    ixnofenLogoView.setVisibility(View.VISIBLE);
                    fileTypeLabelView.setVisibility(View.GONE);

                }
                else if (photoModel.getContentKind() == PhotoModel.CONTENT_TYPE.gif) {
                    fileTypeLabelView.setVisibility(View.VISIBLE);
                    fileTypeLabelView.setText("GIF");
                }
                else if (photoModel.getContentKind() == PhotoModel.CONTENT_TYPE.video){
                    fileTypeLabelView.setVisibility(View.VISIBLE);
                    fileTypeLabelView.setText("MP4");

                }
                else {

                    fileTypeLabelView.setVisibility(View.GONE);
                    // Plain photos clear the label text as well as hiding it, so no GIF or MP4
                    // text is left on a reused cell.
                    fileTypeLabelView.setText(null);
                }

                // Update thumbnail
                ((PhotoGridActivity) this.context).loadThumbnail(photoModel,
                        eventSection.isFeatured() ? 1 : 2, holder.image, true);
            }
        }

        // Return view with image data
        return convertView;
    }

    /**
     * Casts parent to FreeFlowContainer, so this must be called with the FreeFlow container as
     * parent.
     */
    @Override
    public View getHeaderViewForSection(final int section, View convertView, final ViewGroup parent) {

        // Get header for any given section
        return getHeaderView(section, convertView, parent, (FreeFlowContainer) parent);
    }

    /**
     * The holder is stored under the TAG_HEADER_VIEW_HOLDER_ID key rather than the plain tag,
     * which leaves other tag keys free for the section info set below.
     */
    public View getHeaderView(final int section, View convertView, final ViewGroup parent, final FreeFlowContainer parentFlowContainer) {

        TextView headerLabel = null;
        TextView shareEvent = null;
        ImageView cover = null;
        View coverLayout = null;
        TextView coverDate;
        TextView coverTitle;
        EditText coverTitleEdit;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item_header, parent, false);

            headerLabel = (TextView) convertView.findViewById(R.id.header_text);
            cover = (ImageView) convertView.findViewById(R.id.header_cover);
            shareEvent = (TextView) convertView.findViewById(R.id.shareEventTextView);
            coverLayout = convertView.findViewById(R.id.cover_layout);

            // The date and title views are looked up inside coverLayout, not the whole header.
            coverDate = (TextView) coverLayout.findViewById(R.id.cover_date);
            coverTitle = (TextView) coverLayout.findViewById(R.id.cover_title);
            coverTitleEdit = (EditText) coverLayout.findViewById(R.id.cover_title_edit);

            HeaderViewHolder viewHolder = new HeaderViewHolder();
            viewHolder.headerText = headerLabel;
            viewHolder.cover = cover;
            viewHolder.shareEvent = shareEvent;
            viewHolder.coverLayout = coverLayout;
            viewHolder.coverDate = coverDate;
            viewHolder.coverTitle = coverTitle;
            viewHolder.coverTitleEdit = coverTitleEdit;

            convertView.setTag(R.id.TAG_HEADER_VIEW_HOLDER_ID, viewHolder);
        }
        else {
            HeaderViewHolder viewHolder = (HeaderViewHolder) convertView.getTag(R.id.TAG_HEADER_VIEW_HOLDER_ID);
            headerLabel = viewHolder.headerText;
            cover = viewHolder.cover;
            shareEvent = viewHolder.shareEvent;
            coverLayout = viewHolder.coverLayout;
            coverDate = viewHolder.coverDate;
            coverTitle = viewHolder.coverTitle;
            coverTitleEdit = viewHolder.coverTitleEdit;

        }


        // A section index past the active list leaves the header unbound and untagged.
        if (this.sections.getActiveSections().size() > section) {
            // Tags the header with its EventSection and its index under separate keys so the view
            // carries which section it shows.
            convertView.setTag(R.id.TAG_SECTION_INFO_ID, this.sections.getActiveSections().get(section));
            convertView.setTag(R.id.TAG_SECTION_INDEX_ID, new Integer(section));


            final EventSection eventSection = this.sections.getActiveSections().get(section);
            PhotoEventItem headerItem = (PhotoEventItem) eventSection.getHeaderData();

            // A null header item leaves the previous title, cover and share listener in place on a
            // recycled header.
            if (headerItem != null) {


                if (headerItem.featured) {

                    // Featured header shows cover, date and title
                    headerItem.snapshotTitle();
                    // snapshotTitle is called on the header item before its featuredTitle is read
                    // for display.
                    headerLabel.setText(eventSection.dateLabel);
                    shareEvent.setVisibility(View.VISIBLE);
                    coverLayout.setVisibility(View.VISIBLE);
                    coverDate.setText(headerItem.featuredSubTitle);
                    // The edit field carries its section index, so text typed into it can be
                    // matched to a section.
                    coverTitleEdit.setTag(R.id.TAG_SECTION_INDEX_ID, new Integer(section));

                    // Title is editable in curate mode
                    if (eventSection.isCurateMode()) {
                        // In curate mode only the enabled edit field is shown; otherwise only the
                        // static title is shown and the edit field is disabled.
                        coverTitle.setVisibility(View.GONE);
                        coverTitleEdit.setText(headerItem.featuredTitle);
                        coverTitleEdit.setVisibility(View.VISIBLE);
                        coverTitleEdit.setEnabled(true);
                    } else {
                        coverTitleEdit.setEnabled(false);
                        coverTitleEdit.setVisibility(View.GONE);
                        coverTitle.setText(headerItem.featuredTitle);
                        coverTitle.setVisibility(View.VISIBLE);

                    }

                    // The cover is drawn only if the section has visible or hidden photos. With no
                    // visible items, the best index is searched among hidden models. For example,
                    // getDataCount() 0 and getHiddenCount() 5 search indices 0 to 4 of the hidden list.
                    if (eventSection.getDataCount() + eventSection.getHiddenCount() > 0) {
                        boolean hiddenOnly = eventSection.getDataCount() == 0;
                        // findBestIndex takes inclusive bounds, and its result indexes the hidden
                        // list when hiddenOnly is set and the visible data otherwise.
                        int bestIndex = eventSection.findBestIndex(0, hiddenOnly ? eventSection.getHiddenCount() - 1 : eventSection.getDataCount() - 1, hiddenOnly);

                        PhotoModel bestModel = hiddenOnly ? eventSection.getHiddenModels().get(bestIndex) :
                                (PhotoModel) eventSection.getDataAtIndex(bestIndex);

                        // Load a cached photo reference
                        ((CacheActivity) context).loadThumbnail(bestModel, 1, cover, false);
                    }
                } else {
                    // A plain header hides the share button and cover and shows only defaultTitle.
                    shareEvent.setVisibility(View.GONE);
                    coverLayout.setVisibility(View.GONE);

                    headerLabel.setText(headerItem.defaultTitle);
                }

                // The listener is set for every header with header data, including plain ones
                // whose share button is hidden; it shares the section captured at bind time.
                shareEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ((Application) context.getApplicationContext()).trackActionEvent(
                                "Featured header",
                                "Tap", "Share Event");

                        ((PhotoGridActivity)context).getSelectionHelper().shareSection(eventSection, 1);

                    }
                });
            }
        }

        return convertView;
    }

    @Override
    public int getNumberOfSections() {

        // Return number of sections
        return this.sections.getActiveSections().size();
    }

    @Override
    public Section getSection(int section) {

        // Returns null for a negative or out-of-range index.
        Section sectionInfo = null;
        if (section < this.sections.getActiveSections().size() && section >= 0) {
            sectionInfo = this.sections.getActiveSections().get(section);
        }

        return sectionInfo;
    }

    /**
     * Returns true to indicate that this represents a unique section as a "hero"
     */
    @Override
    public boolean isFeatured(int section) {

        // Get section header
        PhotoEventItem item = (PhotoEventItem) this.sections.getActiveSections().get(section).getHeaderData();

        // Return the header item featured flag
        boolean ret;
        // A section with no header data counts as not featured, and the case is logged.
        if (item == null) {
            Log.e(logTag, "isFeatured checked for " + section + " but item does not exist. returning false.");
            ret = false;
        }
        else {
            ret = item.featured;
        }
        return ret;
    }

    /**
     * Lists every class that getViewType can return.
     */
    @Override
    public Class[] getViewTypes() {

        // Lists the two cell root classes: RelativeLayout for headers and CheckableFrameLayout for
        // items, matching getViewType below.
        return new Class[] {RelativeLayout.class, CheckableFrameLayout.class};
    }

    @Override
    public Class getViewType(FreeFlowItem info) {
        // RelativeLayout when info.isHeader is set, otherwise CheckableFrameLayout.
        return info.isHeader ? RelativeLayout.class : CheckableFrameLayout.class;
    }


    @Override
    public boolean shouldDisplaySectionHeaders() {
        // Headers are always shown, so getHeaderViewForSection is used for every section.
        return true;
    }


    @Override
    public boolean d() {
        return false;
    }
}
