package ixnofen.camera.photo.gallery.task;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.Application.API_VERSION_FEATURE;
import ixnofen.camera.photo.gallery.photo.EventSection;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.util.ExceptionNotifier;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**********************************************************************************************************************************
 * Async task that contacts the remote server for photo processing (class tags, rank and edits). This class processes a single
 * {@link PhotoModel}
 * <p>
 */
public class PhotoRemoteProcessingTask extends PriorityAsyncTask<Void, Void, JSONObject> {
	private EventSection photos;
	private Handler handler;
	private PhotoModel photo;
	private Context context;

	/**
	 * No setter is shown for calculateClassTags, so it stays false unless changed elsewhere.
	 */
	private boolean calculateClassTags = false;
	private boolean calculateRank = false;
	private boolean calculateEdits = false;

	private OkHttpClient httpClient;

	/**
	 * Only a copy of the priority passed to super; the future keeps its own.
	 */
	private int priority;

	/**
	 * Constructor.
	 * 
	 * @param context the context
	 * @param photos the {@link EventSection} that receives the processing result
	 * @param photo    {@link PhotoModel} to push to the server
	 * @param handler    the handler
	 * @param priority    the priority of executing this Asynctask Runnable in {@link PriorityAsyncTask#PRIORITY_EXECUTOR}
	 */
	public PhotoRemoteProcessingTask(Context context, EventSection photos, PhotoModel photo, Handler handler, int priority) {
		super(priority);
		this.context = context;
		this.photos = photos;
		this.photo = photo;
		this.handler = handler;
		this.priority = priority;

		// Each task creates its own client; the same client also fetches the device token.
		this.httpClient = new OkHttpClient();
	}

	

	/*******************************************************************************************************************************
	 * Returns the device authentication token.
	 * 
	 */
	private String getAuthToken() {
		return Application.getDeviceToken(context, httpClient);
	}

	/**
	 * Set the calculate edits
	 * 
	 * @param calculateEdits
	 */
	public void setCalculateEdits(boolean calculateEdits) {
		this.calculateEdits = calculateEdits;
	}

	/**
	 * Set the calculate rank
	 * 
	 * @param calculateRank
	 */
	public void setCalculateRank(boolean calculateRank) {
		this.calculateRank = calculateRank;
	}

	/*******************************************************************************************************************************
	 * Parses the the given string to JSONObject.
	 * 
	 * @param result the string to parse
	 * @return the parsed JSONObject, or null if it can not be parsed
	 */
	private static JSONObject parseJson(String result) {
		JSONObject json = null;
		try {
			json = new JSONObject(result);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	private boolean isInvalidResponse(Response res) {
		boolean isInvalid = true;
		if (res != null) {
			// Any 2xx code counts as valid; a null response counts as invalid.
			if ((res.code() >= 200) && (res.code() < 300)) {
				isInvalid = false;
			} else {
				android.util.Log.d("PhotoRemoteProcessingTask", "invalidReponse() status: " + res.code());
			}
		}

		return isInvalid;
	}

	/**
	 * Attempts to load a pre-created mini thumbnail from the media store on
	 * the device.
	 * 
	 * @param id the id of the image
	 * @return the path of the thumbnail file on the filesystem
	 */
	private String loadThumbnailPath(int id) {
		String path = null;

		// Looks up the MINI_KIND thumbnail of the media store image whose id is given.
		Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
				context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		try {
			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();

				final String columnName = MediaStore.Images.Thumbnails.DATA;
				// Throws if the cursor has no DATA column; the finally block still closes the
				// cursor.
				final int columnIndex = cursor.getColumnIndexOrThrow(columnName);

				// path to thumbnail file on disk
				path = cursor.getString(columnIndex);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return path;
	}

	private void logBitmapInfo(String uri) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds and type are read; no pixels are decoded, just the size and mime type
		// for the log.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri, options);

		Log.d("PhotoRemoteProcessingTask", "filepath: " + uri + ", width: "
				+ options.outWidth + ", height: " + options.outHeight
				+ ", mime: " + options.outMimeType);
	}

	/*******************************************************************************************************************************
	 * Uploads the thumbnail of the photo to the processing server.
	 * 
	 * @param photo the photo to process
	 * @return the jobId as string or null if something went wrong.
	 */
	private String uploadPhoto(PhotoModel photo) throws Exception {
		final Integer imageId = photo.photoResourceId;
		final Uri media = Uri
				.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
						+ "/" + imageId);

		// imageId is unboxed here, so a null photoResourceId throws a NullPointerException.
		String thumbPath = loadThumbnailPath(imageId);

		if (thumbPath == null) {
			android.util.Log
					.w("PhotoRemoteProcessingTask",
							"Thumbnail can not be found on disk for photo item: "
									+ photo.photoId
									+ ", force thumbnail generation?...");

			// ask the media store to generate the thumbnail, then look it up again
			MediaStore.Images.Thumbnails.getThumbnail(
					context.getContentResolver(), imageId,
					MediaStore.Images.Thumbnails.MICRO_KIND, null);
			thumbPath = loadThumbnailPath(imageId);
			if (thumbPath == null) {
				android.util.Log
						.e("PhotoRemoteProcessingTask",
								"Thumbnail *still* not found on disk for photo item: "
										+ photo.photoId + ", photo can not be pushed to server!");

				return null;
			}
		}

		logBitmapInfo(thumbPath);

		final File imgFile = new File(thumbPath);

		// the file name is used as a path segment of the upload url
		final String fileId = imgFile.getName().replace(":", "_")
				.replace("~", "_");

		try {

			// The thumbnail file is sent as the body of the PUT, with the content type image/jpeg.
			RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), imgFile);

			Uri.Builder uriBuilder = Uri.parse(Application.getServiceUrl(context)).buildUpon();
			uriBuilder
					.path("api/v1/jobs/upload").appendPath(fileId);

			if (calculateClassTags) {
				uriBuilder.appendQueryParameter("calculateClassTags", "false");
			}

			if (calculateEdits) {
				uriBuilder.appendQueryParameter("calculateEdits", "false");
			}

			if (calculateRank) {
				uriBuilder.appendQueryParameter("calculateRank", "false");
			}

			String urlString = uriBuilder.build().toString();

			Request requestPush = new Request.Builder()
					.url(urlString)
					.addHeader("Authorization", "Token " + getAuthToken())
					.put(body)
					.build();

			Response responsePush = httpClient.newCall(requestPush).execute();

			//get the raw json object
			String serverResponse = responsePush.body().string();

			if (isInvalidResponse(responsePush)) {
				throw new Exception("putPhotoToServer() invalid response: " + responsePush);
			}

			JSONObject json = parseJson(serverResponse);
			String status = "";
			try {
				// If the body is not JSON, json is null and this throws a NullPointerException,
				// which doInBackground reports.
				status = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();

			}

			// Any status other than success, including an empty one, leaves the method returning
			// null.
			if ("success".equalsIgnoreCase(status)) {
				try {
					return json.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}



		return null;
	}

	/*******************************************************************************************************************************
	 * Poll the server for the photo processing result until it is completed.
	 * 
	 * @param imgId the job id of the photo to acquire polling information
	 * @param delay the current delay between polls
	 * @param step the amount added to the delay on each further poll
	 * @param numCalls the number of polls made so far
	 * @return a {@link JSONObject} with the parsed result of the request
	 * @throws Exception
	 */
	@SuppressWarnings("UnusedDeclaration")
	JSONObject pollPhotoStatus(final String imgId, final int delay,
							   final int step, final int numCalls) throws Exception {
		final String TAG = "PhotoRemoteProcessingTask";
		JSONObject result = null;

		Uri.Builder uriBuilder = Uri.parse(Application.getServiceUrl(context)).buildUpon();
		uriBuilder
				.path("api/v1/jobs").appendPath(imgId);

		String urlString = uriBuilder.build().toString();

		Request requestPush = new Request.Builder()
				.url(urlString)
				.addHeader("Authorization", "Token " + getAuthToken())
				.build();

		// This blocks the worker thread; doInBackground runs this on a pool thread.
		Response responsePush = httpClient.newCall(requestPush).execute();
		String serverResponse = responsePush.body().string();

		if (isInvalidResponse(responsePush)) {
			Log.e(TAG, "getPollPhotoStatus() HttpPut request:" + requestPush.urlString());
			Log.e(TAG, "getPollPhotoStatus() HttpPut method:" + requestPush.toString());
			final Headers headers = requestPush.headers();
			// Only the header names are logged, so the auth token never reaches the log.
			for (int i = 0; i < headers.size(); i++) {
				// only the header name, the value carries the auth token
				Log.e(TAG, "getPollPhotoStatus() REQUEST header: " + headers.name(i));
			}

			Log.e(TAG, "getPollPhotoStatus() entity: " + serverResponse);
			throw new Exception("getPollPhotoStatus() Invalid Response");
		}

		JSONObject json = parseJson(serverResponse);
		String status = "";
		try {
			status = json.getString("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Any other status waits and polls again.
		if ("completed".equalsIgnoreCase(status)) {
			result = json;
		} else {
			try {
				// The wait is delay + step, and it grows by step each round: with the call made in
				// doInBackground, step is 0, so each wait is 1500 ms.
				Thread.sleep(delay + step);
			} catch (InterruptedException e) {
				// Cancelled: stop polling and keep the interrupt
				Thread.currentThread().interrupt();
				return null;
			}
			// Starting from numCalls = 1, the 11th poll that is still not completed throws; with
			// 1500 ms waits that is about 16.5 s of waiting.
			if (numCalls > 10) {
				throw new Exception("getPollPhotoStatus() Exceeded numCalls: "	+ 10);
			} else {
				// Each retry recurses, so the depth is at most about ten frames.
				result = pollPhotoStatus(imgId, delay + step, step, numCalls + 1);
			}

		}

		return result;
	}

	//////////////////////////////////////////////////////////////////////////
	// OVERRIDES
	//////////////////////////////////////////////////////////////////////////

	/*
	 * Uploads the photo and polls for its processing result.
	 * 
	 * @see PriorityAsyncTask#doInBackground(Object[])
	 */
	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject result = null;

		if (!isCancelled()) {
			// Skips the upload only when the photo already has a rank and each feature is either
			// left out of the request by its flag or already at the current API version.
			boolean skip = photo.autoRank > -1.0d
					&& (calculateClassTags || photo.apiVersionTags >= Application
							.getFeatureVersion(context,
									API_VERSION_FEATURE.TAGS))
					&& (calculateEdits || photo.apiVersionEdits >= Application
							.getFeatureVersion(context,
									API_VERSION_FEATURE.EDITS))
					&& (calculateRank || photo.apiVersionRank >= Application
							.getFeatureVersion(context,
									API_VERSION_FEATURE.RANK));

			/**
			 * Don't waste time pushing the photo if the new version API can not
			 * bring any new updates.
			 */
			if (!skip) {
				try {

					// Each cancel check sits before a blocking network step, so a cancelled task
					// stops before its next request.
					if (!isCancelled()) {
						String imgId = uploadPhoto(photo);
						JSONObject pollStatus = null;
						
						// End case if we are cancelled
						if (!isCancelled()) {
							// The first wait is 1500 ms with a step of 0, so the delay between
							// polls stays fixed.
							pollStatus = (imgId != null) ? pollPhotoStatus(imgId,
									1500, 0, 1)
									: null;
	
							if (pollStatus != null) {
								result = pollStatus;
							}
						}
					} // End of cancel case
				} // End of try
				catch (Exception e) {
					// All failures, including running out of polls, are reported and give a null
					// result, so onPostExecute does nothing.
					ExceptionNotifier.report(
							"PhotoRemoteProcessingTask::doInBackground", e);
				} // end of Catch
			} // end of skip
		} // end of cancel case

		return result;
	}

	/*******************************************************************************************************************************
	 * Apply the processing result to {@link PhotoRemoteProcessingTask#photos} and save the photo.
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		// A null result means it was skipped, cancelled or failed, and the photo is left as it is.
		if (result != null) {
			try {
				photos.featured = false;
				// The result is applied before the save, so the saved model carries the new
				// result.
				photos.applyRemoteResult(result, photo);

				android.util.Log.d("PhotoRemoteProcessingTask",
						"onPostExecute() setting photo processed, id="
								+ photo.photoId + ", result: " + result);

        Application application = (Application) Application.getAppContext();
        // Only the storage helper saves the photo here; unlike the geocoding path, the photo store
        // is not updated.
        application.getSearchIndex().enqueue(photo);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
