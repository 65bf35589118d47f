// Stand-in for Volley's VolleyError (repackaged by the Vessel SDK): only what the other stand-ins use.
package external.com.android.volley;

public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
    }
}
