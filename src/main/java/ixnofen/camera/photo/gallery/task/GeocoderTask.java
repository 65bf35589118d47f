package ixnofen.camera.photo.gallery.task;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.List;

/**
 * Base AsyncTask for reverse geocoding a location asynchronously.
 * 
 *
 */
public abstract class GeocoderTask extends AsyncTask<Pair<Double, Double>, Void, Address> {

	private Geocoder geocoder;

	/**
	 * @param geocoder
	 *            geocoder for reverse geocoding
	 */
	public GeocoderTask(Geocoder geocoder) {
		// Failing fast here keeps doInBackground free of null checks on the geocoder.
		if (geocoder == null) {
			throw new IllegalArgumentException("geocoder == null");
		}

		this.geocoder = geocoder;
	}

	/*
	 * Resolves the first location into an address, or null if it can not be
	 * resolved or the task is cancelled.
	 */
	@Override
	protected Address doInBackground(Pair<Double, Double>... loc) {
		Address address = null;

		// some house keeping params before we begin
		if (!isCancelled() && loc[0] != null
				&& loc[0].first != null && loc[0].second != null) {
			List<Address> addresses = null;

			try {

				// A second check just before the blocking network call, to skip the lookup if
				// cancel came meanwhile.
				if (isCancelled()) {
					return null;
				}
				
				/**
				 * 1 = max results to return
				 */
				addresses = geocoder.getFromLocation(loc[0].first,
						loc[0].second, 1);

			} catch (IOException ioe) {
				// Geocoder throws IOException when the network or the service is not available;
				// this is treated the same as no address.
				Log.e("GeocoderWorkerTask.doInBackground()", "Service not Available");
				return null;
			} catch (IllegalArgumentException iae) {
				Log.e("GeocoderWorkerTask.doInBackground()",
						"invalid arguments");
				return null;
			}

			// Only deliver an address if the task is still active
			if (!isCancelled()) {
				// No list or an empty one means the location has no known address, which leaves the
				// address null.
				address = (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);

				if (address == null) {
					Log.e("GeocodingTask", "couldn't resolve address for "
							+ loc[0].first + "," + loc[0].second);
				}
			}
		}

		return address;
	}
}
