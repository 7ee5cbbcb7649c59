/*
 * Serves as the app's home screen: it applies remote-config event schedules, starts billing,
 * analytics and anonymous sign-in, and builds the tutorial pager and buttons. Before the views are
 * built, onCreate runs fetchRemoteConfig. It copies stored per-event flags into TemplateStore,
 * then re-derives them from the "PopUpAlertInfo" JSON into the "event_schedule_validity" and
 * "event_popup" preferences, which showEventPopup later reads. The import button passes through
 * checkStoragePermission to ImportMediaActivity, and onActivityResult hands the pick to
 * handleImportedMedia. Videos that pass a test transcode go to CutVideoActivity. Images either
 * open CropImageActivity or are resized on a background thread, saved as a PNG, turned into a
 * half-second clip by FFmpeg and opened in NeonTextVideoActivity.
 */
package com.peltenix.challa.neon;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.filter.TemplateStore;
import com.peltenix.challa.neon.glide.GlideRequests;
import com.peltenix.challa.neon.transcode.Transcoder;
import com.peltenix.challa.neon.transcode.format.FormatStrategies;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.CroppedImageFile;
import com.peltenix.challa.neon.util.Logger;
import com.peltenix.challa.neon.util.UriPathUtils;
import com.peltenix.challa.neon.view.base.BarIndicator;
import com.peltenix.challa.neon.view.base.CircularLoadingDialog;
import com.peltenix.challa.neon.view.base.EventPopupDialog;

import cropper.util.BitmapLoadUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PagerImageFragment.OnFragmentInteractionListener {

    static {
        // The "keys" native library must be loaded before any of the three native key getters
        // below is called; otherwise they throw UnsatisfiedLinkError.
        System.loadLibrary("keys");
    }

    /**
     * Set by handleImportedMedia and read later in convertImageToVideo's completion callback,
     * where it is passed as the "template" extra to NeonTextVideoActivity.
     */
    private String templateName = "";

    /**
     * Language and country joined by an underscore, such as "en_US", set in onCreate and compared
     * against each event's "locale" field in handlePopupInfo.
     */
    private String localeCode = "";
    private String timeZoneInfo = "";
    private String timeZoneId = "";
    private String gmtOffset = "";
    /**
     * One timestamp shared by the settings, purchase and import buttons, so an accepted tap on any
     * of them blocks taps on all three for the next second.
     */
    private long lastClickTime = 0;
    private com.anjlab.android.iab.v3.BillingProcessor mBillingClient = null;
    /**
     * Stays "free" until the billing processor finishes initializing and
     * TemplateStore.buildPurchaseSummary replaces it.
     */
    private String purchaseType = "free";
    private CircularLoadingDialog mProgressDialog;
    /**
     * Holds the in-flight crop job so that onStop can dispose it if the screen stops before the
     * job reports back.
     */
    private Disposable subscription;
    private ViewPager viewPager;
    private TutorialPagerAdapter tutorialPagerAdapter;
    /**
     * Page count reported by the tutorial adapter and used as the offscreen limit; it must not
     * exceed the five layouts the adapter holds.
     */
    private int currentTutorialPageCount = 5;
    private int currentPage;
    /**
     * Filled by TutorialPagerAdapter.getItem, which inserts each page fragment at its own position
     * index.
     */
    private ArrayList<PagerImageFragment> fragmentArrayList = new ArrayList<>();


    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    private FirebaseUser currentUser = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Built lazily by getRealmConfig and reused afterwards, so every caller gets the same
     * configuration object.
     */
    RealmConfiguration realmConfiguration;
    private Realm mRealm;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Bound to the application context in onCreate and used to load the event popup's image from
     * Firebase Storage.
     */
    public RequestManager imageLoader;

    /**
     * The three native getters return strings from the loaded library; the Play key and merchant
     * ID are Base64-decoded in initViews before they reach the billing processor.
     */
    public native String getTestApiKey();

    public native String getGooglePlayApiKey();

    public native String getGooglePlayMerchantID();

    /**
     * Returns true only when Google Play Services reports SUCCESS. With isProgressEnabled it also
     * shows the error dialog and a notification and logs an analytics event; with it false, it
     * only reports the status.
     */
    private boolean checkPlayServices(boolean isProgressEnabled) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(MainActivity.this);
        if (status != ConnectionResult.SUCCESS) {
            if (isProgressEnabled) {
                Dialog errorDialog = googleApiAvailability.getErrorDialog(MainActivity.this, status, -1); // -1 = with no status request code.
                // Dismissing the error dialog closes this activity, so the app cannot continue on
                // a device without usable Play Services.
                errorDialog.setOnDismissListener(dialog -> {
                    finish();
                });
                errorDialog.show();
                googleApiAvailability.showErrorNotification(MainActivity.this, status);
                Logger.log("Google Play Services Not Supported.");
                mFirebaseAnalytics.logEvent("GooglePlayServiceError", null);
            }
            return false; //Error...
        } else {
            return true; //OK...
        }
    }

    /**
     * Resizes a decoded image off the main thread, hands it to saveBitmap (which goes on to start
     * the FFmpeg conversion) and reports the outcome back on the main thread.
     */
    private void cropAndSaveImage(Bitmap bitmap) {
        // The callable runs on the io scheduler and the subscriber on the main thread. saveBitmap
        // and its FFmpeg call therefore start from a background thread, while the dialog and toast
        // work happens on the UI thread.
        subscription = Observable.fromCallable(() -> {
            boolean isCroped = false;
            Bitmap bitmapToCrop = null;
            try {
                int inputImageWidth = bitmap.getWidth();
                int inputImageHeight = bitmap.getHeight();
                // Always takes the square branch; the other branch never runs.
                if (Math.abs((inputImageWidth / (float) inputImageHeight) - (1080 / 1080f)) < 0.02d || true) {
                    try {
                        // First attempt uses AppUtils.blurBitmapResized to get a 1080x1080 bitmap;
                        // any exception is logged and triggers the plain scaling fallback below.
                        bitmapToCrop = AppUtils.blurBitmapResized(getApplicationContext(), bitmap, 1080, 1080);
                        isCroped = true;
                    } catch (Exception e) {
                        isCroped = false;
                        Logger.logException("crop try error", e);
                    }
                    if (!isCroped) {
                        try {
                            // The fallback stretches the source to exactly 1080x1080 without
                            // filtering, so a 1600x1200 source loses its 4:3 proportions; if this
                            // also throws, the callable returns false.
                            bitmapToCrop = Bitmap.createScaledBitmap(bitmap, 1080, 1080, false);
                            isCroped = true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                } else {
                    try {
                        bitmapToCrop = AppUtils.blurBitmapResized(getApplicationContext(), bitmap, inputImageWidth > inputImageHeight ? 1920 : 1080, inputImageWidth > inputImageHeight ? 1080 : 1920);
                        isCroped = true;
                    } catch (Exception e) {
                        isCroped = false;
                        Logger.logException("crop try error", e);
                    }
                    if (!isCroped) {
                        try {
                            bitmapToCrop = Bitmap.createScaledBitmap(bitmap, inputImageWidth > inputImageHeight ? 1920 : 1080, inputImageWidth > inputImageHeight ? 1080 : 1920, false);
                            isCroped = true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }
                // Nothing is saved when both resize attempts fail; the callable then returns false.
                if (isCroped && bitmapToCrop != null) {
                    // Any exception from saveBitmap, including the RuntimeException it rethrows,
                    // lands in the outer catch and makes the callable return false.
                    saveBitmap(bitmapToCrop);
                }
                return true;
            } catch (Exception e) {
                Logger.logException("action failed", e);
                return false;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            // Runs on the main thread: hides the progress dialog that handleImportedMedia showed
            // and shows the crop failure message when the callable returned false.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (!result) {
                Toast.makeText(getApplicationContext(), R.string.msg_fail_to_crop, Toast.LENGTH_SHORT).show();
            }
            // Disposing here releases the finished subscription; the field still points to it, and
            // onStop then sees it as already disposed.
            subscription.dispose();
        });
    }

    /**
     * Returns true at once when all five permissions are granted, or on API levels below 23 where
     * permissions are granted at install. Otherwise it shows the explanation dialog and returns
     * false, and the caller waits for onRequestPermissionsResult with the same request code.
     */
    private boolean checkStoragePermission(int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storagePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int networkCheckPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_WIFI_STATE);
            int networkPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_NETWORK_STATE);
            int lockPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WAKE_LOCK);

            if (storagePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED || networkCheckPermission != PackageManager.PERMISSION_GRANTED || networkPermission != PackageManager.PERMISSION_GRANTED || lockPermission != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(requestCode);
                return false;
            } else {
                return true;
            }
        }
        // Before Android 6.0 there is no runtime permission model, so the check passes without
        // asking.
        return true;
    }

    /**
     * Explains the required permissions and requests them when confirmed.
     */
    private void showPermissionDialog(int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_NeonVideoMaker_AlertDialog_Dark);
        builder.setTitle(R.string.title_permission_alert_dialog);
        builder.setMessage(R.string.msg_permission_dialog);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Asks for six permissions, INTERNET among them, even though only five were
                // checked; the answer arrives in onRequestPermissionsResult under the caller's
                // requestCode, such as 102 for import.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.WAKE_LOCK,
                                Manifest.permission.INTERNET
                        }, requestCode);
            }
        });

        builder.show();
    }

    /**
     * Pushes last run's stored per-event flags into TemplateStore first, so purchase flags exist
     * even if the JSON below is empty or invalid. It then reprocesses the current remote-config
     * value through handlePopupInfo.
     */
    private void fetchRemoteConfig() {
        SharedPreferences schedulePrefs = getSharedPreferences("event_schedule_validity", Context.MODE_PRIVATE);
        Map eventSchedules = schedulePrefs.getAll();
        Logger.log(eventSchedules.toString());
        Iterator it = eventSchedules.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String logMessage = "event_schedule-" + (String) pair.getKey() + ": " + pair.getValue().toString();
            String value = pair.getValue().toString();
            // Only a stored value whose text is exactly "true" gives a true flag; "false" or any
            // other text gives false.
            TemplateStore.putPurchaseFlag((String) pair.getKey(), value.compareTo("true") == 0 ? true : false);
        }

        // Reads the currently active "PopUpAlertInfo" value; an empty string makes handlePopupInfo
        // return without touching any preference.
        String timeSchedules = mFirebaseRemoteConfig.getString("PopUpAlertInfo");
        handlePopupInfo(timeSchedules);
    }

    /**
     * Shows the event popup only with a network connection, while the activity is neither
     * finishing nor destroyed, when "exit_popup" is not 1, and when a non-empty image path is
     * stored.
     */
    private void showEventPopup() {
        if (AppUtils.isNetworkConnected(MainActivity.this)) {
            if (!isFinishing()) {
                if (!isDestroyed()) {
                    SharedPreferences popup = getSharedPreferences("event_popup", Context.MODE_PRIVATE);

                    // A value of 1 means hidden. It is set by the exit button and by
                    // handlePopupInfo; 0 or a missing key lets the popup show.
                    int alreadyViewed = popup.getInt("exit_popup", 0);
                    if (alreadyViewed != 1) {                                       // Item has NOT already viewed

                        String imgUrl = popup.getString("image_url", "");
                        String linkUrl = popup.getString("event_url", "");
                        if (imgUrl != null && imgUrl.length() > 0) {
                            String logMessage = "popup info is valid image=";
                            logMessage += imgUrl.toString();
                            logMessage += ", event=";
                            logMessage += linkUrl.toString();

                            EventPopupDialog dialog = new EventPopupDialog(this);

                            // The stored image value is used as a child path under the default
                            // Firebase Storage bucket and loaded through the Glide request manager
                            // into the dialog's image view.
                            StorageReference gsReference = FirebaseStorage.getInstance().getReference().child(imgUrl);
                            imageLoader.load(gsReference).into(dialog.getPopupImageView());
                            ImageView closeButton = dialog.findViewById(R.id.close_btn);

                            // The close button only dismisses, leaving "exit_popup" as it was, so
                            // the popup can show again on the next launch.
                            if (closeButton != null) {
                                closeButton.setOnClickListener((view) -> {
                                    dialog.dismiss();
                                });
                            }

                            // The exit button writes "exit_popup" = 1, which keeps the popup
                            // hidden until handlePopupInfo stores a different event and resets the
                            // flag to 0.
                            Button exitButton = dialog.findViewById(R.id.exit_btn);

                            if (exitButton != null) {
                                exitButton.setOnClickListener((view) -> {
                                    SharedPreferences popup2 = getSharedPreferences("event_popup", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = popup2.edit();
                                    editor.putInt("exit_popup", 1);
                                    editor.apply();
                                    dialog.dismiss();
                                });
                            }

                            Button linkButton = dialog.findViewById(R.id.link_btn);

                            if (linkButton != null) {
                                linkButton.setOnClickListener((view) -> {
                                    if (linkUrl.length() > 0) {

                                        // The link value "subscribe" is a keyword that opens the
                                        // in-app subscription screen; any other non-empty value is
                                        // logged to analytics and opened as a browsable VIEW
                                        // intent.
                                        if (linkUrl.equals("subscribe")) {
                                            Intent intent = new Intent(this, InAppSubscribeActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(intent);
                                        } else {
                                            Bundle params = new Bundle();
                                            params.putString("url", linkUrl.toString());
                                            mFirebaseAnalytics.logEvent("EventLink", params);
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            intent.setData(Uri.parse(linkUrl));
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }
                            dialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds per-event state from a JSON array of events with id, since, until, link_url,
     * image_url, locale and timezone. Each id's validity goes to TemplateStore and to
     * "event_schedule_validity". The last current event that has both an image and a link becomes
     * the stored popup. Empty or invalid JSON changes nothing.
     */
    public void handlePopupInfo(String sJsonArray) {
        if (sJsonArray.length() > 0) {
            if (AppUtils.isValidJson(sJsonArray)) {
                SharedPreferences schedulePrefs = getSharedPreferences("event_schedule_validity", Context.MODE_PRIVATE);
                Map eventSchedules = schedulePrefs.getAll();
                SharedPreferences.Editor editor = schedulePrefs.edit();
                Iterator it = eventSchedules.entrySet().iterator();
                // Before parsing, every stored flag becomes false: entries already "false" are
                // removed and all others are overwritten with false. As a result, ids absent from
                // the new JSON end up false or gone, and each id in the array writes its own value
                // below.
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String logMessage = "event_schedule_validity > key:" + (String) pair.getKey() + ", value:" + pair.getValue().toString();
                    String value = pair.getValue().toString();
                    if (value.equals("false"))
                        editor.remove((String) pair.getKey());
                    else
                        editor.putBoolean((String) pair.getKey(), false);
                }
                editor.apply();
                SharedPreferences popup = getSharedPreferences("event_popup", Context.MODE_PRIVATE);
                int alreadyViewed = popup.getInt("exit_popup", 0);
                SharedPreferences.Editor editor2 = popup.edit();
                // The popup stays hidden unless an event below is current: a new one shows again,
                // the stored one keeps the close/exit state it had.
                editor2.putInt("exit_popup", 1);
                editor2.apply();

                try {
                    // A JSONException while parsing or reading an element stops the loop, but
                    // changes already applied for earlier elements and the resets above remain.
                    JSONArray jsonJsonArray = new JSONArray(sJsonArray);
                    for (int i = 0; i < jsonJsonArray.length(); i++) {

                        JSONObject jsonDoc = jsonJsonArray.getJSONObject(i);
                        String id = jsonDoc.optString("id");
                        String sinceDate = jsonDoc.optString("since");
                        String untilDate = jsonDoc.optString("until");
                        String eventLink = jsonDoc.optString("link_url");
                        String imageLink = jsonDoc.optString("image_url");
                        // A missing "locale" key defaults to "ko_KR", so the empty-locale clauses
                        // below apply only when the key is present with an empty string; a missing
                        // "timezone" yields "".
                        String locale = jsonDoc.optString("locale", "ko_KR");
                        String timezone = jsonDoc.optString("timezone");
                        // SimpleDateFormat parses in the device's default time zone, so each date
                        // means local midnight at the start of that day; "until" therefore ends at
                        // the start of its day.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        boolean outOfDate = true;
                        try {
                            Date since = format.parse(sinceDate);
                            Date until = format.parse(untilDate);
                            if (since != null && until != null) {

                                // Example: locale "ko_KR,en_US", timezone "GMT+09:00", device
                                // "en_US" at GMT+09:00 passes the first clause. A blank locale
                                // matches on timezone alone, a blank timezone on locale alone, and
                                // both blank only on a "ko_KR" device.
                                boolean validLanguage = (locale.contains(localeCode) && (timezone.contains(gmtOffset) || timezone.contains(timeZoneId)))
                                        || (locale.length() == 0 && (timezone.contains(gmtOffset) || timezone.contains(timeZoneId)))
                                        || (timezone.length() == 0 && locale.contains(localeCode))
                                        || (locale.length() == 0 && timezone.length() == 0 && localeCode.compareTo("ko_KR") == 0);
                                // The event is current only when its audience matches and now lies
                                // between since and until, both inclusive, in milliseconds.
                                outOfDate = !(validLanguage && System.currentTimeMillis() >= since.getTime() && System.currentTimeMillis() <= until.getTime());
                            } else {
                                outOfDate = true;
                            }

                        } catch (ParseException p) {
                            // If either date fails to parse, outOfDate keeps its initial true, so
                            // that id is stored as false.
                            p.printStackTrace();
                        }

                        // The same true-when-current flag goes to TemplateStore and to the
                        // validity preferences, which fetchRemoteConfig replays on the next
                        // launch.
                        TemplateStore.putPurchaseFlag(id, outOfDate ? false : true);
                        SharedPreferences eventValidity = getSharedPreferences("event_schedule_validity", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorValidity = eventValidity.edit();
                        editorValidity.putBoolean(id, outOfDate ? false : true);
                        editorValidity.apply();

                        // Several current events may qualify; each one that differs from the
                        // stored popup overwrites it, so the last such event in the array wins.
                        if (!outOfDate && imageLink.length() > 0 && eventLink.length() > 0) {
                            // display with image if it has.
                            // get the previous Information
                            String event_url = popup.getString("event_url", "");
                            String image_url = popup.getString("image_url", "");
                            String since = popup.getString("since", "");
                            String until = popup.getString("until", "");
                            // if previous Information is different, then save them and reset the popup flag
                            if (imageLink.compareTo(image_url) != 0
                                    || eventLink.compareTo(event_url) != 0
                                    || sinceDate.compareTo(since) != 0
                                    || untilDate.compareTo(until) != 0) {
                                SharedPreferences.Editor editor3 = popup.edit();
                                editor3.putString("event_url", eventLink);
                                editor3.putString("image_url", imageLink);
                                editor3.putString("since", sinceDate);
                                editor3.putString("until", untilDate);

                                // Records the device's locale code and combined time-zone text
                                // next to the event, as they are at the moment this runs.
                                editor3.putString("locale", localeCode);
                                editor3.putString("timezone", timeZoneInfo);

                                editor3.putInt("exit_popup", 0);
                                editor3.apply();
                            } else {
                                popup.edit().putInt("exit_popup", alreadyViewed).apply();
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.logException("PopUpAlertInfo JSON String has ERROR.", e);
                }
            }
        }
    }

    /**
     * Sign-in is asynchronous; currentUser is set only in the success listener, and a failure is
     * logged and leaves it null. Both listeners are bound to this activity's lifecycle.
     */
    private void signInAnonymously() {
        mAuth.signInAnonymously().addOnSuccessListener(this, (AuthResult authResult) -> {
            currentUser = authResult.getUser();
        }).addOnFailureListener(this, (Exception exception) -> {
            Logger.logException("signInAnonymously:FAILURE", exception);
        });
    }

    /**
     * Builds the UI and the session services in order: push topic, billing, analytics user
     * properties, TemplateStore data, buttons, tutorial pager, animated header, event popup and
     * the first-run subscription screen. It runs from onCreate, after fetchRemoteConfig.
     */
    private void initViews() {
        setContentView(R.layout.activity_main);
        try {
            subscribeToPush();
        } catch (Exception ex) {
            Logger.logException("Unknown Exception on subscribeToPushService", ex);
            mFirebaseAnalytics.logEvent("subscribeToPushServiceError", null);
        }

        getTestApiKey();
        // Both native values are Base64 text; the decoded strings are the license key and merchant
        // ID handed to the billing processor.
        String playKey = new String(Base64.decode(getGooglePlayApiKey(), Base64.DEFAULT));
        String playMerchant = new String(Base64.decode(getGooglePlayMerchantID(), Base64.DEFAULT));
        // Billing is created only when Play Services is available, and mBillingClient otherwise
        // stays null; onDestroy checks for null before releasing it.
        if (checkPlayServices(true)) {
            mBillingClient = new com.anjlab.android.iab.v3.BillingProcessor(this, playKey, playMerchant, new com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler() {
                @Override
                public void onPurchaseHistoryRestored() {
                }

                @Override
                public void onProductPurchased(String str, com.anjlab.android.iab.v3.TransactionDetails details) {
                    String logMessage = "onProductPurchased: " + str;
                }

                @Override
                public void onBillingInitialized() {
                    // After billing connects, the purchase summary from TemplateStore becomes the
                    // "purchaseType" analytics user property.
                    if (mBillingClient != null) {
                        purchaseType = TemplateStore.buildPurchaseSummary(MainActivity.this, mBillingClient);
                        mFirebaseAnalytics.setUserProperty("purchaseType", purchaseType);
                        List<String> ownedProducts = mBillingClient.listOwnedProducts();
                        for (String purItem : ownedProducts) {
                            String logMessage = "Owned Managed Product: " + purItem;
                        }
                        ownedProducts = mBillingClient.listOwnedSubscriptions();
                        for (String purItem : ownedProducts) {
                            String logMessage = "Owned Subscription: " + purItem;
                        }
                    }
                    if (mBillingClient != null)
                        TemplateStore.buildPurchaseSummary(MainActivity.this, mBillingClient);
                }

                @Override
                public void onBillingError(int errorCode, Throwable error) {
                    String logMessage = "onBillingError: " + Integer.toString(errorCode);
                }
            });
        }

        // The offset uses the raw offset, which ignores daylight saving. Its absolute value is
        // formatted, while the sign comes from the signed value.
        timeZoneId = TimeZone.getDefault().getID();
        int tzOffset = TimeZone.getDefault().getRawOffset();
        tzOffset = (tzOffset >= 0 ? tzOffset : -tzOffset);
        gmtOffset = "GMT" + (TimeZone.getDefault().getRawOffset() >= 0 ? "+" : "-");
        // Example: a raw offset of 19800000 ms gives 5 hours and 330 - 300 = 30 minutes, so
        // "GMT+05:30". With -18000000 ms the result is "GMT-05:00", and timeZoneInfo becomes
        // something like "America/New_York,GMT-05:00".
        gmtOffset += String.format(Locale.US, "%02d:%02d", TimeUnit.MILLISECONDS.toHours(tzOffset), TimeUnit.MILLISECONDS.toMinutes(tzOffset) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(tzOffset)));
        timeZoneInfo = timeZoneId + "," + gmtOffset;
        mFirebaseAnalytics.setUserProperty("timeZone", timeZoneInfo);
        mFirebaseAnalytics.setUserProperty("locale", localeCode);
        int screenX = 0, screenY = 0;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes system bars, so the reported size is the full physical display, for
        // example "1080x2340".
        display.getRealSize(size);
        screenX = size.x;
        screenY = size.y;
        String sizeInfo = screenX + "x" + screenY;
        mFirebaseAnalytics.setUserProperty("screenSize", sizeInfo);

        // TemplateStore is loaded here, after fetchRemoteConfig has already pushed event purchase
        // flags into it.
        TemplateStore.loadPurchaseState(this);
        TemplateStore.loadTemplates(this);

        View settingsView = findViewById(R.id.btn_settings);
        if (settingsView != null) {
            settingsView.setOnClickListener((view) -> {
                // Debounce example: a tap accepted at 5000 ms blocks a tap at 5600 ms on any of
                // the three buttons, while one at 6000 ms passes because the difference is not
                // below 1000.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            });
        }

        View getPurchaseView = findViewById(R.id.btn_in_app_purchace);
        if (getPurchaseView != null) {
            getPurchaseView.setOnClickListener((view) -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                Intent intent = new Intent(this, InAppSubscribeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            });
        }

        CardView importView = (CardView) findViewById(R.id.import_btn);
        importView.setOnClickListener((View view) -> {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            // Request code 102 ties a permission grant back to opening the importer in
            // onRequestPermissionsResult; result code 2 routes the pick through onActivityResult.
            if (checkStoragePermission(102))
                startActivityForResult(new Intent(this, ImportMediaActivity.class), 2);
        });


        viewPager = (ViewPager) findViewById(R.id.tutorial_viewpager);
        tutorialPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tutorialPagerAdapter);
        // With a limit of 5 every tutorial page stays created, since no page is ever more than
        // four steps from the current one.
        viewPager.setOffscreenPageLimit(currentTutorialPageCount);

        int cardWidth = (int) AppUtils.dipToPx(230f);
        int pageMargin = (int) AppUtils.dipToPx(40f);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // Example: if dipToPx gives 690 px for the card and 120 px for the gap on a 1080 px
        // screen, the side margin is (1080 - 690) / 2 = 195. The page margin is then -315, which
        // pulls neighbouring cards into view beside the centred one.
        int margin = (screenWidth - cardWidth) / 2;

        viewPager.setPageMargin(-(margin + pageMargin));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                currentPage = position;
            }
        });

        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                // Position 0 gives alpha 1, ±0.5 gives 0.5 and ±1 gives 0. At ±1.5 the result is
                // |1 - 1.5| = 0.5 and at ±2 it is 1, so pages further out fade back in.
                float alpha = 1 - Math.abs(position);
                alpha = Math.abs(alpha);
                view.setAlpha(alpha);
            }
        });
        BarIndicator pageIndicator = findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(viewPager);

        ImageView mainGifImage = findViewById(R.id.main_gif);
        // Loads the bundled GIF from the APK's assets, with the disk cache keeping only the source
        // data.
        GlideRequests.withActivity(this).load(Uri.parse("file:///android_asset/images/main.gif")).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)).into(mainGifImage);
        // Runs after handlePopupInfo has updated the "event_popup" preferences during onCreate, so
        // it sees this launch's event data.
        showEventPopup();
        SharedPreferences priceTag = getSharedPreferences("first_purchase", Context.MODE_PRIVATE);
        int viewedPurchase = priceTag.getInt("exit_purchase", 0);
        // The flag is written before the screen opens, so the subscription screen with "isPopup"
        // appears only on the first run that reaches this point.
        if (viewedPurchase != 1) {
            SharedPreferences.Editor editor = priceTag.edit();
            editor.putInt("exit_purchase", 1);
            editor.apply();
            Intent intent = new Intent(this, InAppSubscribeActivity.class);
            intent.putExtra("isPopup", true);
            startActivity(intent);
        }
    }

    /**
     * Subscribes the device to the "News" messaging topic; initViews catches any exception from
     * this call and logs it.
     */
    private void subscribeToPush() {
        FirebaseMessaging.getInstance().subscribeToTopic("News");
    }

    /**
     * Writes the bitmap as a PNG to the file from CroppedImageFile and then starts the FFmpeg
     * conversion with the original width and height. The input is recycled in both branches, so
     * callers must not use it afterwards.
     */
    public void saveBitmap(Bitmap source) {
        FileOutputStream out = null;
        try {
            Bitmap finalBitmap = source;
            int inputImageWidth = finalBitmap.getWidth();
            int inputImageHeight = finalBitmap.getHeight();
            File file;
            // A portrait input is rotated 90 degrees counter-clockwise before it is written. For
            // example, 1080x1920 is stored as 1920x1080, while 1080 and 1920 are still passed on,
            // which selects the portrait FFmpeg command.
            if (inputImageWidth < inputImageHeight) {
                Matrix matrix = new Matrix();
                matrix.postRotate(-90);
                source = Bitmap.createBitmap(source, 0, 0, inputImageWidth, inputImageHeight, matrix, true);
                // The unrotated bitmap is recycled as soon as the rotated copy exists, to free its
                // pixel memory before compression.
                finalBitmap.recycle();
                finalBitmap = null;

                file = CroppedImageFile.getFile(MainActivity.this);
                if (file != null) {
                    out = new FileOutputStream(file);
                    // Bitmap.compress ignores the quality argument for lossless PNG, so the 90 has
                    // no effect here.
                    source.compress(Bitmap.CompressFormat.PNG, 90, out);
                    source.recycle();
                    source = null;
                }
            } else {
                file = CroppedImageFile.getFile(MainActivity.this);
                if (file != null) {
                    out = new FileOutputStream(file);
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    finalBitmap.recycle();
                    finalBitmap = null;
                }
            }

            // Conversion starts only when the written file exists and is readable.
            if (file.exists() && file.canRead()) {
                convertImageToVideo(file.getAbsolutePath(), inputImageWidth, inputImageHeight);
            }

        } catch (Exception e) {
            // Any failure is rethrown unchecked; when called from cropAndSaveImage the outer catch
            // turns it into a false result and the failure toast.
            throw new RuntimeException(e);
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                Logger.logException("crop file error ", e);
            }
        }
    }

    /**
     * Builds three FFmpeg argument lists that loop the still image for 0.5 seconds at 30 fps with
     * H.264 and yuv420p. All write to temp.mp4 in the app's files directory and overwrite it with
     * -y; the list is chosen by comparing width and height.
     */
    void convertImageToVideo(String oldFilePath, int width, int height) {
        String destPath = getFilesDir().getAbsolutePath();
        String[] vfxcommandPortrait = {"-loop", "1", "-framerate", "30", "-i", oldFilePath, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-r", "30", "-vf", "scale=1280:720", "-metadata:s:v", "rotate=90", "-t", "0.5", destPath + "/temp.mp4", "-y"};
        String[] vfxcommandLandscape = {"-loop", "1", "-framerate", "30", "-i", oldFilePath, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-r", "30", "-vf", "scale=1280:720", "-t", "0.5", destPath + "/temp.mp4", "-y"};
        String[] vfxcommandSquare = {"-loop", "1", "-i", oldFilePath, "-framerate", "30", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-vsync", "0", "-vf", "fps=30,scale=720:720", "-t", "0.5", destPath + "/temp.mp4", "-y"};
        try {
            // Square input gives 720x720, landscape 1280x720, and portrait 1280x720 tagged
            // rotate=90. Images from cropAndSaveImage are 1080x1080, so they take the square one.
            FFmpeg.getInstance(MainActivity.this).execute(width == height ? vfxcommandSquare : (width >= height ? vfxcommandLandscape : vfxcommandPortrait), new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String message) {
                    // On failure the partial output is deleted and the crop failure message shown,
                    // so a failed run leaves no temp.mp4 for onFinish to open.
                    new File(destPath + "/temp.mp4").delete();
                    Toast.makeText(MainActivity.this, R.string.msg_fail_to_crop, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String message) {

                }

                @Override
                public void onFinish() {
                    // Opens NeonTextVideoActivity only if temp.mp4 exists, passing its path, the
                    // template name set by handleImportedMedia and the content type "image".
                    File targetFile = new File(destPath + "/temp.mp4");
                    if (targetFile.exists()) {

                        Intent intent = new Intent(MainActivity.this, NeonTextVideoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("videoPath", destPath + "/temp.mp4");
                        // URI.create on a bare absolute path gives a URI string with no scheme,
                        // textually the same as the path.
                        URI srcUri = URI.create(destPath + "/temp.mp4");
                        intent.putExtra("videoUri", srcUri.toString());

                        intent.putExtra("template", templateName);
                        intent.putExtra("contentType", "image");
                        startActivity(intent);
                    }
                    // The fade transition is applied whether or not a new activity was started.
                    MainActivity.this.overridePendingTransition(R.animator.anim_fade_in, R.animator.anim_fade_out);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes an imported file by the text in srcUri, which onActivityResult fills with a MIME type
     * such as "video/mp4" or "image/jpeg". Videos go through duration and test-transcode checks
     * and then to CutVideoActivity. Images go either to CropImageActivity or, when isImage is
     * true, to the in-place crop-to-video path.
     */
    void handleImportedMedia(String template, String srcRealPath, String srcUri, boolean isImage, boolean isStockUsed) {
        templateName = template;
        // Matching is by substring, so any MIME type containing "video" takes this branch and any
        // containing "image" takes the next one.
        if (srcUri != null && srcUri.contains("video")) {
            Bundle params = new Bundle();
            params.putString("status", "Video");
            mFirebaseAnalytics.logEvent("ImportMedia", params);
            String eventLog = "result real path: " + srcRealPath;

            if (srcRealPath == null) {
                return;
            }
            File f = new File(srcRealPath);
            if (f.exists() && f.canRead() && f.length() > 0) {
                long duration = 0;
                boolean durationReturned = false;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // The duration comes from the file's metadata in milliseconds. A missing or
                    // non-numeric value throws in parseLong, leaves durationReturned false, and
                    // falls through to the rejection toast.
                    retriever.setDataSource(srcRealPath);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    duration = Long.parseLong(time);
                    durationReturned = true;
                    eventLog = "duration : " + duration + "msec";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (durationReturned && duration > 0) {
                    String newPath = getFilesDir().getAbsolutePath();

                    boolean testResult = false;
                    try {
                        // Tries the basic, custom and AVC strategies in that order into test.mp4
                        // and stops at the first that succeeds. If all three return false the file
                        // is reported unsupported, and an IOException from any attempt is reported
                        // as not editable.
                        testResult = Transcoder.getInstance().transcode(srcRealPath, newPath + "/test.mp4", FormatStrategies.createBasicStrategy());
                        if (!testResult) {
                            testResult = Transcoder.getInstance().transcode(srcRealPath, newPath + "/test.mp4", FormatStrategies.createCustomStrategy());
                        }
                        if (!testResult) {
                            testResult = Transcoder.getInstance().transcode(srcRealPath, newPath + "/test.mp4", FormatStrategies.createAvcStrategy());
                        }
                        if (!testResult) {
                            Toast.makeText(this, R.string.msg_video_not_support, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            // Clips of at least 1000 ms open the cutter; shorter ones, such as 800
                            // ms, fall through to the "can't accept" toast below.
                            if (duration >= 1000) {
                                Intent intent = new Intent(this, CutVideoActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                Uri uri = Uri.fromFile(f);
                                intent.setData(uri);
                                intent.putExtra("videoPath", srcRealPath);
                                intent.putExtra("duration", duration);
                                startActivity(intent);
                                return;
                            } else {
                                eventLog = "media is too short duration (msec) = " + duration;
                            }
                        }
                    } catch (IOException e) {
                        Toast.makeText(this, R.string.msg_video_cant_edit, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        return;
                    }
                } else {
                    eventLog = "media is too short duration (msec) = " + duration;
                }
            } else {
                eventLog = "invalid file or not exist" + srcRealPath;
                Logger.log(eventLog);
            }
            // Reached for an unreadable or empty file, a missing or zero duration, or a
            // transcodable clip under one second.
            Toast.makeText(this, R.string.msg_file_cant_accept, Toast.LENGTH_LONG).show();
        } else if (srcUri != null && srcUri.contains("image")) {
            Bundle params = new Bundle();
            params.putString("status", "Image");
            mFirebaseAnalytics.logEvent("ImportMedia", params);
            String eventLog = "result real path: " + srcRealPath;

            if (srcRealPath == null) {
                return;
            }
            File f = new File(srcRealPath);
            // Unlike the video branch, images are checked only for existence and non-zero length,
            // not readability.
            if (f.exists() && f.length() > 0) {
                if (isImage) {
                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                    // Decoding is bounded by 2000x2000 before cropAndSaveImage resizes to
                    // 1080x1080; the progress dialog shown above is dismissed in that method's
                    // result callback.
                    Bitmap bitmap = BitmapLoadUtils.decode(srcRealPath, 2000, 2000, false);
                    cropAndSaveImage(bitmap);
                } else {

                    // onActivityResult always passes isImage false, so images picked through the
                    // importer take this branch to CropImageActivity.
                    Intent intent = new Intent(this, CropImageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Uri srcFileUri = Uri.fromFile(f);
                    intent.setData(srcFileUri);
                    intent.putExtra("videoPath", srcRealPath);
                    intent.putExtra("contentType", "image");
                    startActivity(intent);
                }
            } else {
                eventLog = "invalid file or not exist" + srcRealPath;
                Logger.log(eventLog);
            }
        } else {
            // A null MIME type or one containing neither "video" nor "image" is rejected here.
            Toast.makeText(this, R.string.msg_file_cant_accept, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 || requestCode == 2) {
                boolean hasPurchase = TemplateStore.hasAnyPurchase();
                final int templateStored = data.getIntExtra("stock", 0);
                final int isFree = data.getIntExtra("free", 0);
                if (requestCode == 2 && templateStored == 1 && !hasPurchase && isFree != 1) {
                    Intent intent = new Intent(this, InAppSubscribeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                } else {
                    String pathFromStock = data.getStringExtra("path");
                    Uri selectedVideoUri = data.getData();
                    if (selectedVideoUri == null) {
                        return;
                    }
                    String mimeType = UriPathUtils.getMimeType(this, selectedVideoUri);
                    // A "path" extra from the importer takes priority; only when it is absent is
                    // the path resolved from the returned URI.
                    String videoPath = pathFromStock == null ? UriPathUtils.getFilePath(this, selectedVideoUri) : pathFromStock;
                    // The stock flag is true only when "cache/stock/" appears after the first
                    // character of the path, for example ".../cache/stock/clip.mp4".
                    handleImportedMedia("", videoPath, mimeType, false, (videoPath != null && videoPath.indexOf("cache/stock/") > 0 ? true : false));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // localeCode must be set before fetchRemoteConfig, because handlePopupInfo compares each
        // event's locale against it.
        localeCode = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        mProgressDialog = new CircularLoadingDialog(MainActivity.this);

        Realm.init(this);
        // Realm.init must precede getInstance; the configuration comes from getRealmConfig and is
        // cached in realmConfiguration.
        mRealm = Realm.getInstance(getRealmConfig());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Initial Glide Optimising with Application Context.
        imageLoader = GlideRequests.withApplication(getApplicationContext());

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        try {
            // Runs before initViews, so handlePopupInfo sees localeCode, while timeZoneId,
            // gmtOffset and timeZoneInfo still hold their empty initial values. A failure here is
            // logged and reported to analytics, and startup continues.
            fetchRemoteConfig();
        } catch (Exception ex) {
            Logger.logException("Unknown Exception on fetchRemoteConfigInfo", ex);
            mFirebaseAnalytics.logEvent("fetchPopupInfoError", null);
        }

        // Set Full Screen
        AppUtils.setImmersiveMode(this);

        Bundle extra = getIntent().getExtras();

        if (extra != null) {
        }

        // initViews must come after mFirebaseAnalytics and mProgressDialog are created, since it
        // and its click handlers use both.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBillingClient != null) {
            mBillingClient.release();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int permissionSuccess = 0;
        if (requestCode == 102) {

            if (grantResults.length > 0) {
                permissionSuccess = 1;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        if (i == PackageManager.PERMISSION_DENIED) {
                            permissionSuccess = 0;
                            Toast.makeText(this, R.string.msg_permission_denied, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                if (permissionSuccess == 1) {
                    Toast.makeText(this, R.string.msg_permission_accepted, Toast.LENGTH_SHORT).show();
                    // On code 102 the importer opens right after a full grant, finishing the tap
                    // that first triggered the permission dialog.
                    startActivityForResult(new Intent(this, ImportMediaActivity.class), 2);

                }

            }
        } else if (requestCode == 103) {

            // Request code 103 is handled only with toasts; no follow-up action is started.
            if (grantResults.length > 0) {
                permissionSuccess = 1;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        if (i == PackageManager.PERMISSION_DENIED) {
                            permissionSuccess = 0;
                            Toast.makeText(this, R.string.msg_permission_denied, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                if (permissionSuccess == 1) {
                    Toast.makeText(this, R.string.msg_permission_accepted, Toast.LENGTH_SHORT).show();

                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.setImmersiveMode(this);
        try {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ignore) {
            Logger.logException(">", ignore);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check auth on Activity start
        currentUser = mAuth.getCurrentUser();
        if (currentUser == null && AppUtils.isNetworkConnected(this)) {
            signInAnonymously();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ignore) {
            Logger.logException(">", ignore);
        }
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    /**
     * Returns one shared configuration for the "feed.realm" file, building it on first call.
     */
    public RealmConfiguration getRealmConfig() {
        if (realmConfiguration == null) {
            RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
            builder.name("feed.realm");
            // On a schema change the database file is deleted and recreated instead of migrated,
            // so stored data is lost.
            builder.deleteRealmIfMigrationNeeded();
            this.realmConfiguration = builder.build();
        }
        return this.realmConfiguration;
    }

    /**
     * Supplies the tutorial page fragments.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {

        /**
         * Index i holds the layout for tutorial page i; getCount must stay within these five
         * entries.
         */
        private int[] tutorialLayouts = {
                R.layout.fragment_tutorial_00,
                R.layout.fragment_tutorial_01,
                R.layout.fragment_tutorial_02,
                R.layout.fragment_tutorial_03,
                R.layout.fragment_tutorial_04,
        };

        public TutorialPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible tutorial fragment reaches the resumed state; the
            // others stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // Reads the activity's field, so the page count and the offscreen limit come from the
            // same value.
            return currentTutorialPageCount;
        }

        @Override
        public float getPageWidth(int position) {
            // Uses the default full page width of 1.0; the peeking neighbours come from the
            // negative page margin, not from this method.
            return super.getPageWidth(position);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            int layoutId = tutorialLayouts[position];

            PagerImageFragment tutorialFragment = PagerImageFragment.newInstance(MainActivity.this, "" + position, position, layoutId);

            // ArrayList.add(index, ...) inserts and needs the index to be at most the current
            // size, so pages must be created without gaps in position.
            fragmentArrayList.add(position, tutorialFragment);
            return tutorialFragment;
        }
    }

}
