package ixnofen.camera.photo.gallery.grid;

import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.comcast.freeflow.core.FreeFlowContainer;
import com.comcast.freeflow.core.FreeFlowEventListener;
import com.comcast.freeflow.core.FreeFlowItem;

import java.util.Map;

import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;

/**
 * Pins the header of the section at the viewport top and lets the next header push it up, unless
 * the scroll is fast enough to pin.
 */
public class StickyHeaderController implements FreeFlowContainer.OnScrollListener, FreeFlowEventListener {
    
	FreeFlowContainer container;
    private final String simpleName = getClass().getSimpleName();
    
    private ActionBar actionBar;
    
 
    /** Whether the sticky header functionality is enabled */
    private boolean enabled = true;
 
    /** The stickiest top of the headers */
    private int minHeaderTop = Integer.MAX_VALUE;
 
    /** The header offset, in layout coordinate */
    private int offset = Integer.MAX_VALUE;
    
    /** The current top of the headers being pinned */
    private int currentTop = 0;
    
    /** The current section, Integer.MAX_VALUE when there is none */
    int activeIndex = Integer.MAX_VALUE;
 
    /** The current active sticky frame */
    FreeFlowItem activeFrame = null;
 
    /** The next active frame */
    private FreeFlowItem nextFrame = null;
    
    /**
     * The previous timestamp of a layout pass
     */
    private long lastTimeMs = 0;
    
    /**
     * The minimum elapsed time between two samples, in seconds
     */
    private final double minElapsedSeconds = 0.050;
    
    /**
     * Factor of the header height giving the velocity in pixels/second over which the header gets pinned
     */
    private final double velocityLimit = 10.0;    
    
    /**
     * The previous velocity, in pixels/second
     */
    private double lastVelocity = 0;

    /** Acceleration in pixel/second**2. The sign indicates the direction if we are accelerating/decelerating */
    private double acceleration = 0;
    
    
    /**
     * The value of the scroll offset top with the minimum velocity measurement
     */
    private int lastTop = 0;    
    
    
    /**
     * Scroll pinning state
     */    
    private boolean pinned = false;
    
    
    public StickyHeaderController(PhotoGridActivity activity, FreeFlowContainer container) {
    	this.activity = activity;
    	this.container = container;

        actionBar = activity.getSupportActionBar();
    }
    

    /**
     * The header offset is always 0, so currentTop follows the viewport top whenever the viewport
     * is at or below minHeaderTop.
     */
    private final int getHeaderOffset() {
        return 0;
    }
 
    private boolean hasStickyTop() {
        return minHeaderTop != Integer.MAX_VALUE;
    }
 
    /**
     * minHeaderTop is the smallest top over all current frames; Integer.MAX_VALUE means there were
     * no frames and no sticky top yet.
     */
    private void recomputeStickyTop() {
        minHeaderTop = Integer.MAX_VALUE;
        Map<Object, FreeFlowItem> frames = container.getFrames();
        for (FreeFlowItem frame : frames.values()) {
            if (frame.frame.top < minHeaderTop) {
                minHeaderTop = frame.frame.top;
            }
        }
    }
    
    
    
    /** An OnTouchListener attached to the sticky header for forwarding the touchEvents to the container */
    View.OnTouchListener touchListener = null;
    private PhotoGridActivity activity;
    
    /**
     * Sets the listener that receives the touches forwarded from the sticky header.
     */
    public void setTouchListener(View.OnTouchListener listener)
    {
    	this.touchListener = listener;
    }
    
    
    /**
     * Performs sticky header if conditions match.
     */
    private void updateStickyHeader() {
        refreshIfEnabled(false);
     }
    
    
    @Override
    public void onScroll(FreeFlowContainer container) {

        /**
         *  Calculate the time delta
         */
        int top = container.getViewportTop();
    	long timeMs = System.currentTimeMillis();
    	
    	/**
    	 * Reset the capture state
    	 */
    	if (0 == lastTimeMs && container.touchMode == FreeFlowContainer.TOUCH_MODE_FLING){
    		lastTop = top;
    		lastTimeMs = timeMs;
    		lastVelocity = 0;
    		acceleration = 0;   		
    	}    	    
    		

		double elapsedSeconds = 0;
		if ( 0 == lastTimeMs ) {
			elapsedSeconds = 0;

		} else {
			elapsedSeconds = (timeMs - lastTimeMs) / 1000.0;
		}
		
		/**
		 * Calculate the current velocity 
		 */
		double velocity = 0.0;		
		// Samples closer than 50 ms are ignored, so a single quick frame cannot produce a huge
		// velocity; until then the previous velocity stays in use.
		if (elapsedSeconds > minElapsedSeconds) {
			// Velocity is in pixels per second: 120 px over 0.1 s gives 1200 px/s.
			velocity = (top - lastTop)/ elapsedSeconds; 
			acceleration = (velocity - lastVelocity)/elapsedSeconds;
			
			lastVelocity = velocity;
			lastTop = top;
			lastTimeMs = timeMs;						
		} 
		
		//
		// Clear the state at the end of the scroll session 	 		
		if ( 0 != lastTimeMs && container.touchMode == FreeFlowContainer.TOUCH_MODE_REST){
			lastTop = 0;
			lastTimeMs = 0;
			lastVelocity = 0;
			acceleration = 0;   		
		}    

        updateStickyHeader();
    }
 
    @Override
    public void animationsStarted() {
        updateStickyHeader();
    }
 
    @Override
    public void animationsComplete() {
        updateStickyHeader();
    }
 
    @Override
    public void layoutComplete(boolean sizeChanged) {
        if (sizeChanged) {
            updateStickyHeader();
        }
    }
 
    @Override
    public void layoutComputed() {
        // The sticky top is computed only once, from the first frame pass that finds frames.
        if (!hasStickyTop()) {
            recomputeStickyTop();
        }
    }
    
    
	@Override
	public void onLayoutChanging(com.comcast.freeflow.layouts.FreeFlowLayout oldLayout, com.comcast.freeflow.layouts.FreeFlowLayout newLayout) {
	}    
 
    /**
     * Refreshes the header if conditions match.
     *
     * @param force whether to force the refresh
     */
    private void refreshIfEnabled(boolean force) {
        if (enabled || force) {
            if (hasStickyTop()) {
                computeActiveFrames();
                layoutHeaders();
            }
        }
    }
 
    /**
     * Translates headers depending on scrolling offset.
     *
     */
    private void layoutHeaders() {
        Map<Object, FreeFlowItem> frames = container.getFrames();
        if (!enabled) {
            if (frames != null) { 
                for (FreeFlowItem frame : frames.values()) {
                    if (frame.isHeader) {
                        if (frame.view != null) {
                        	
                            if (frame.view.getTranslationY() != 0.0f) {
                                frame.view.setTranslationY(0.0f);
                                frame.view.setOnTouchListener(null);
                            }
                        }
                    }
                }
            }
        } else if (activeFrame != null) {
            // The translation moves the active header from its laid-out top to the pinned top.
            int headerOffset = currentTop - activeFrame.frame.top;
            int nextTop = 0;
            if (nextFrame != null) {
                // Non-null if there is another transition header besides the active one
                if (nextFrame.frame.top < (currentTop + activeFrame.frame.height())) {
                    // Headers "pushing" the sticky header.. we want the active header to be "pushed" up in translation
                    if ( nextFrame.frame.top > currentTop && !pinned) {
                    	
                    	// if the scroll velocity is large enough ignore this translation and pin the header,
                    	// but only while items of the next section are laid out
                    	double accThreshold = activeFrame.frame.height()*velocityLimit;
                    	
                    	boolean containsTransIndex = false;
                    	for( FreeFlowItem frame : frames.values()) {
                    		// A pin is allowed only while non-header items of the next section are
                    		// laid out.
                    		if((frame.itemSection == nextFrame.itemSection) && (!frame.isHeader)) {
                    			containsTransIndex = true;
                    			break;
                    		}
                    	}
                    	
                    	if ( (containsTransIndex) && (Math.abs(lastVelocity) > accThreshold)) {
                    		
                    		pinned = true;
                    		nextTop = 0;
                    	} else {               		
                    		// This is negative while the next header overlaps, so the active
                    		// header moves up by the overlap.
                    		nextTop = nextFrame.frame.top - (currentTop + activeFrame.frame.height());
                    	}
                    }
                } else {
                	// The pin is released once the next header is no longer within one header
                	// height of the top.
                	pinned = false;
                }
            }
            
            int translateY = headerOffset + nextTop;
            if (activeFrame.view != null) {
                // Brought to the front so items scrolling beneath it do not draw over the pinned
                // header.
                activeFrame.view.getParent().bringChildToFront(activeFrame.view);
                activeFrame.view.setTranslationY(translateY);
                for (FreeFlowItem frame : frames.values()) {
                    // Other headers are reset so a header that was sticky earlier returns to its
                    // layout position.
                    if (frame.isHeader && frame.itemSection != activeIndex) {
                        if (frame.view != null) {
                            if (frame.view.getTranslationY() != 0.0f) {
                                frame.view.setTranslationY(0.0f);
                            }
                        }
                    }
                }
                activeFrame.view.setOnTouchListener(new View.OnTouchListener() {
                	
					@Override
					public boolean onTouch(View v, MotionEvent event) {
                        boolean headerTouched = false;
						// The touch is passed on only when the view is still the header of the
						// active section.
						if ( activeIndex == ((Integer)v.getTag(R.id.TAG_SECTION_INDEX_ID)).intValue()) {	
						     // Adjust the motion event for Sticky Header as it's always at the screen top relative to the container
                            event.offsetLocation(0, activeFrame.frame.top - container.getViewportTop());
						
							if (null != touchListener ) {
								headerTouched = touchListener.onTouch(container, event) || container.onTouchEvent(event);
							} else {
								headerTouched = container.onTouchEvent(event);
							}
						}
                            return headerTouched;
					}
                });
            }
        }
    }
 
    /**
     * Finds the active and the next sticky header frames.
     */
    private void computeActiveFrames() { 
        Map<Object,FreeFlowItem> frames = container.getFrames();
        if (frames != null) {  	
            currentTop = 0;
            activeIndex = Integer.MAX_VALUE;
            activeFrame = null;
            nextFrame = null;
 
        	int viewportTop = container.getViewportTop();
            offset = getHeaderOffset();
            
           	/**
            * Verify the header offset is not bigger than current top
            * Otherwise the header will remove itself when current top is above minHeaderTop - offset, and
            * bring it back when current top is back in between
            */
            if (viewportTop < minHeaderTop - offset) {
                offset = minHeaderTop - viewportTop;
            }
            currentTop = viewportTop + offset;
            
            // Probe the frame map...
            //  a) Which are the headers in play (newest header)
            //  b) Active index
            //  c) Next index
            
            SparseArray<FreeFlowItem> headers = new SparseArray<FreeFlowItem>();
            for (FreeFlowItem frame: frames.values()) {
                // Find the lowest section whose frame reaches below the current top
            	if((frame.itemSection < activeIndex) && (frame.frame.bottom> currentTop)) {
            		activeIndex = frame.itemSection;
            	}
                if (frame.isHeader) {
                   headers.put(frame.itemSection, frame);
                }
            }

            if (activeIndex != Integer.MAX_VALUE) {
	             activeFrame = headers.get(activeIndex);
	                
		        for (int i= 0; i < headers.size(); i++) {
		        		FreeFlowItem header = headers.valueAt(i);
		        		// The next frame is the header with the smallest section index above the
		        		// active one.
		        		if(nextFrame == null || header.itemSection < nextFrame.itemSection) {
		        		if ( header.itemSection > activeIndex) {
		        				nextFrame = header;
		        			}
		        		}
		         }
        	}
            headers.clear();
        }    
    }
 
}
