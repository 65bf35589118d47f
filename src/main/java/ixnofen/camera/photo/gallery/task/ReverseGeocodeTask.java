package ixnofen.camera.photo.gallery.task;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;

import ixnofen.camera.photo.gallery.photo.EventSection;

/**
 * Async task to get the existing addresses of a specific {@link EventSection}.
 * 
 *
 */
public class ReverseGeocodeTask extends GeocoderTask {

	private EventSection photos;
	private Handler handler;

	/**
	 * Runs on the main thread with the result of doInBackground, which may be null.
	 */
	@Override
	protected void onPostExecute(Address address) {
		applyAddress(address);
	}

	/**
	 * @param photos
	 *            the section that receives the address
	 * @param geocoder
	 *            Geocoder object
	 * @param handler
	 *            the handler
	 */
	public ReverseGeocodeTask(EventSection photos, Geocoder geocoder,
			Handler handler) {
		super(geocoder);
		this.photos = photos;
		this.handler = handler;
	}

	/**
	 * Set the address of this {@link EventSection} object.
	 * 
	 * @param address
	 *            the address
	 */
	protected void applyAddress(Address address) {
		// The featured flag is cleared whether or not an address was found.
		photos.featured = false;
		// The address can be null here, because doInBackground returns null when nothing is
		// resolved.
		photos.setAddress(address, true);

		// Indicate that the title may have changed
		handler.sendEmptyMessage(1);
	}
}
