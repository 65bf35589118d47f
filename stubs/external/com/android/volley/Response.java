// Stand-in for Volley's Response (repackaged by the Vessel SDK): only the listener types this app uses.
package external.com.android.volley;

public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
