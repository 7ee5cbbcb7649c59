/*
 * Exercises TemplateStore's static state in two parts. The first is the template catalogue, loaded
 * from the assets or from the Remote Config "Template" value. The second is the purchase flags
 * that buildPurchaseSummary builds from a BillingProcessor and keeps encrypted under "plist" in
 * the "secure_settings" preferences, for loadPurchaseState to read back on the next launch. Each
 * test nulls the kept Remote Config, and clearDevice removes the config property and the purchases
 * recorded on InAppBillingService. Billing is bound in-process through Robolectric's service
 * binding. The lock, buyable and purchased queries are then checked against whatever flags the
 * last summary or load left.
 */
package com.peltenix.challa.neon.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.InAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peltenix.challa.neon.Waits;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.AESCryptor;
import com.peltenix.challa.neon.util.SecurePreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** The template catalogue, the stored purchase state and the locks that follow it. */
@RunWith(RobolectricTestRunner.class)
public class TemplateStoreTest {

    /**
     * Product ids recorded as owned. The purchase test expects them to appear as the stored flags
     * iap_pink and subscribe_monthly_1.
     */
    private static final String PINK = "com.mojitok.challa.neon.pack.pink";
    private static final String MONTHLY = "com.mojitok.challa.neon.subscribe.monthly";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshRemoteConfig() throws Exception {
        // TemplateStore keeps the Remote Config instance of the first load; each test is a new launch.
        Field field = TemplateStore.class.getDeclaredField("remoteConfig");
        field.setAccessible(true);
        // Without this, the second loadTemplates in a JVM would reuse the first test's config
        // instance and ignore the newly served file.
        field.set(null, null);
    }

    @After
    public void clearDevice() {
        System.clearProperty("challa.remoteconfig");
        // Purchases are recorded through static calls on InAppBillingService, so they persist
        // across tests unless cleared here.
        InAppBillingService.clearPurchases();
    }

    /** The device's part: Remote Config serves "Template" with this catalogue, fetched and active. */
    private void serveTemplates(String json) throws Exception {
        // newFile() with no name gives a fresh unique file, so serveTemplates can be called more
        // than once in one test, as badRemoteValuesFallBackOrStopWithoutCrashing does.
        File values = folder.newFile();
        Files.write(values.toPath(), new JSONObject().put("Template", json).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("challa.remoteconfig", values.getAbsolutePath());
        // A fetch with a zero cache age and then activateFetched make the new values active before
        // the test calls loadTemplates.
        FirebaseRemoteConfig.getInstance().fetch(0L);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    /** The device's part: the Play Store billing service (stand-in) answers BillingProcessor's bind. */
    private BillingProcessor bindBilling() {
        // This is the action and package that BillingProcessor binds with. The shadow maps the
        // intent to the service's binder, so the bind connects to InAppBillingService in the same
        // process.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
        AtomicBoolean ready = new AtomicBoolean();
        // An empty key and a null third argument; of the handler callbacks only
        // onBillingInitialized is used, to tell when billing is ready.
        BillingProcessor bp = new BillingProcessor(app, "", null, new BillingProcessor.IBillingHandler() {
            @Override public void onProductPurchased(String productId, TransactionDetails details) { }
            @Override public void onPurchaseHistoryRestored() { }
            @Override public void onBillingError(int errorCode, Throwable error) { }
            @Override public void onBillingInitialized() { ready.set(true); }
        });
        // Its own first load of the owned purchases runs in the background.
        Waits.until("billing set-up", 10_000, ready::get);
        return bp;
    }

    private static String entry(String name, int type, String list) {
        // A null list leaves out the "list" key entirely. For example, entry("Broken", 2, null)
        // gives {"name":"Broken","type":2}, which is the malformed entry the fallback test needs.
        return "{\"name\":\"" + name + "\",\"type\":" + type + (list == null ? "" : ",\"list\":[" + list + "]") + "}";
    }

    private static String item(String id, int ver) {
        // rev is always 3 here, which the Korean-catalogue test reads back through
        // getTemplateRevision.
        return "{\"id\":\"" + id + "\",\"ver\":" + ver + ",\"rev\":3}";
    }

    @Test
    public void loadsTheShippedCatalogue() {
        // No config property is set, so the shipped catalogue loads: three templates, the first
        // being neon_open.
        TemplateStore.loadTemplates(app);

        assertEquals(3, TemplateStore.templateCount());
        assertEquals("neon_open", TemplateStore.getTemplateId(0));
        assertEquals(TemplateStore.TemplateCategory.FREE, TemplateStore.getCategory("neon_love"));
        assertEquals(R.drawable.free_tag_icon, TemplateStore.getTagIcon("neon_hello"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void remoteCatalogueGivesTheAppLanguagesListWithoutTemplatesNewerThanTheApp() throws Exception {
        // The manifest's versionCode is 1.
        serveTemplates("{\"en\":[" + entry("Free", 0, item("en_only", 1)) + "],"
                + "\"ko\":[" + entry("Basic", 1, item("ko_basic", 1) + "," + item("ko_next", 2)) + ","
                + entry("Event", 6, item("ko_event", 0)) + "]}");

        TemplateStore.loadTemplates(app);

        // Only ko entries count under the ko qualifier. ko_basic (ver 1) and ko_event (ver 0) are
        // kept, giving 2. ko_next (ver 2) is dropped as newer than versionCode 1, and en_only
        // belongs to another language.
        assertEquals(2, TemplateStore.templateCount());
        assertTrue(TemplateStore.hasTemplate("ko_basic"));
        assertFalse(TemplateStore.hasTemplate("ko_next"));
        assertFalse(TemplateStore.hasTemplate("en_only"));
        assertEquals(TemplateStore.TemplateCategory.EVENT, TemplateStore.getCategory("ko_event"));
        assertEquals(3, TemplateStore.getTemplateRevision("ko_basic"));
    }

    @Test
    public void badRemoteValuesFallBackOrStopWithoutCrashing() throws Exception {
        // The value is truncated JSON that can't be parsed.
        serveTemplates("{\"en\": [");
        TemplateStore.loadTemplates(app);
        assertEquals("invalid JSON: the asset is used", 3, TemplateStore.templateCount());

        // An entry without "list" must not crash the start.
        serveTemplates("{\"en\":[" + entry("Basic", 1, item("kept", 1)) + "," + entry("Broken", 2, null) + "]}");
        // Loading the second catalogue must still keep the item before the entry that has no list.
        TemplateStore.loadTemplates(app);
        assertTrue(TemplateStore.hasTemplate("kept"));
    }

    @Test
    public void purchaseFlagsAreStoredEncryptedAndRestored() throws Exception {
        BillingProcessor bp = bindBilling();
        InAppBillingService.recordPurchase(PINK);
        InAppBillingService.recordPurchase(MONTHLY);

        // Owned ids are joined with "+" in this order, PINK then MONTHLY; with nothing owned the
        // summary is "free".
        assertEquals(PINK + "+" + MONTHLY, TemplateStore.buildPurchaseSummary(app, bp));

        SharedPreferences prefs = app.getSharedPreferences("secure_settings", 0);
        String stored = prefs.getString("plist", "");
        // The stored value must be lowercase hex in whole byte pairs: "0a1b" matches, while "0a1"
        // or "0A1B" does not.
        assertTrue(stored, stored.matches("([0-9a-f]{2})+"));
        // The hex is decoded to raw bytes without decryption. Not finding the flag name there
        // shows that the stored bytes are not the JSON itself.
        assertFalse("not plain text", new String(AESCryptor.hexStr2Bytes(stored), StandardCharsets.UTF_8).contains("iap_pink"));
        // SecurePreferences over the same prefs decrypts "plist" into a JSON object with one
        // boolean per product flag, so unowned packs such as iap_blue read false.
        JSONObject state = new JSONObject(new SecurePreferences(prefs).getString("plist", ""));
        assertTrue(state.getBoolean("iap_pink"));
        assertTrue(state.getBoolean("subscribe_monthly_1"));
        assertFalse(state.getBoolean("iap_blue"));

        // Purchases gone at the store: the refresh clears the flags and stores that too.
        InAppBillingService.clearPurchases();
        // Rebuilding after the store reports no purchases clears every flag and overwrites the
        // stored state.
        assertEquals("free", TemplateStore.buildPurchaseSummary(app, bp));
        assertFalse(TemplateStore.hasAnyPurchase());

        // Next launch reads the earlier stored state before billing answers.
        prefs.edit().putString("plist", stored).commit();
        TemplateStore.loadPurchaseState(app);
        assertTrue(TemplateStore.isPackPurchased(1));
        assertTrue(TemplateStore.isSubscribed());
        assertTrue(TemplateStore.hasAnyPurchase());
    }

    @Test
    public void aStoredStateThatDoesNotDecryptLoadsWithoutCrashing() {
        // The summary is built first with nothing owned, so a state exists. It is then overwritten
        // with hex that has the right form but doesn't decrypt to a state.
        TemplateStore.buildPurchaseSummary(app, bindBilling());
        app.getSharedPreferences("secure_settings", 0).edit().putString("plist", "0badc0de").commit();

        TemplateStore.loadPurchaseState(app);

        // A state that fails to decrypt loads as no purchases instead of throwing.
        assertFalse(TemplateStore.hasAnyPurchase());
    }

    @Test
    public void locksFollowTheCategoryUntilSomethingIsBought() throws Exception {
        // Categories of type 0, 1, 2, 3 and 5 are each given one template, so every lock drawable
        // can be checked by id.
        serveTemplates("{\"en\":[" + entry("Free", 0, item("free", 1)) + "," + entry("Basic", 1, item("basic", 1)) + ","
                + entry("Poster", 2, item("poster", 1)) + "," + entry("Fantastic", 3, item("fantastic", 1)) + ","
                + entry("Holiday", 5, item("holiday", 1)) + "]}");
        TemplateStore.loadTemplates(app);
        BillingProcessor bp = bindBilling();
        TemplateStore.buildPurchaseSummary(app, bp);

        // A lock value of 0 means no lock, as the free category has before anything is bought.
        assertEquals(0, TemplateStore.getLockDrawable("free"));
        assertEquals(R.drawable.template_lock_basic, TemplateStore.getLockDrawable("basic"));
        assertEquals(R.drawable.template_lock_poster, TemplateStore.getLockDrawable("poster"));
        assertEquals(R.drawable.template_lock_fantasy, TemplateStore.getLockDrawable("fantastic"));
        assertEquals(R.drawable.template_lock_holiday, TemplateStore.getLockDrawable("holiday"));
        assertTrue(TemplateStore.isTemplateBuyable("poster"));

        InAppBillingService.recordPurchase("com.mojitok.challa.neon.pack.christmas");
        TemplateStore.buildPurchaseSummary(app, bp);

        // The recorded product id comes back as pack 5, the category of the holiday template.
        assertTrue(TemplateStore.isPackPurchased(5));
        assertEquals(0, TemplateStore.getLockDrawable("holiday"));
        // A single purchase lifts the locks of other categories as well: basic unlocks and poster
        // stops being buyable.
        assertEquals(0, TemplateStore.getLockDrawable("basic"));
        assertFalse(TemplateStore.isTemplateBuyable("poster"));
    }
}
