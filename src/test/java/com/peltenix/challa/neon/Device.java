/*
 * Imitates the device side of a run under Robolectric. setUp makes the Play services package
 * installed and makes the Play Store billing bind intent resolve to a live InAppBillingService,
 * whose binder bindService then returns. install adds bare packages, and grantPermissions grants
 * what the manifest requests. launch resolves the app's MAIN/LAUNCHER activity and hands it to
 * start, which builds the activity through resume. settle then runs the main looper until
 * background results stop arriving. Call setUp and grantPermissions before launch, so the first
 * screen sees billing and its permissions.
 */
package com.peltenix.challa.neon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device's part of a run, shared by StartApp and the tests: what a phone with the Play Store
 * and Play services provides, and Android's way of starting the launcher activity.
 */
final class Device {

    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    static final String PLAY_STORE_PACKAGE = "com.android.vending";
    static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private Device() {
    }

    /** Installs the Play services package and registers the Play Store's billing service. */
    static void setUp(Application app) {
        // Only the package entry is added; its presence is all the check for Play services sees.
        install(app, PLAY_SERVICES_PACKAGE);

        // setPackage limits the bind intent to the Play Store package, so it matches only the
        // ResolveInfo registered for that package.
        Intent bind = new Intent(BILLING_BIND_ACTION).setPackage(PLAY_STORE_PACKAGE);
        ComponentName billing = new ComponentName(PLAY_STORE_PACKAGE, InAppBillingService.class.getName());
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = billing.getPackageName();
        resolveInfo.serviceInfo.name = billing.getClassName();
        // The ResolveInfo makes package-manager queries for the bind intent find the billing
        // service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        // The service is built through create, so onBind returns a working binder.
        InAppBillingService service = Robolectric.buildService(InAppBillingService.class, bind).create().get();
        // The shadow then returns that binder to any bindService call for this component, so the
        // billing connection goes through without a real Play Store.
        shadowOf(app).setComponentNameAndServiceForBindService(billing, service.onBind(bind));
    }

    /** Installs an (empty) app package on the device. */
    static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Grants every permission the app's manifest asks for. */
    static void grantPermissions(Application app) throws PackageManager.NameNotFoundException {
        // GET_PERMISSIONS fills requestedPermissions from the app's own manifest.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Starts the app's launcher activity as the home screen does: MAIN/LAUNCHER, resolved. */
    static ActivityController<? extends Activity> launch(Application app) throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity returns null when no launcher activity is declared in the package, which
        // would make the next line throw.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        // The resolved class is set explicitly because start loads the activity by the component's
        // class name. NEW_TASK matches how the home screen starts apps.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(launcher);
    }

    /** Creates, starts and resumes the activity an intent names, then lets the main looper run. */
    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and visible before control returns.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs the main looper until background work (image loads, billing set-up) has posted its
     * results and nothing new arrives for 500 ms, or 10 s have passed.
     */
    static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The 10 s limit is in nanoseconds and is checked against System.nanoTime.
        long end = System.nanoTime() + 10_000_000_000L;
        int quiet = 0;
        // 25 quiet rounds of about 20 ms each give the 500 ms of silence; background threads can
        // post during the sleep.
        while (quiet < 25 && System.nanoTime() < end) {
            main.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Any pending message resets the count, so work that arrives late restarts the quiet
            // period.
            quiet = main.isIdle() ? quiet + 1 : 0;
        }
        // One last idle runs whatever arrived in the final sleep, or was posted before a timeout.
        main.idle();
    }
}
