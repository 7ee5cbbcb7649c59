/*
 * Drives MainActivity under Robolectric as a user would: each test launches the home screen, taps
 * its views, then checks which screen the next started intent targets and what extras it carries.
 * Remote Config values and the Storage folder reach the app through the system properties
 * challa.remoteconfig and challa.storage.dir. A test must write its file and set the property
 * before it launches the screen, because the app reads them during startup. Event state is read
 * back from the event_schedule_validity and event_popup SharedPreferences. Import results are sent
 * back to the home screen through ShadowActivity.receiveResult, so onActivityResult runs as it
 * would on a device.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.view.base.EventPopupDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The home screen: its start, its buttons, the event popup and the import flow. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One event whose since/until window spans the present, for locale en_US. Tests build other
     * events from it by string replace: swapping ev1 for old and 2999-12-31 for 2001-01-01 gives
     * an event that has already ended. image_url is the path the event test copies a PNG to inside
     * the bucket folder.
     */
    private static final String CURRENT_EVENT = "{\"id\":\"ev1\",\"since\":\"2000-01-01\",\"until\":\"2999-12-31\","
            + "\"link_url\":\"subscribe\",\"image_url\":\"event/popup.png\",\"locale\":\"en_US\",\"timezone\":\"\"}";

    /**
     * Holds the remote config file and the bucket folder for one test, and is deleted after it, so
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide and outlive Robolectric's per-test reset, so without this
        // a test's remote config or bucket would reach the next test.
        System.clearProperty("challa.remoteconfig");
        System.clearProperty("challa.storage.dir");
    }

    @Test
    public void homeScreenStartsFromLauncherWithTutorialPagesAndOpensTheStoreOnFirstLaunchOnly() throws Exception {
        Device.grantPermissions(app);
        MainActivity home = (MainActivity) Device.launch(app).get();

        ViewPager pager = home.findViewById(R.id.tutorial_viewpager);
        // The adapter count and the number of PagerImageFragments must both be five, so every page
        // was actually built and not just counted.
        assertEquals(5, pager.getAdapter().getCount());
        List<PagerImageFragment> pages = new ArrayList<>();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PagerImageFragment) {
                pages.add((PagerImageFragment) fragment);
            }
        }
        assertEquals(5, pages.size());
        // The tutorial images load asynchronously. The test polls for up to 10 s until every
        // page's imageView has a drawable.
        Waits.until("the tutorial images", 10_000, () -> pages.stream().allMatch(page ->
                ((ImageView) page.getView().findViewById(R.id.imageView)).getDrawable() != null));
        Waits.until("main.gif", 10_000, () -> ((ImageView) home.findViewById(R.id.main_gif)).getDrawable() != null);

        // Only the first launch starts the store, and it marks it with isPopup true. The second
        // launch in the same test starts nothing, which shows that the first-launch state outlives
        // the activity instance.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(InAppSubscribeActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getBooleanExtra("isPopup", false));
        MainActivity again = (MainActivity) Device.launch(app).get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void withoutPlayServicesTheHomeScreenShowsTheErrorAndClosesWithIt() throws Exception {
        // Removing the package from the shadow package manager makes the app find Play services
        // missing at launch.
        shadowOf(app.getPackageManager()).removePackage(Device.PLAY_SERVICES_PACKAGE);
        MainActivity home = home();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.dismiss();
        // Idling runs the dismiss callbacks that are posted to the main looper. Only after that
        // can isFinishing report the close.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeButtonsOpenSettingsAndStoreAndDropTapsWithinOneSecond() throws Exception {
        MainActivity home = home();
        pass(1000);
        // The second tap comes right after the first, inside one second, so it is dropped: only
        // the settings intent is queued and the queue is empty after it.
        home.findViewById(R.id.btn_settings).performClick();
        home.findViewById(R.id.btn_in_app_purchace).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertNull(shadowOf(home).getNextStartedActivity());

        Activity settingsScreen = Device.start(settings).get();
        // The version row must show settings_version formatted with 1.0.
        assertEquals(settingsScreen.getString(R.string.settings_version, "1.0"),
                ((TextView) settingsScreen.findViewById(R.id.settings_version)).getText().toString());
        settingsScreen.findViewById(R.id.button_back).performClick();
        assertTrue(settingsScreen.isFinishing());

        // Once a second has passed, the store tap counts. Opened from the button, the store gets
        // isPopup false, unlike the first-launch popup.
        pass(1000);
        home.findViewById(R.id.btn_in_app_purchace).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(InAppSubscribeActivity.class.getName(), store.getComponent().getClassName());
        assertFalse(store.getBooleanExtra("isPopup", false));
    }

    @Test
    public void currentEventForThisLocaleIsStoredAndShownUntilTheUserExitsIt() throws Exception {
        remoteConfig("[" + CURRENT_EVENT + "]");
        File bucket = folder.newFolder("bucket");
        new File(bucket, "event").mkdirs();
        // Lays the bucket out as the event's image_url expects, with event/popup.png taken from a
        // bundled drawable.
        Files.copy(Paths.get("src/main/res/drawable-nodpi/step_01_img.png"), new File(bucket, "event/popup.png").toPath());
        System.setProperty("challa.storage.dir", bucket.getPath());

        MainActivity home = home();
        // The default false means a missing key would fail the check, so the event must really be
        // stored as valid.
        assertTrue(prefs("event_schedule_validity").getBoolean("ev1", false));
        assertEquals("event/popup.png", prefs("event_popup").getString("image_url", null));
        EventPopupDialog popup = (EventPopupDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The popup image comes from the bucket asynchronously, hence the polling.
        Waits.until("the event image from Storage", 10_000, () -> popup.getPopupImageView().getDrawable() != null);
        popup.findViewById(R.id.link_btn).performClick();
        assertEquals(InAppSubscribeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Close only dismisses: the next start shows the same event again. Exit hides it for good.
        popup.findViewById(R.id.close_btn).performClick();
        assertFalse(popup.isShowing());
        // The relaunch shows a new dialog instance, so a closed event is shown again.
        home();
        EventPopupDialog again = (EventPopupDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != popup && again.isShowing());
        again.findViewById(R.id.exit_btn).performClick();
        home();
        // The first two launches showed one dialog each and the third showed none, so exit hides
        // the event for later launches.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void outOfDateOrOtherLocaleEventsAreStoredInvalidAndNotShown() throws Exception {
        remoteConfig("[" + CURRENT_EVENT.replace("ev1", "old").replace("2999-12-31", "2001-01-01") + ","
                + CURRENT_EVENT.replace("ev1", "korea").replace("en_US", "ko_KR") + "]");
        home();
        // The default true means only a stored false passes, so each rejected event must still be
        // written, not skipped. The old event is past its until date and the korea event has
        // another locale.
        assertFalse(prefs("event_schedule_validity").getBoolean("old", true));
        assertFalse(prefs("event_schedule_validity").getBoolean("korea", true));
        assertFalse(prefs("event_popup").contains("image_url"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyOrInvalidPopupInfoLeavesTheStoredEventState() throws Exception {
        remoteConfig("[" + CURRENT_EVENT + "]");
        MainActivity home = home();
        // These snapshots, taken after a valid event was stored, are what the malformed inputs
        // below must leave unchanged.
        Map<String, ?> validity = prefs("event_schedule_validity").getAll();
        Map<String, ?> popup = prefs("event_popup").getAll();
        assertEquals(Boolean.TRUE, validity.get("ev1"));

        // An empty string and JSON cut off mid-object both fail to parse, and neither may clear or
        // change the stored maps.
        home.handlePopupInfo("");
        home.handlePopupInfo("[{\"id\":\"ev2\",");
        assertEquals(validity, prefs("event_schedule_validity").getAll());
        assertEquals(popup, prefs("event_popup").getAll());
    }

    @Test
    public void importAsksForPermissionFirstAndWithItOpensTheImportScreenForResult() throws Exception {
        MainActivity home = home();
        pass(1000);
        // This test grants no permissions, so the import tap first shows an explanation dialog
        // instead of opening the import screen.
        home.findViewById(R.id.import_btn).performClick();
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request is made only once the positive button's click has been handled on
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Clears anything started so far, so the null check after the denial sees only starts
        // caused by that result.
        shadowOf(home).clearNextStartedActivities();

        // Denied: nothing opens. Granted: the import screen opens for result code 2.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        home.onRequestPermissionsResult(102, request.requestedPermissions, denied);
        assertEquals(home.getString(R.string.msg_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        Device.grantPermissions(app);
        // PERMISSION_GRANTED is 0, so a new int array of the right length reads as every
        // permission granted.
        home.onRequestPermissionsResult(102, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertImportOpened(home);

        pass(1000);
        // With the permission now held, a tap one second later opens the import screen directly,
        // without the explanation dialog.
        home.findViewById(R.id.import_btn).performClick();
        assertImportOpened(home);
    }

    @Test
    public void anAlbumPhotoOpensTheCropScreen() throws Exception {
        Device.grantPermissions(app);
        MainActivity home = home();
        Intent importIntent = openImport(home);
        File photo = new File(folder.getRoot(), "photo.png");
        Files.copy(Paths.get("src/main/res/drawable-nodpi/step_01_img.png"), photo.toPath());

        ImportMediaActivity importScreen = (ImportMediaActivity) Device.start(importIntent).get();
        importScreen.onItemClick(photo.getPath());
        // Passes the import screen's result code and intent back to the home screen's
        // onActivityResult, as the framework would on return.
        shadowOf(home).receiveResult(importIntent, shadowOf(importScreen).getResultCode(), shadowOf(importScreen).getResultIntent());

        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the photo as a file Uri and also as the videoPath extra;
        // contentType image tells it the pick is a still.
        assertEquals(Uri.fromFile(photo), crop.getData());
        assertEquals(photo.getPath(), crop.getStringExtra("videoPath"));
        assertEquals("image", crop.getStringExtra("contentType"));
    }

    @Test
    public void nonFreeStockPickWithoutPurchaseOpensTheStoreAndAFreeOneDoesNot() throws Exception {
        Device.grantPermissions(app);
        MainActivity home = home();
        Intent importIntent = openImport(home);

        // A rank of 3 is a paid stock clip, and without a purchase it sends the user to the store.
        pickStock(home, importIntent, 3);
        assertEquals(InAppSubscribeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        pickStock(home, importIntent, -1);
        assertNull(shadowOf(home).getNextStartedActivity());
        // The free pick starts nothing; the home screen answers it with the msg_file_cant_accept
        // toast.
        assertEquals(home.getString(R.string.msg_file_cant_accept), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAlbumPickWhosePathCannotBeResolvedIsDropped() throws Exception {
        MainActivity home = home();
        // Request code 2 is the import request. This content Uri resolves to no file path, so the
        // result must start nothing and keep the home screen open.
        home.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7.mp4")));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    /** Launches the home screen and sets aside the store popup that a first launch opens. */
    private MainActivity home() throws Exception {
        MainActivity home = (MainActivity) Device.launch(app).get();
        // Leaves the queue empty, so each test sees only the starts caused by its own actions.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** The user waits before the next tap (the buttons drop taps within 1 s of the last one). */
    private static void pass(long millis) {
        // Advances the main looper's clock and runs everything due by then, which is the time the
        // tap debounce checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void remoteConfig(String popUpAlertInfo) throws Exception {
        File values = folder.newFile();
        // Writes a one-key JSON object whose PopUpAlertInfo value is the event array as a string.
        // JSONObject.quote escapes the inner quotes, giving
        // {"PopUpAlertInfo":"[{\"id\":\"ev1\",...}]"}.
        Files.write(values.toPath(), ("{\"PopUpAlertInfo\":" + org.json.JSONObject.quote(popUpAlertInfo) + "}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("challa.remoteconfig", values.getPath());
    }

    /** A tap on import, after the 1 s the button waits for; returns the import screen's intent. */
    private static Intent openImport(MainActivity home) {
        pass(1000);
        home.findViewById(R.id.import_btn).performClick();
        Intent importIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        // Clears the queue so a later start is the only one that test sees.
        shadowOf(home).clearNextStartedActivities();
        return importIntent;
    }

    private static void assertImportOpened(MainActivity home) {
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ImportMediaActivity.class.getName(), opened.intent.getComponent().getClassName());
        // 2 is the request code the home screen's onActivityResult handles for imports.
        assertEquals(2, opened.requestCode);
    }

    /** The import screen returns a stock clip of the given rank (below 0: free). */
    private static void pickStock(MainActivity home, Intent importIntent, int rank) throws Exception {
        ImportMediaActivity importScreen = (ImportMediaActivity) Device.start(importIntent).get();
        // The clip path sits under the external cache's stock/original folder and comes with the
        // rank; in this test the file itself is never created.
        importScreen.onItemClick(new File(home.getExternalCacheDir(), "stock/original/clip.mp4").getPath(), rank);
        shadowOf(home).receiveResult(importIntent, shadowOf(importScreen).getResultCode(), shadowOf(importScreen).getResultIntent());
    }
}
