/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base).
 * Why: play-services-base is not on the class path, and the Google Play services app it asks
 * cannot exist on this machine. The answer comes from the device's package list: SUCCESS when
 * the package com.google.android.gms is installed, SERVICE_MISSING otherwise. The error dialog
 * and notification are plain: a message, and for the notification the served basement library's
 * resolution intent (the Play Store page of Play services). The rest comes from the served
 * GoogleApiAvailabilityLight, which the real class extends too.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final String CHANNEL_ID = "com.google.android.gms.availability";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only checks whether the package is installed. The library also reports
            // SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED or SERVICE_INVALID for an old,
            // disabled or wrongly signed package.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** A plain dialog telling of the error, with one button that closes it. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // The library's dialog has a button that starts the resolution, such as installing Play
        // services. Here the only button closes the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(title(errorCode))
                .setMessage(message(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** Posts the error as a notification; tapping it opens the resolution, if there is one. */
    public void showErrorNotification(Context context, int errorCode) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Google Play services", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title(errorCode))
                .setContentText(message(errorCode))
                .setAutoCancel(true);
        Intent resolution = getErrorResolutionIntent(context, errorCode, "n");
        if (resolution != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, resolution, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(GooglePlayServicesUtilLight.GMS_AVAILABILITY_NOTIFICATION_ID, builder.build());
    }

    private static String title(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                return "Install Google Play services";
            default:
                return "Google Play services error";
        }
    }

    private static String message(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                return "This app needs Google Play services, which is not installed on this device.";
            default:
                return "Google Play services reported an error (" + errorCode + ").";
        }
    }
}
