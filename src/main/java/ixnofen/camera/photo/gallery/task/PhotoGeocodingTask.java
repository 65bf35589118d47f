package ixnofen.camera.photo.gallery.task;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;

/**
 * Async task to get the address of a specific {@link PhotoModel}.
 */
public class PhotoGeocodingTask extends GeocoderTask {

	private PhotoModel photo;

	@Override
	protected void onPostExecute(Address address) {
		applyAddress(address);
	}

	/**
	 * @param geocoder
	 *            Geocoder object
	 * @param photoModel
	 *            the photo that receives the address
	 */
	public PhotoGeocodingTask(Geocoder geocoder, PhotoModel photoModel) {
		super(geocoder);

		// The geocoder is checked first, in super, so a null geocoder fails before the photo is
		// checked.
		if (photoModel == null) {
			throw new IllegalArgumentException(
					"PhotoGeocodingTask must be initialised with a PhotoModelViewItem");
		}

		this.photo = photoModel;
	}


  /*******************************************************************************************************************************
	 * Applies the resolved address to the photo, then updates and saves the photo.
	 * 
	 * @param address            the address
	 */
	protected void applyAddress(Address address)
  {
    if (address != null) {
      // The address is set before the store update and the save, so both see the new address.
      photo.setFromAddress(address);

      Application application = (Application) Application.getAppContext();
      application.getPhotoStore().requestAddressUpdate(photo);
      application.getSearchIndex().enqueue(photo);
    }
    else {
      Log.e("Geocoding", "address == null for " + photo.photoId);
    }
  }
}
