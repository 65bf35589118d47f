/*
 * Turns a push payload JSON object into a system notification and posts it. The constructor reads
 * the title, message, style, big text, picture URL, tap action and sub-actions. show then uses the
 * app label as the title if none was given, switches to the app's icon, and posts either through
 * the old Notification constructor before Jelly Bean or through showWithBuilder. Taps open an
 * activity through createPendingIntent, which adds the campaign and variation IDs. Every post uses
 * notification id 0, so a new notification replaces the one before it.
 */
package vessel.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.obvimex.core.network.RequestQueueProvider;

import external.com.android.volley.RequestQueue;
import external.com.android.volley.toolbox.ImageRequest;
import external.com.android.volley.toolbox.RequestFuture;

import org.json.JSONArray;
import org.json.JSONObject;

import vessel.util.VesselHelper;

public final class PushNotification {

    private int icon = android.R.drawable.sym_def_app_icon;
    private String title;
    private String message;
    private NotificationStyle style = NotificationStyle.NORMAL;
    private String bigText;
    private String bigPictureUrl;
    private String action;
    private JSONArray subActions;
    private long timestamp;

    public PushNotification(JSONObject jsonObject) {
        // optString returns "" for a missing key, so the title stays empty and show can later put
        // the app label in its place.
        String title = jsonObject.optString("title");
        setTitleIfEmpty(title);
        message = jsonObject.optString("message");
        String notificationStyle = jsonObject.optString("style");
        // Values that are unknown or missing map to NORMAL through fromString.
        style = (notificationStyle == null) ? NotificationStyle.NORMAL : NotificationStyle.fromString(notificationStyle);
        bigText = jsonObject.optString("big_text");
        bigPictureUrl = jsonObject.optString("big_picture_url");
        timestamp = System.currentTimeMillis();
        action = jsonObject.optString("action");
        // optJSONArray gives null when "sub_actions" is missing or not an array, and then no
        // buttons are added.
        subActions = jsonObject.optJSONArray("sub_actions");
    }

    /**
     * Fills the title only while it is still null or empty, so a title from the payload wins over
     * the app label that show supplies later.
     */
    private void setTitleIfEmpty(CharSequence titleCandidate) {
        if (TextUtils.isEmpty(title) && titleCandidate != null) {
            title = titleCandidate.toString();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showWithBuilder(Context context, long campaignId, long variationId) {

        final PendingIntent pendingIntent = createPendingIntent(context, action, campaignId, variationId);

        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification.Builder builder = new Notification.Builder(context)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon);

        if (!TextUtils.isEmpty(bigPictureUrl) && (style == NotificationStyle.BIG_PICTURE)) {
            // downloadBitmap blocks the calling thread until the image arrives or fails. After a
            // failure the notification is posted without the picture style.
            final Bitmap bitmap = downloadBitmap(context, bigPictureUrl);
            if (bitmap != null) {
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
            }

        }

        else if (style == NotificationStyle.BIG_TEXT) {
            // The message serves as the summary line and bigText as the expanded body.
            builder.setStyle(new Notification.BigTextStyle().setSummaryText(message).setBigContentTitle(title).bigText(bigText));
        }


        if (subActions != null) {
            // Each entry needs both "action_name" and "action". The first entry missing either one
            // ends the loop, while entries that are not objects are skipped. For example, [full,
            // missing name, full] adds only one button.
            for (int i = 0; i < subActions.length(); i++) {
                final JSONObject jsonObject = subActions.optJSONObject(i);
                if (jsonObject != null) {
                    final String actionName = jsonObject.optString("action_name");
                    final String subAction = jsonObject.optString("action");
                    if (!TextUtils.isEmpty(subAction) && !TextUtils.isEmpty(actionName)) {
                        final PendingIntent intent = createPendingIntent(context, subAction, campaignId, variationId);
                        // Icon 0 leaves the button without an icon.
                        builder.addAction(0, actionName, intent);
                    }
                    else break;
                }
            }
        }

        final Notification notification;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            notification = builder.getNotification();
        }
        else {
            notification = builder.build();
        }

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        nm.notify(0, notification);

        VesselHelper.logInfo("Push notfication shown to the user.");
    }

    /**
     * An empty action gives the app's launch intent; any other action is parsed as a URI and
     * opened with ACTION_VIEW. Both carry the three vessel extras.
     */
    private static PendingIntent createPendingIntent(Context context, String action, long campaignId, long variationId) {
        Intent intent = null;
        if (TextUtils.isEmpty(action)) {
            try {
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            } catch (Exception e) {
                VesselHelper.logError("Failed to get launch action");
            }
            if (intent == null) {
                // Without a launch activity the notification is shown but opens nothing.
                return null;
            }
            // A running app is handed the extras in onNewIntent rather than only brought to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
        }
        intent.putExtra("vessel.action", true);
        intent.putExtra("vessel.campaignId", campaignId);
        intent.putExtra("vessel.variationId", variationId);
        // Request code 0 with FLAG_UPDATE_CURRENT means intents with equal filters share one
        // PendingIntent and the newest extras overwrite older ones. From S on it must also say
        // whether it is mutable; nothing fills it in later, so it is immutable.
        return PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Queues a Volley ImageRequest with no size limits and the default decode config, using the
     * future both as listener and as error listener. It then waits on get() with no timeout, and
     * any failure returns null.
     */
    private static Bitmap downloadBitmap(Context context, String bigPictureUrl) {
        try {
            final RequestQueue requestQueue = RequestQueueProvider.getInstance(context).getRequestQueue();
            RequestFuture<Bitmap> future = RequestFuture.newFuture();
            requestQueue.add(new ImageRequest(bigPictureUrl, future, 0, 0, null, future));
            return future.get();
        } catch (InterruptedException e) {
            // the interrupt is kept for the caller
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            VesselHelper.logError("Failed to download image");
        }
        return null;
    }

    /**
     * If the application info lookup fails, the default system icon and the payload title are
     * kept. The icon is replaced only by a positive resource id.
     */
    public final void show(Context context, long campaignId, long variationId) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            setTitleIfEmpty(packageManager.getApplicationLabel(applicationInfo));
            if (applicationInfo.icon > 0) {
                icon = applicationInfo.icon;
            }
        } catch (PackageManager.NameNotFoundException e) {
            VesselHelper.logError("Failed to get application info");
        }
        // Before Jelly Bean the deprecated constructor and setLatestEventInfo are used, so styles
        // and sub-action buttons are not applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            final PendingIntent pendingIntent = createPendingIntent(context, action, campaignId, variationId);

            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //noinspection deprecation
            final Notification n = new Notification(icon, title, System.currentTimeMillis());
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            //noinspection deprecation
            n.setLatestEventInfo(context, title, message, pendingIntent);
            nm.notify(0, n);
            VesselHelper.logInfo("Push notfication shown to the user");
        }
        else {
            showWithBuilder(context, campaignId, variationId);
        }
    }

}
