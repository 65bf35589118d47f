/*
 * Registers the app for Google Cloud Messaging push and checks that the app's manifest is set up
 * for it. register joins the sender IDs into one comma-separated string and stores it under
 * "vessel.sender_id" through VesselHelper. It then starts the REGISTER service intent, and from
 * Lollipop on it first makes that intent explicit for the service found in the
 * com.google.android.gms package. canRegister checks the API level and then checkManifest, which
 * checks permissions and receivers and logs a manifest hint for each problem it finds. The class
 * keeps no state, and register does not call canRegister itself.
 */
package vessel.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vessel.util.VesselHelper;

public final class GcmRegistrar {

    /**
     * Asks the package manager which services answer registrationIntent and returns a copy aimed
     * at the first one whose package equals com.google.android.gms, ignoring case. Returns null
     * when no service resolves or none is in that package. The intent is made explicit because
     * from Lollipop the platform rejects implicit service intents.
     */
    private static Intent findGmsServiceIntent(Context context, Intent registrationIntent) {
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> services = pm.queryIntentServices(registrationIntent, 0);
        if (services == null || services.size() == 0) {
            return null;
        }
        ComponentName componentName = null;
        for (ResolveInfo info: services) {
            final String packageName = info.serviceInfo.packageName;
            final String className = info.serviceInfo.name;
            // Entries with an empty package name are skipped instead of being compared.
            if (TextUtils.isEmpty(packageName)) {
                continue;
            }
            if (packageName.equalsIgnoreCase("com.google.android.gms")) {
                componentName = new ComponentName(packageName, className);
                break;
            }
        }
        if (componentName == null) {
            return null;
        }
        // The copy keeps the action and extras of registrationIntent; only the target component is
        // added.
        final Intent result = new Intent(registrationIntent);
        result.setComponent(componentName);
        return result;
    }

    /**
     * Does nothing when context is null or when the joined sender string is empty. Any exception
     * thrown while starting the service is logged and not passed on.
     */
    public static void register(Context context, String... senderIds) {

        String formattedSenderIds = null;

        // For example, {"123", "456"} becomes "123,456". A null or zero-length array leaves the
        // value null, and a single "" element gives "", so the guard below skips registration in
        // both cases.
        if (senderIds != null && senderIds.length != 0) {
            final StringBuilder sb = new StringBuilder(senderIds[0]);
            for (int i = 1; i < senderIds.length; i++) {
                sb.append(',').append(senderIds[i]);
            }
            formattedSenderIds = sb.toString();
        }

        if (context != null && !TextUtils.isEmpty(formattedSenderIds)) {
            try {
                // The sender string is stored before the service starts, so it is kept even if the
                // start then fails.
                VesselHelper.putString(context, "vessel.sender_id", formattedSenderIds);
                final Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
                final Intent appIntent = new Intent();
                appIntent.setPackage(context.getPackageName());
                // FLAG_IMMUTABLE exists only from Marshmallow on, so older releases pass no flags.
                final int appFlags = (VesselHelper.getSdkVersion() >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
                // The "app" extra is a broadcast PendingIntent restricted to this package.
                final PendingIntent app = PendingIntent.getBroadcast(context, 0, appIntent, appFlags);
                intent.putExtra("app", app);
                intent.putExtra("sender", formattedSenderIds);
                // Below Lollipop the implicit intent is started as is. From Lollipop on, a failed
                // lookup only logs an error and no service is started.
                if (VesselHelper.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                    final Intent gmsIntent = findGmsServiceIntent(context, intent);
                    if (gmsIntent == null) {
                        VesselHelper.logError("Failed to start push notification service on Android L and above");
                    }
                    else {
                        context.startService(gmsIntent);
                    }
                }
                else {
                    context.startService(intent);
                }
            } catch (Exception e) {
                VesselHelper.logError("Failed to start GCM registration " + e.getMessage());
            }
        }
    }

    /**
     * Returns true only if every check passes. The app's own <package>.permission.C2D_MESSAGE must
     * be defined, and RECEIVE, INTERNET, GET_ACCOUNTS and WAKE_LOCK must be granted, checked in
     * that order. At least one receiver must be protected by the SEND permission, and every
     * receiver found for REGISTRATION and for RECEIVE must be among those. For example, package
     * com.example.app needs com.example.app.permission.C2D_MESSAGE.
     */
    private static boolean checkManifest(Context context) {

        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        final String permission = packageName + ".permission.C2D_MESSAGE";

        try {
            // The returned info is ignored; only the NameNotFoundException tells whether the
            // permission is declared.
            packageManager.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            VesselHelper.logWarning("Please check manifest file." + "Application does not define permission: " + permission);
            VesselHelper.logInfo("Please add following lines to your AndroidManifest.xml file:\n<permission android:name=\"" + packageName + ".permission.C2D_MESSAGE\" android:protectionLevel=\"signature\" />\n<uses-permission android:name=\"" + packageName + ".permission.C2D_MESSAGE\" />");
            return false;
        }

        // Only the first missing permission in this chain
        // is reported; each one then falls to the final return false.
        if (packageManager.checkPermission("com.google.android.c2dm.permission.RECEIVE", packageName) != PackageManager.PERMISSION_GRANTED) {
            VesselHelper.logWarning("Please check manifest file." + "Application package does not have permission com.google.android.c2dm.permission.RECEIVE");
            VesselHelper.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\"com.google.android.c2dm.permission.RECEIVE\" />");
        }
        else if (packageManager.checkPermission("android.permission.INTERNET", packageName) != PackageManager.PERMISSION_GRANTED) {
            VesselHelper.logWarning("Please check manifest file." + "Application does not define permission: android.permission.INTERNET");
            VesselHelper.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\"android.permission.INTERNET\" />");
        }
        else if (packageManager.checkPermission("android.permission.GET_ACCOUNTS", packageName) != PackageManager.PERMISSION_GRANTED) {
            VesselHelper.logWarning("Please check manifest file." + "Application does not define permission: android.permission.GET_ACCOUNTS");
            VesselHelper.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\"android.permission.GET_ACCOUNTS\" />");
        }
        else if (packageManager.checkPermission("android.permission.WAKE_LOCK", packageName) != PackageManager.PERMISSION_GRANTED) {
            VesselHelper.logWarning("Please check manifest file." + "Application does not define permission: android.permission.WAKE_LOCK");
            VesselHelper.logInfo("Please add following lines to your AndroidManifest.xml file:\n<uses-permission android:name=\"android.permission.WAKE_LOCK\" />");
        }
        else {
            final PackageInfo receivers;
            try {
                // GET_RECEIVERS is needed for the receivers array to be filled in at all.
                receivers = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            } catch (PackageManager.NameNotFoundException e) {
                VesselHelper.logError("Could not get receivers for package " + packageName);
                return false;
            }

            final ActivityInfo[] activities = receivers.receivers;

            if (activities == null || activities.length == 0) {
                VesselHelper.logWarning("No receiver found for the package " + packageName);
                VesselHelper.logInfo("Please add following lines to your AndroidManifest.xml file:\n" + getManifestSnippet(packageName));
                VesselHelper.logError("No receiver for package " + packageName);
                return false;
            }

            final Set<String> allowedReceivers = new HashSet<>();

            // Collects the class names of receivers whose android:permission is exactly the SEND
            // permission. Receivers with any other permission, or none, are left out.
            for (ActivityInfo info : activities) {
                if ("com.google.android.c2dm.permission.SEND".equals(info.permission)) {
                    allowedReceivers.add(info.name);
                }
            }
            if (allowedReceivers.isEmpty()) {
                VesselHelper.logWarning("No receiver allowed to receive com.google.android.c2dm.permission.SEND");
                VesselHelper.logInfo("Please add following lines to your AndroidManifest.xml file:\n" + getManifestSnippet(packageName));
                return false;
            }

            // Both actions must pass. The RECEIVE check runs only if the REGISTRATION check
            // succeeds, so only the first failure is logged.
            return hasReceiverFor(context, allowedReceivers, "com.google.android.c2dm.intent.REGISTRATION") && hasReceiverFor(context, allowedReceivers, "com.google.android.c2dm.intent.RECEIVE");
        }

        return false;
    }

    /**
     * Needs API level 8 (Froyo) or higher. Below that it logs an error and returns false, and
     * because && short-circuits, checkManifest is never called.
     */
    public static boolean canRegister(Context context) {
        final boolean supported;

        final int osLevel = VesselHelper.getSdkVersion();
        if (osLevel < Build.VERSION_CODES.FROYO) {
            VesselHelper.logError("Device must be at least API Level " + Build.VERSION_CODES.FROYO + " (instead of " + osLevel + ")");
            supported = false;
        } else {
            supported = true;
        }

        return supported && checkManifest(context);
    }

    /**
     * Passes only if at least one receiver in this package resolves for action and every resolved
     * receiver's class name is in allowedReceivers. For example, if receivers A and B resolve and
     * only A holds the SEND permission, B is logged and false is returned.
     */
    private static boolean hasReceiverFor(Context context, Set<String> allowedReceivers,
                                          String action) {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        final Intent intent = new Intent(action);
        intent.setPackage(packageName);
        final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty()) {
            VesselHelper.logWarning("No receivers for action " + action);
            VesselHelper.logInfo("Please add following lines to your AndroidManifest.xml file:\n" + getManifestSnippet(packageName));
            return false;
        }
        for (ResolveInfo receiver : receivers) {
            final String name = receiver.activityInfo.name;
            if (!allowedReceivers.contains(name)) {
                VesselHelper.logError("Receiver " + name + " is not set with permission com.google.android.c2dm.permission.SEND");
                VesselHelper.logError("Please add the attribute 'android:permission=\"com.google.android.c2dm.permission.SEND\"' to your <receiver> tag");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the receiver and service declaration shown in manifest hints, with packageName placed
     * as the intent-filter category.
     */
    private static String getManifestSnippet(String packageName) {

        return "<receiver android:name=\"com.obvimex.VesselBroadcastReceiver\"\n          android:permission=\"com.google.android.c2dm.permission.SEND\" >\n" +
                "   <intent-filter>\n" +
                "       <action android:name=\"com.google.android.c2dm.intent.RECEIVE\" />\n" +
                "       <action android:name=\"com.google.android.c2dm.intent.REGISTRATION\" />\n" +
                "       <category android:name=\"" + packageName + "\" />\n" +
                "    </intent-filter>\n" +
                "</receiver>\n" +
                "<service android:name=\"com.obvimex.VesselIntentService\" />";
    }

}
