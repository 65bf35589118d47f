// Stand-in for the Vessel SDK's MessageFetcher: only the members this app calls. It fetches the JSON
// object at a URL with a blocking GET, so it must run off the main thread.
package vessel.util;

import android.content.Context;

import com.obvimex.errors.VesselError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches with 15-second connect and read timeouts and parses the body as UTF-8 JSON; a non-2xx
 * status or any I/O, parse or cast failure becomes a VesselError.
 */
public final class MessageFetcher {

    private static final int TIMEOUT_MS = 15000;

    private MessageFetcher() {
    }

    public static JSONObject fetchJson(String url, Context context) throws VesselError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new VesselError("Message fetch from " + url + " failed with HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException | ClassCastException e) {
            throw new VesselError("Message fetch from " + url + " failed: " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
