/*
 * Reacts to horizontal swipes on section header views. Short of the threshold, it fades in the
 * icons for the swipe side and keeps them in place. Past the threshold, the icons are opaque, the
 * background takes a colour for the direction, and the icons follow the finger. Releasing past the
 * threshold toggles the section's featured state for the true direction. For the false direction,
 * it puts the section into curate mode with checks preset from the hidden flags; a delayed
 * runnable then shows an edit banner and a floating button whose click saves the title and hidden
 * flags and leaves curate mode.
 */
package ixnofen.camera.photo.gallery.grid;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.comcast.freeflow.core.FreeFlowContainer;

import java.util.ArrayList;
import java.util.List;

import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.model.PhotoEventItem;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.ui.FloatingActionButton;

public class SwipeHandler implements SwipeListener {
	
	private GridTouchListener touchListener;
	PhotoGridActivity activity;
	/**
	 * The distance, in the same units as the offset passed to onSwipe, past which a swipe changes
	 * the background and can trigger an action on release.
	 */
	private float threshold;
	
	public SwipeHandler(GridTouchListener touchListener, PhotoGridActivity activity,float threshold) {
		this.touchListener = touchListener;
		this.activity = activity;
		this.threshold = threshold;
	}
	
	
    @Override
    public void onSwipe(ViewGroup container, View view, MotionEvent motionEvent, float offset, float percent, boolean direction) {
   	 
    	// The offset is signed, so only its size is compared with the threshold.
    	float absOffset = Math.abs(offset);
    	if (absOffset < threshold) {
    		// With threshold 200 and offset -100, alpha is 0.5 and the icons get 0.25. Squaring
    		// keeps them faint until the swipe nears the threshold.
    		float alpha = (absOffset / threshold);
    		// only modulate the alpha if we haven't gone beyond the threshold...
    		view.findViewById(R.id.header_background).setBackgroundColor(activity.getResources().getColor(R.color.griditem_header_bg_grey));
 
    		// Only the side matching the direction fades in; the other side keeps whatever alpha
    		// it had.
    		if (direction) {
    			view.findViewById(R.id.visibilityIcon).setAlpha(alpha*alpha);
    			view.findViewById(R.id.featureIconLabel).setAlpha(alpha*alpha);
    		} else {
    			view.findViewById(R.id.shareIcon).setAlpha(alpha*alpha);
    			view.findViewById(R.id.curateIconLabel).setAlpha(alpha*alpha);
    		}
    		// Resetting translation undoes any slide applied past the threshold when the finger
    		// moves back under it.
    		view.findViewById(R.id.featureIconLabel).setTranslationX(0f);
    		view.findViewById(R.id.visibilityIcon).setTranslationX(0f);
    		view.findViewById(R.id.shareIcon).setTranslationX(0f);
    		view.findViewById(R.id.curateIconLabel).setTranslationX(0f);

    	} else {
    		// The header must carry its EventSection under TAG_SECTION_INFO_ID. The label names
    		// the action a release would take, so featured sections read "unfeatured".
    		final EventSection section = (EventSection) view.getTag(R.id.TAG_SECTION_INFO_ID);
    		if (section.isFeatured()) {
    			TextView label = ((TextView) view.findViewById(R.id.featureIconLabel));
    			label.setText(R.string.unfeatured_label);
    		} else {
    			TextView label = ((TextView) view.findViewById(R.id.featureIconLabel));
    			label.setText(R.string.featured_label);
    		}
    		view.findViewById(R.id.visibilityIcon).setAlpha(1f);
    		view.findViewById(R.id.featureIconLabel).setAlpha(1f);
    		view.findViewById(R.id.shareIcon).setAlpha(1f);
    		view.findViewById(R.id.curateIconLabel).setAlpha(1f);
    		if (direction) {
        		view.findViewById(R.id.header_background).setBackgroundColor(activity.getResources().getColor(R.color.griditem_header_bg_sunflower));    			
    		} else {
        		view.findViewById(R.id.header_background).setBackgroundColor(activity.getResources().getColor(R.color.griditem_header_bg_peterriver));    			
    		}
    		
    		// Actions fire only on ACTION_UP; moves past the threshold only restyle the header.
    		if ((direction) && (motionEvent.getAction() == MotionEvent.ACTION_UP)) {
    			// mark the header view as dirty
    			view.setTag(R.id.TAG_HEADER_VIEW_IS_DIRTY, new Boolean(true));

    			String title;
    			if (section.isFeatured())
    				title = "Swipe - Featured to non-featured";
    			else
    				title = "Swipe - Non-featured to featured";
    			((ixnofen.camera.photo.gallery.Application)activity.getApplication()).trackActionEvent("Header","Swipe",title);
    			
    			// The featured state flips at once, but the view refresh is posted to the main
    			// looper after half of touchListener.animationDuration.
    			section.toggleFeatured();
    			new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
    				public void run() { activity.refreshViews(false); }
    			},touchListener.animationDuration/2);
    		} else if ((!direction) && (motionEvent.getAction() == MotionEvent.ACTION_UP)) {

    			((ixnofen.camera.photo.gallery.Application)activity.getApplication()).trackActionEvent("Header","Swipe","Enter edit mode");

    			// mark the header view as dirty
    			view.setTag(R.id.TAG_HEADER_VIEW_IS_DIRTY, new Boolean(true));
    			// Scans the active sections. The swiped section enters curate mode with its hidden
    			// photos shown, and its index is kept as the choice-mode section. Any other
    			// section in curate mode gets its title restored, leaves curate mode and collapses
    			// its hidden photos.
    			ArrayList<EventSection> sections = ((ixnofen.camera.photo.gallery.Application)activity.getApplication()).getPhotoStore().getActiveSections();
				// Set when another section was taken out of curate mode; in that case the banner
				// is not slid in again below.
				boolean animateOld = false;
				int selected = 0;
				for(int j=0; j<sections.size();j++) {
					EventSection s = sections.get(j);
					if (s.equals(section)) {
						PhotoEventItem item = (PhotoEventItem) section.getHeaderData();
						// toggle state but don't collapse hidden
						item.toggle();
						section.setCurateMode(true);
						section.showAllHidden(); 
						selected = j;
					} else if (s.isCurateMode()) {
						PhotoEventItem item = (PhotoEventItem) s.getHeaderData();
						// toggle state AND collapse hidden!
						item.restoreTitle();
						item.toggle();
						animateOld = true;
						s.setCurateMode(false);
						s.collapseHidden();
					}
				}
				// Checks are limited to the selected section. Each photo starts checked when it is
				// not hidden, so checked means shown.
				activity.gridContainer.setChoiceMode(FreeFlowContainer.CHOICE_MODE_LOCAL_SECTION);
				activity.gridContainer.setChoiceModeLocalSectionIndex(selected);
    			// Kept final so the button's click handler later reads and updates the same list.
    			final List sectionPhotos = section.getData(); 
    			for(int j=0;j<sectionPhotos.size();j++) {
    				final PhotoModel model = (PhotoModel) sectionPhotos.get(j);
    				activity.gridContainer.setItemChecked(selected, j, !model.isHidden());
    			}

    			// show the edit banner after giving the photos a chance to feature/unfeature
				final boolean ANIMATE_OLD = animateOld;
				// Final copies of the loop results for use inside the anonymous classes.
				final int SELECTED = selected;
    			new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
    				public void run() {
    					activity.refreshViews(false);
    					PhotoEventItem state = (PhotoEventItem) section.getHeaderData();

    					final TextView banner = (TextView) activity.findViewById(R.id.editModeBanner);
    					// The banner shows the featured title or the default title, depending on
    					// the section's featured state.
    					String title = "Editing: "  + ((section.isFeatured()) ? state.featuredTitle : state.defaultTitle); 
    					banner.setText(title);
    					// The banner slides up by its measured height when shown, and the click
    					// handler slides it back down by the same amount.
    					final float bannerHeight = banner.getMeasuredHeight();
    					if (!ANIMATE_OLD) {
    						banner.animate()
    						.translationYBy(-bannerHeight)
    						.alpha(1f)
    						.setDuration(200)
    						.setInterpolator(new AccelerateDecelerateInterpolator())
    						.setListener(null);
    					}
    					final FloatingActionButton button = (FloatingActionButton) activity.findViewById(R.id.fabbutton);
    					button.setVisibility(View.VISIBLE);
    					button.hide(false);
    					// The click commits the edit session: it restores the banner, saves the
    					// title and hidden flags, and returns the grid to multiple-choice mode.
    					button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								
								banner.animate()
								.translationYBy(bannerHeight)
								.alpha(1f)
								.setDuration(200)
								.setInterpolator(new AccelerateDecelerateInterpolator())
								.setListener(null);
								
								button.hide(true);								
								// Reads the title from the cover_title_edit view tagged with this
								// section's index. If none is found, the title is left unchanged.
								String text = findTextByTag(
										activity.gridContainer,
										R.id.cover_title_edit, R.id.TAG_SECTION_INDEX_ID, SELECTED);
								
									if (text != null) {
										Log.d("GridHandler","New Title for event: " + text);
										section.setTitle(text,true);
										PhotoEventItem event = (PhotoEventItem) section.getHeaderData();
										if (event != null) {
											// The title edit is tracked only when the text differs
											// from the featured title.
											if (!text.equals(event.featuredTitle)) {
												((ixnofen.camera.photo.gallery.Application)activity.getApplication()).trackActionEvent("Header","Title","Edited");
											}
										}
									}
									
									// Unchecked photos become hidden, which is the reverse of the
									// preset made when curate mode started.
									for(int j=0; j< sectionPhotos.size();j++) {
										final PhotoModel model = (PhotoModel) sectionPhotos.get(j);
										model.setHidden(!activity.gridContainer.isChecked(SELECTED, j));
										Log.d("GridHandler","item:"+j + ",featured = " + model.featured);
									}
									activity.gridContainer.setChoiceMode(FreeFlowContainer.CHOICE_MODE_MULTIPLE_MODAL);

	    							// Leaves curate mode, collapses hidden photos and refreshes
	    							// the section before toggling the header state and redrawing
	    							// the views.
	    							section.setCurateMode(false);
	    							section.collapseHidden(); 
	    							section.refresh();
	    							PhotoEventItem item = (PhotoEventItem) section.getHeaderData();
	    							item.toggle();
	    							activity.refreshViews(false);
							}
						});							
    				}
    			},touchListener.animationDuration/2);
    		}
    		
    		if (direction) {
        		// With threshold 200, an offset of 260 gives 60 here, and -260 gives -60 on the
        		// other side. The icons move only by how far the swipe has passed the threshold.
        		view.findViewById(R.id.visibilityIcon).setTranslationX(-threshold+offset);
        		view.findViewById(R.id.featureIconLabel).setTranslationX(-threshold+offset);
    		} else {
        		view.findViewById(R.id.shareIcon).setTranslationX((threshold+offset));
        		view.findViewById(R.id.curateIconLabel).setTranslationX((threshold+offset));
    		}
    	}
   }

	/**
	 * Depth-first search of parent's descendants for a view that is not a ViewGroup, whose id is
	 * viewId and whose Integer tag under tagKey equals sectionIndex. It returns that view's text
	 * (it must be a TextView), returns the first match found, and gives null when nothing matches.
	 */
	static String findTextByTag(ViewGroup parent, int viewId, int tagKey, int sectionIndex) {
		String text = null;
		for(int k=0;k<parent.getChildCount();k++) {
			View child = parent.getChildAt(k);
			if (child instanceof ViewGroup) {
				String result = findTextByTag((ViewGroup) child,viewId,tagKey,sectionIndex);
				if (result != null)
					return result;
			} else if (child.getId() == viewId) {
				Integer tag = (Integer) child.getTag(tagKey);
				if (tag != null) {
					if (tag.intValue() == sectionIndex) {
						text = ((TextView)child).getText().toString();
						return text;
					}
				}
			}
		}
		return text;		
	}

}
