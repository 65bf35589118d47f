// Stand-in for Volley's RequestQueue (repackaged by the Vessel SDK): only the members this app calls.
// Each added request is fetched with HttpURLConnection on a worker thread; its response or error is
// delivered on that worker thread (the app's only request waits on a RequestFuture, so nothing
// needs the main thread).
package external.com.android.volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestQueue {

    private static final int TIMEOUT_MS = 15000;

    private final ExecutorService workers = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RequestQueue");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * No response cache is looked at; every request goes to the network, while Volley's queue
     * checks its cache first.
     */
    public <T> Request<T> add(final Request<T> request) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = request.parseResponse(fetch(request.getUrl()));
                } catch (VolleyError e) {
                    request.deliverError(e);
                    return;
                } catch (IOException | RuntimeException e) {
                    request.deliverError(new VolleyError("Request to " + request.getUrl() + " failed: " + e, e));
                    return;
                }
                request.deliverResponse(result);
            }
        });
        return request;
    }

    private static byte[] fetch(String url) throws IOException, VolleyError {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new VolleyError("Request to " + url + " failed with HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
