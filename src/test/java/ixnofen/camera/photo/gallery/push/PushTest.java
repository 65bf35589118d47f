/*
 * Exercises the app's push messaging inside Robolectric. A fake Play services GCM service lets
 * registration start, and the test plays the push service by broadcasting REGISTRATION and RECEIVE
 * intents, then runs the started VesselIntentService by hand. The first test also serves a picture
 * and a message from a loopback HttpServer kept in a field and stopped after each test. One test
 * clears the SDK singletons by reflection to act as a fresh process, and another removes the grid
 * activity so the notification has no tap action. Notifications are read from the shadow
 * NotificationManager under id 0.
 */
package ixnofen.camera.photo.gallery.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Log;

import com.obvimex.VesselIntentService;
import com.obvimex.VesselSDK;
import com.obvimex.client.PushRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.activities.PhotoGridActivity;
import mediastore.FolderMediaStore;
import vessel.push.GcmRegistrar;
import vessel.util.VesselHelper;

/**
 * With the app running: registers for pushes (the test answers as the device's push service),
 * receives a big-picture push whose picture this machine serves, opens its notification, then
 * receives a push without a variation whose message is fetched from this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private HttpServer server;

    /**
     * Runs even when a test fails, freeing the port; only the first test creates a server, so the
     * others leave the field null.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void registersShowsAPushWithItsPictureAndReportsItOpened() throws Exception {
        // Records the current time, in seconds, as the last API version check before the activity
        // starts.
        app.getSharedPreferences("IxnofenPreferences", Context.MODE_PRIVATE).edit()
                .putLong("ApiVersionLastCheck", System.currentTimeMillis() / 1000).commit();
        // An empty temporary folder backs the media provider, so the grid starts without photos.
        Robolectric.setupContentProvider(FolderMediaStore.class, "media")
                .setFolder(Files.createTempDirectory("pictures").toFile());
        ActivityController<PhotoGridActivity> controller = Robolectric.buildActivity(PhotoGridActivity.class).setup();
        // Runs the work queued on the main thread during setup before the session and launch event
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VesselSDK.getInstance(app).isSessionActive());
        assertTrue(tracked("App Launched"));

        // Adds a GCM service and gives it the REGISTER intent filter so the registration intent
        // can resolve to it, which the canRegister check and the started service's component check
        // rely on.
        ComponentName gms = new ComponentName("com.google.android.gms", "com.google.android.gms.gcm.GcmService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(gms);
        shadowOf(app.getPackageManager()).addIntentFilterForService(gms, new IntentFilter("com.google.android.c2dm.intent.REGISTER"));
        assertTrue(GcmRegistrar.canRegister(app));
        GcmRegistrar.register(app, "1234", "5678");
        // getNextStartedService removes the intent it returns, so deliver later sees only the
        // service its own broadcast started.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(gms, register.getComponent());
        assertEquals("1234,5678", register.getStringExtra("sender"));
        // The reply is addressed to the package that created the app PendingIntent, as the push
        // service would do.
        PendingIntent sender = register.getParcelableExtra("app");
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(sender.getCreatorPackage())
                .putExtra("registration_id", "token-1"));
        assertEquals("token-1", PushRegistrar.getInstance(app).getRegisteredToken());
        assertEquals("1234,5678", PushRegistrar.getInstance(app).getSenderId());
        assertEquals("token-1", VesselHelper.getPreference(app, "vessel.push_token"));

        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port on the loopback address; the base URL below
        // reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/picture.png", png.toByteArray());
        // Served for the later push that carries only target_url: its msg object becomes a
        // big-text notification.
        serve("/message", new JSONObject().put("msg", new JSONObject().put("title", "Weekend")
                .put("message", "See your trip").put("style", "big_text").put("big_text", "Three events"))
                .toString().getBytes(StandardCharsets.UTF_8));
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();

        JSONObject message = new JSONObject().put("title", "New photos").put("message", "12 photos from Paris")
                .put("style", "big_picture").put("big_picture_url", base + "/picture.png")
                .put("sub_actions", new JSONArray().put(new JSONObject().put("action_name", "Visit").put("action", "https://www.example.com/")));
        // Campaign 42 and variation 7 are what the received and opened lists must record.
        deliver(push(new JSONObject().put("message", message).put("campaign_id", 42).put("variation_id", 7)));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("New photos", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("12 photos from Paris", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap shown = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(40, shown.getWidth());
        // Shows the notification holds the PNG served above, decoded at its 40 by 30 size.
        assertEquals(Color.RED, shown.getPixel(5, 5));
        assertEquals("Visit", notification.actions[0].title.toString());
        assertTrue(contains(PushRegistrar.getInstance(app).getReceivedPushes(), 42, 7));

        // Sending the content intent starts the activity; the shadow only records it, so the test
        // hands it to the running controller itself.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoGridActivity.class.getName(), opened.getComponent().getClassName());
        // The running activity gets it in onNewIntent, as the single-top flag asks.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        controller.newIntent(opened);
        assertTrue(contains(VesselSDK.getInstance(app).getOpenedCampaigns(), 42, 7));

        // This push has no variation_id and no message, so the message is fetched from target_url;
        // it is recorded with variation 0, and its notification replaces the one under id 0.
        deliver(push(new JSONObject().put("target_url", base + "/message").put("campaign_id", 43)));
        assertTrue(logged("No variation is available"));
        assertTrue(contains(PushRegistrar.getInstance(app).getReceivedPushes(), 43, 0));
        notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Weekend", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Three events", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // An unregistered reply for the app's package clears the stored token in both places
        // checked below.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("unregistered", app.getPackageName()));
        assertNull(PushRegistrar.getInstance(app).getRegisteredToken());
        assertNull(VesselHelper.getPreference(app, "vessel.push_token"));
    }

    @Test
    public void aNewProcessRegistersShowsAPushAndReportsTheOpeningThatStartsTheApp() throws Exception {
        // A new process: the SDK's singletons are gone, and the app starts with Play services present
        for (Class<?> type : new Class<?>[] { VesselSDK.class, PushRegistrar.class }) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ComponentName gms = new ComponentName("com.google.android.gms", "com.google.android.gms.gcm.GcmService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(gms);
        shadowOf(app.getPackageManager()).addIntentFilterForService(gms, new IntentFilter("com.google.android.c2dm.intent.REGISTER"));
        // Re-running onCreate starts registration with the sender id from resources, without the
        // explicit register call the first test makes.
        app.onCreate();
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(gms, register.getComponent());
        assertEquals(app.getString(ixnofen.camera.photo.gallery.R.string.push_sender_id), register.getStringExtra("sender"));
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("registration_id", "token-2"));
        assertEquals("token-2", PushRegistrar.getInstance(app).getRegisteredToken());

        deliver(push(new JSONObject().put("message", new JSONObject().put("title", "Hello"))
                .put("campaign_id", 8).put("variation_id", 3)));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Its tap starts the app's screen, which reports the campaign once
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Building a new activity from the opened intent stands for a cold start from the tap; the
        // size check shows the campaign is reported once.
        Robolectric.buildActivity(PhotoGridActivity.class, opened).setup();
        assertEquals(1, VesselSDK.getInstance(app).getOpenedCampaigns().size());
        assertTrue(contains(VesselSDK.getInstance(app).getOpenedCampaigns(), 8, 3));
    }

    @Test
    public void showsAPushThatOpensNothingWhenTheAppHasNoLaunchActivity() throws Exception {
        // Creates the SDK singleton before the push; with the grid activity removed the app has no
        // activity to launch, so the notification gets no content intent.
        VesselSDK.getInstance(app);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, PhotoGridActivity.class));
        deliver(push(new JSONObject().put("message", new JSONObject().put("title", "Hello"))
                .put("campaign_id", 5).put("variation_id", 1)));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notification.contentIntent);
    }

    /**
     * Wraps the JSON as the string extra vessel.push of a RECEIVE intent for the app's package.
     */
    private static Intent push(JSONObject vesselPush) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("vessel.push", vesselPush.toString());
    }

    /**
     * Sends as the device's push service does (to holders of the app's C2D_MESSAGE permission); the
     * service the receiver starts then handles it.
     */
    private void deliver(Intent intent) {
        // The broadcast is ordered and restricted to holders of the C2D_MESSAGE permission. Idling
        // the main looper lets the receiver run, and the service it starts is then built and
        // handled synchronously on this thread. The assertion fails if the next started service is
        // anything else.
        app.sendOrderedBroadcast(intent, app.getPackageName() + ".permission.C2D_MESSAGE");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VesselIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(VesselIntentService.class, started).create().handleIntent();
    }

    private void serve(String path, byte[] body) {
        // Each request gets status 200 with the exact body length; closing the body stream in
        // try-with-resources ends the exchange.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Scans the events Mixpanel recorded for one whose event name matches exactly; getString
     * throws if an entry lacks the key.
     */
    private boolean tracked(String event) throws Exception {
        for (JSONObject tracked : app.getMixpanel().getTrackedEvents()) {
            if (event.equals(tracked.getString("event"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only warnings under the Vessel tag count, and the message must match exactly.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Vessel")) {
            if (item.type == Log.WARN && item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each pair is campaign then variation; a linear scan looks for an exact match of both.
     */
    private static boolean contains(List<long[]> pairs, long campaign, long variation) {
        for (long[] pair : pairs) {
            if (pair[0] == campaign && pair[1] == variation) {
                return true;
            }
        }
        return false;
    }
}
