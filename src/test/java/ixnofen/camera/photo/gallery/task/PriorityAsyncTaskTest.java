/*
 * Tests PriorityAsyncTask, which runs work off the main thread and hands its result or its
 * cancellation to a main-thread callback. It checks three executors: PRIORITY_EXECUTOR runs
 * waiting tasks smaller priority number first, SERIAL_EXECUTOR runs one task at a time, and
 * THREAD_POOL_EXECUTOR runs tasks side by side. Each Recorder writes "run", "post" or "cancelled"
 * entries to a synchronized list that the test shares with it. awaitDelivery idles the main looper
 * until every task's delivered flag is set, because the callbacks only run when the looper is
 * idled. runs() then keeps just the start order.
 */
package ixnofen.camera.photo.gallery.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriorityAsyncTaskTest {

    /** Records where its work and its callbacks ran. */
    static class Recorder extends PriorityAsyncTask<Object, Void, String> {
        final String name;
        final List<String> log;
        final Runnable work;
        /**
         * Set by onPostExecute; the first test compares it with the main looper's thread.
         */
        Thread postThread;
        /**
         * Set by either callback and polled by awaitDelivery; volatile so the poll sees the write
         * from whichever thread made it.
         */
        volatile boolean delivered;

        Recorder(int priority, String name, List<String> log, Runnable work) {
            // The priority goes to PriorityAsyncTask, where PRIORITY_EXECUTOR takes smaller
            // numbers first.
            super(priority);
            this.name = name;
            this.log = log;
            this.work = work;
        }

        @Override
        protected String doInBackground(Object... params) {
            // Logged before the work runs, so the "run" entries record the order in which tasks
            // started, not the order in which they finished.
            log.add("run " + name);
            if (work != null) work.run();
            // The name is the result, so onPostExecute logs "post <name>".
            return name;
        }

        @Override
        protected void onPostExecute(String result) {
            postThread = Thread.currentThread();
            log.add("post " + result);
            delivered = true;
        }

        @Override
        protected void onCancelled(String result) {
            log.add("cancelled " + name);
            // Set on cancellation too, so awaitDelivery also ends for a task that was cancelled.
            delivered = true;
        }
    }

    private static void awaitDelivery(Recorder... tasks) throws InterruptedException {
        // One deadline for all the tasks together, not ten seconds each.
        long end = System.currentTimeMillis() + 10000;
        for (Recorder task : tasks) {
            while (!task.delivered && System.currentTimeMillis() < end) {
                // Runs any callbacks posted to the main looper; the short sleep gives the
                // background threads time in between.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue(task.name + " was not delivered", task.delivered);
        }
    }

    private static List<String> runs(List<String> log) {
        List<String> runs = new ArrayList<>();
        for (String entry : log) if (entry.startsWith("run ")) runs.add(entry);
        return runs;
    }

    @Test
    public void priorityExecutorRunsSmallerPriorityFirstAndPostsOnMainThread() throws Exception {
        // The cast is needed to read the core pool size; PRIORITY_EXECUTOR must be a
        // ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) PriorityAsyncTask.PRIORITY_EXECUTOR;
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        List<String> ignored = Collections.synchronizedList(new ArrayList<String>());
        int threads = pool.getCorePoolSize();
        List<CountDownLatch> gates = new ArrayList<>();
        List<Recorder> blockers = new ArrayList<>();
        // Reaches zero only once every core thread is busy in a blocker, so the four tasks below
        // have to wait in the queue, where priority decides.
        CountDownLatch started = new CountDownLatch(threads);
        for (int i = 0; i < threads; i++) {
            final CountDownLatch gate = new CountDownLatch(1);
            gates.add(gate);
            // Blockers log to a separate list so that their entries do not mix with the order
            // being checked.
            Recorder blocker = new Recorder(0, "blocker" + i, ignored, () -> {
                started.countDown();
                // The timeout frees the thread even if the gate is never opened.
                try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            });
            blockers.add(blocker);
            blocker.executeOnExecutor(pool);
        }
        assertTrue(started.await(10, TimeUnit.SECONDS));

        Recorder low = new Recorder(10000, "low", log, null);
        Recorder first = new Recorder(5, "first", log, null);
        Recorder second = new Recorder(5, "second", log, null);
        Recorder urgent = new Recorder(0, "urgent", log, null);
        // Submitted as low (10000), first (5), second (5), urgent (0); the expected run order is
        // urgent, first, second, low, so the two tasks of equal priority keep their submission
        // order.
        low.executeOnExecutor(pool);
        first.executeOnExecutor(pool);
        second.executeOnExecutor(pool);
        urgent.executeOnExecutor(pool);

        // One free thread takes the waiting tasks one by one, in priority order.
        gates.get(0).countDown();
        awaitDelivery(low, first, second, urgent);
        // Opens the other gates so no blocker keeps a thread of the shared static pool once the
        // test is over.
        for (CountDownLatch gate : gates) gate.countDown();
        awaitDelivery(blockers.toArray(new Recorder[0]));

        assertEquals(List.of("run urgent", "run first", "run second", "run low"), runs(log));
        assertTrue(log.contains("post urgent"));
        assertEquals(Looper.getMainLooper().getThread(), urgent.postThread);
    }

    @Test
    public void cancelledTaskReachesItsCancelCallbackInstead() throws Exception {
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Recorder task = new Recorder(0, "job", log, () -> {
            running.countDown();
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        });
        task.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(running.await(10, TimeUnit.SECONDS));
        // false does not interrupt the running work; the task keeps running until release opens.
        task.cancel(false);
        release.countDown();
        awaitDelivery(task);
        // The "run" entry comes first and then onCancelled is called, never onPostExecute, even
        // though doInBackground returned normally.
        assertEquals(List.of("run job", "cancelled job"), log);
    }

    @Test
    public void serialExecutorRunsOneAtATimeWhileThePoolRunsInParallel() throws Exception {
        AtomicInteger active = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // Each task adds one to active while it runs and records the highest count seen; the 50 ms
        // sleep gives any overlap time to show.
        Runnable overlapCheck = () -> {
            most.accumulateAndGet(active.incrementAndGet(), Math::max);
            try { Thread.sleep(50); } catch (InterruptedException e) { }
            active.decrementAndGet();
        };
        Recorder a = new Recorder(0, "a", log, overlapCheck);
        Recorder b = new Recorder(0, "b", log, overlapCheck);
        Recorder c = new Recorder(0, "c", log, overlapCheck);
        // a and b go through execute(), and c goes straight to SERIAL_EXECUTOR. A maximum of 1, in
        // the order a, b, c, requires execute() to feed the same one-at-a-time queue.
        a.execute();
        b.execute();
        c.executeOnExecutor(PriorityAsyncTask.SERIAL_EXECUTOR);
        awaitDelivery(a, b, c);
        assertEquals(1, most.get());
        assertEquals(List.of("run a", "run b", "run c"), runs(log));

        // Both tasks must run at once to pass the barrier.
        CyclicBarrier barrier = new CyclicBarrier(2);
        Runnable meet = () -> {
            // A timeout or broken barrier comes back as an unchecked exception from the work.
            try { barrier.await(10, TimeUnit.SECONDS); } catch (Exception e) { throw new RuntimeException(e); }
        };
        Executor pool = PriorityAsyncTask.THREAD_POOL_EXECUTOR;
        Recorder x = new Recorder(0, "x", log, meet);
        Recorder y = new Recorder(0, "y", log, meet);
        x.executeOnExecutor(pool);
        y.executeOnExecutor(pool);
        awaitDelivery(x, y);
        assertTrue(log.contains("post x") && log.contains("post y"));
    }
}
