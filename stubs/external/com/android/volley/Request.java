// Stand-in for Volley's Request (repackaged by the Vessel SDK): a GET of a URL whose body a
// subclass turns into a result; only what this app's requests need.
package external.com.android.volley;

public abstract class Request<T> {

    private final String url;
    private final Response.ErrorListener errorListener;

    protected Request(String url, Response.ErrorListener errorListener) {
        this.url = url;
        this.errorListener = errorListener;
    }

    public String getUrl() {
        return url;
    }

    /** Turns the fetched body into the result; throws VolleyError when it can't. */
    protected abstract T parseResponse(byte[] body) throws VolleyError;

    protected abstract void deliverResponse(T response);

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
