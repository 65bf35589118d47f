// Stand-in for Volley's RequestFuture (repackaged by the Vessel SDK): only the members this app
// calls. It is both listeners of a request; get() blocks until one of them is called.
package external.com.android.volley.toolbox;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import external.com.android.volley.Response;
import external.com.android.volley.VolleyError;

public class RequestFuture<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener {

    private boolean done;
    private T result;
    private VolleyError error;

    public static <E> RequestFuture<E> newFuture() {
        return new RequestFuture<>();
    }

    private RequestFuture() {
    }

    /** The request can't be withdrawn from here: this always returns false. */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return doGet(0);
        } catch (TimeoutException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A timeout of zero or less still waits one millisecond here, since doGet reads 0 as no
        // limit, while Volley's RequestFuture throws TimeoutException straight away for an
        // unfinished request.
        return doGet(Math.max(1, unit.toMillis(timeout)));
    }

    // timeoutMs 0 waits for ever
    private synchronized T doGet(long timeoutMs) throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done) {
            if (timeoutMs == 0) {
                wait();
            } else {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                wait(left);
            }
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }

    @Override
    public synchronized void onResponse(T response) {
        done = true;
        result = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        done = true;
        this.error = error;
        notifyAll();
    }
}
