// Stand-in for Volley's ImageRequest (repackaged by the Vessel SDK): only the members this app calls.
// The fetched body is decoded as a bitmap, scaled down to fit maxWidth x maxHeight where those are
// not 0.
package external.com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import external.com.android.volley.Request;
import external.com.android.volley.Response;
import external.com.android.volley.VolleyError;

public class ImageRequest extends Request<Bitmap> {

    private final Response.Listener<Bitmap> listener;
    private final int maxWidth;
    private final int maxHeight;
    private final Bitmap.Config config;

    public ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                        Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, errorListener);
        this.listener = listener;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.config = decodeConfig;
    }

    @Override
    protected Bitmap parseResponse(byte[] body) throws VolleyError {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (config != null) {
            options.inPreferredConfig = config;
        }
        // Images decode in parallel here and an OutOfMemoryError escapes; Volley decodes one at a
        // time and turns that error into a ParseError.
        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, options);
        if (bitmap == null) {
            throw new VolleyError("Could not decode the image at " + getUrl());
        }
        float scale = 1;
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            scale = Math.min(scale, maxWidth / (float) bitmap.getWidth());
        }
        if (maxHeight > 0 && bitmap.getHeight() > maxHeight) {
            scale = Math.min(scale, maxHeight / (float) bitmap.getHeight());
        }
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
