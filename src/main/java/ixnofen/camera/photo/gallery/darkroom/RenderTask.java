/*
 * Renders a photo's corrected bitmap on a background executor for a DarkroomPageFragment.
 * doInBackground records the model's flag hash, resolves the image file, and applies rotate and
 * crop through a native transform. If the flags ask for it, enhancement follows, and cancellation
 * is checked between steps so an unfinished bitmap can be recycled. On completion showResult runs
 * on the UI thread: it moves the shown bitmap into the page's previous slot, records the new state
 * hash and shows the result, while cancelled runs report onPageRemoved instead. The task writes
 * the page's state fields directly, and the page cancels any older task before starting a new one.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import ixnofen.camera.photo.gallery.activities.CacheActivity;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.picasso.EnhanceFilterTransform;
import ixnofen.camera.photo.gallery.picasso.RotateCropNativeFilterTransform;
import ixnofen.camera.photo.gallery.task.PriorityAsyncTask;
import ixnofen.camera.photo.gallery.util.MediaUtils;

class RenderTask extends PriorityAsyncTask<PhotoModel, Object, Bitmap>
{
    private ImageView imageView = null;
    private Activity activity = null;
    /**
     * Flag hash of the model as rendered, captured when the work starts so the page's currentState
     * matches the bitmap even if the model's flags change mid-render.
     */
    private int modelState = -1;
    final DarkroomPageFragment page;

    public RenderTask(DarkroomPageFragment page, Activity activity, ImageView imageView) {
        super(0);
        this.page = page;
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    protected void onPreExecute() {
        // The listener hears onPageSelected before rendering begins, and later either onPageReset
        // or onPageRemoved.
        if (page.listener != null) {
            page.listener.onPageSelected(page.pageIndex, page.sectionIndex, page.itemIndex);
        }
    }

    @Override
    protected Bitmap doInBackground(PhotoModel... models) {
        Bitmap result = null;

        // capture the state hash of the model being rendered
        PhotoModel model = models[0];
        modelState = model.flagHash();

        // correction
        if (!isCancelled()) {
            // createTransform throws if the file path cannot be resolved, and that exception is
            // not caught in this method.
            RotateCropNativeFilterTransform transform = createTransform(model);
            if (!isCancelled()) {
                // Called with no input bitmap; the transform was given the file path when it was
                // built.
                result = transform.transform(null);
                if (!isCancelled()) {
                    // enhance (a photo that could not be decoded has nothing to enhance)
                    if (result != null && !model.keepOriginal && model.applyEnhance) {
                        EnhanceFilterTransform enhancer = new EnhanceFilterTransform(activity);
                        if (!isCancelled()) {
                            result = enhancer.transform(result);
                            if (!isCancelled()) {
                                // done
                            }
                            else {
                                reportStep("Apply Enhance");
                                // The bitmap in hand is recycled rather than returned, since a
                                // cancelled run only reaches onCancelled, which does not use the
                                // result.
                                result.recycle();
                                result = null;
                            }
                        }
                        else {
                            reportStep("Instantiate Correction");
                            result.recycle();
                            result = null;
                        }
                    }
                }
                else {
                    // if the task was cancelled then clean up the bitmap
                    reportStep("Apply Correction");
                    result.recycle();
                    result = null;
                }
            }
            else {
                reportStep("Instantiate Correction");
            }
        }
        else {
            reportStep("Instantiate Enhance");
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        showResult(result);
    }

    @Override
    protected void onCancelled(Bitmap result) {
        notifyCancelled(result);
    }

    protected void showResult(Bitmap result) {
        // Checked again on the UI thread; a cancel seen here keeps the result off screen and
        // reports onPageRemoved instead.
        if (!isCancelled()) {
            // keep the shown bitmap as the previous one unless the placeholder is shown
            if (page.currentState != -1) {
                page.previousState = page.currentState;
                page.previousBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
            }
            // record state correspondence with this bitmap
            page.currentState = modelState;
            // A placeholder still loading must not cover the rendered bitmap.
            ((CacheActivity) activity).cancelLoad(imageView);
            imageView.setImageBitmap(result);

            if (page.listener != null) {
                page.listener.onPageReset(page.pageIndex, page.sectionIndex, page.itemIndex);
            }
        }
        else {
            if (page.listener != null) {
                page.listener.onPageRemoved(page.pageIndex, page.sectionIndex, page.itemIndex);
            }
        }
    }

    protected void notifyCancelled(Bitmap result) {
        if (page.listener != null) {
            page.listener.onPageRemoved(page.pageIndex, page.sectionIndex, page.itemIndex);
        }
    }

    private void reportStep(String status) {
    }

    private RotateCropNativeFilterTransform createTransform(PhotoModel model) {
        final int MAX_SIZE = 1024;
        Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
                + "/" + model.photoResourceId);
        String path = MediaUtils.getFilePath(activity, uri);
        if (path == null) {
            throw new RuntimeException(String.format("Original image path for uri %s couldn't be resolved", uri));
        }
        // Defaults are the identity: no rotation and a normalised crop covering the whole frame
        // (0, 0, 1, 1).
        float rotateDegrees = 0.0f;
        float cropX = 0.0f;
        float cropY = 0.0f;
        float cropWidth = 1.0f;
        float cropHeight = 1.0f;
        // keepOriginal overrides applyRotate and applyCrop, so with keepOriginal and applyRotate
        // both set the angle still stays 0; otherwise each flag enables only its own values.
        if (!model.keepOriginal) {
            if (model.applyRotate) {
                rotateDegrees = (float)model.autoStraightenAngle;
            }
            if (model.applyCrop) {
                cropX = (float)model.autoCropXoffsetNormalised;
                cropY = (float)model.autoCropYoffsetNormalised;
                cropWidth = (float)model.autoCropWidthNormalised;
                cropHeight = (float)model.autoCropHeightNormalised;
            }
        }
        // The 1024 limit is passed to the native transform as its last argument.
        return new RotateCropNativeFilterTransform(activity, path, rotateDegrees, cropX, cropY,
                        cropWidth, cropHeight, MAX_SIZE);
        }
    }
