/*
 * Tests the store, pack detail and subscription screens against a billing service with no
 * purchases. setUp clears recorded purchases, prepares the device and writes a Remote Config file
 * with one template. It points the challa.remoteconfig property at that file, resets
 * TemplateStore's static remoteConfig and reloads the templates. tearDown clears the purchases and
 * the property again. Helpers build each screen and poll with Waits.until until a price shows,
 * because billing answers on another thread. Tests either record a purchase before opening a
 * screen, to see the owned state, or click buy and subscribe buttons to check that nothing is
 * charged.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.InAppBillingService;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.filter.TemplateStore;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The store screens against the Play Store billing service of an unpaid user. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {

    /**
     * Product id that, once recorded, shows pack 1 as owned: item_01 is marked in use and
     * isPackPurchased(1) turns true.
     */
    private static final String PINK_PACK = "com.mojitok.challa.neon.pack.pink";
    /**
     * Id of the only template in the config; its lock drawable shows whether pack 1 counts as
     * owned.
     */
    private static final String BASIC_TEMPLATE = "neon_basic_one";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Purchases are static state in the billing service, so a recordPurchase from an earlier
        // test would otherwise carry over.
        InAppBillingService.clearPurchases();
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app);

        // A template list with one BASIC (pink pack) template, served as Remote Config "Template".
        File values = folder.newFile("remote.json");
        // Inner JSON holds one group under "en", named Basic, of type 1, listing BASIC_TEMPLATE at
        // version 1. It is stored as a string value of the outer object, hence the escaped quotes.
        String templates = "{\"en\":[{\"name\":\"Basic\",\"type\":1,\"list\":[{\"id\":\"" + BASIC_TEMPLATE + "\",\"ver\":1}]}]}";
        Files.write(values.toPath(), new JSONObject().put("Template", templates).toString().getBytes(StandardCharsets.UTF_8));
        // The path is set before loadTemplates runs at the end of setUp, so the reload reads this
        // test's file.
        System.setProperty("challa.remoteconfig", values.getAbsolutePath());
        // TemplateStore keeps the Remote Config of the first application it met; each test has its own.
        Field remoteConfig = TemplateStore.class.getDeclaredField("remoteConfig");
        remoteConfig.setAccessible(true);
        // Setting the static field to null makes loadTemplates build it again for this test's
        // application.
        remoteConfig.set(null, null);
        TemplateStore.loadTemplates(app);
    }

    @After
    public void tearDown() {
        InAppBillingService.clearPurchases();
        // Clearing the property keeps the path of the deleted temporary file from reaching later
        // test classes.
        System.clearProperty("challa.remoteconfig");
    }

    private static String text(Activity activity, int id) {
        // The cast is unchecked: the id must name a TextView, or a ClassCastException follows.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent, int pricedView) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // A dollar sign appears in the priced view only once billing has returned prices. The wait
        // gives up after 10 s of real time.
        Waits.until("billing to start", 10_000, () -> text(activity, pricedView).contains("$"));
        return activity;
    }

    private static InAppPurchaceActivity store() {
        return open(InAppPurchaceActivity.class, null, R.id.item_02_price);
    }

    /**
     * item is the 1-based pack number the store sends; tapping item_03 sends 3.
     */
    private static InAppPurchaceDetailActivity pack(int item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppPurchaceDetailActivity.class).putExtra("item", item);
        InAppPurchaceDetailActivity activity = Robolectric.buildActivity(InAppPurchaceDetailActivity.class, intent).setup().get();
        // The detail screen has no price view, so the buy button's text becoming nonempty is the
        // sign that billing has answered.
        Waits.until("billing to start", 10_000, () -> !text(activity, R.id.btn_purchase).isEmpty());
        return activity;
    }

    private static InAppSubscribeActivity subscribe() {
        return open(InAppSubscribeActivity.class, null, R.id.item_premium_monthly_price);
    }

    @Test
    public void storeShowsCataloguePricesAndOpensAPacksDetail() {
        InAppPurchaceActivity activity = store();

        for (int id : new int[] {R.id.item_01_price, R.id.item_02_price, R.id.item_03_price, R.id.item_04_price, R.id.item_05_price}) {
            // With this catalogue every pack shows $1.99.
            assertEquals("$1.99", text(activity, id));
        }
        // With nothing owned, the first pack's in-use label is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.item_01_in_use).getVisibility());

        activity.findViewById(R.id.item_03).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppPurchaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping the third row must send 3; the default 0 would mean the extra is missing.
        assertEquals(3, detail.getIntExtra("item", 0));
    }

    @Test
    public void buyingAPackDoesNotPayAndItsTemplatesStayLocked() {
        InAppPurchaceDetailActivity activity = pack(1);
        // The expected label is formatted from the screen's own string resource, with $1.99 filled
        // in.
        String buy = activity.getString(R.string.btn_iap_purchase_detail_format, "$1.99");
        assertEquals(buy, text(activity, R.id.btn_purchase));

        activity.findViewById(R.id.btn_purchase).performClick();
        // Two seconds of looper time let any purchase result post back before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(buy, text(activity, R.id.btn_purchase));
        // A freshly opened detail screen still offers to buy, so no purchase was recorded.
        assertEquals(buy, text(pack(1), R.id.btn_purchase));
        assertFalse(TemplateStore.isPackPurchased(1));
        assertNull(ShadowToast.getLatestToast());
        // The basic lock drawable means the template stays locked.
        assertEquals(R.drawable.template_lock_basic, TemplateStore.getLockDrawable(BASIC_TEMPLATE));
    }

    @Test
    public void tappingATemplateOfAPackDoesNothing() {
        InAppPurchaceDetailActivity activity = pack(1);
        RecyclerView templates = activity.findViewById(R.id.list_templates);

        // Clicks the first template row; after idle, no screen may open and the detail screen must
        // stay open.
        templates.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.template_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ownedPackShowsInUseOnBothScreensAndUnlocksItsTemplates() {
        // The purchase is recorded before the screens open, so billing reports the pack as owned
        // on its first answer.
        InAppBillingService.recordPurchase(PINK_PACK);

        InAppPurchaceActivity activity = store();
        TextView inUse = activity.findViewById(R.id.item_01_in_use);
        assertEquals(View.VISIBLE, inUse.getVisibility());
        assertEquals(activity.getString(R.string.btn_template_in_use), inUse.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.item_01_price).getVisibility());
        // Only pack 1 is owned, so pack 2 keeps its price and shows no in-use label.
        assertEquals(View.GONE, activity.findViewById(R.id.item_02_in_use).getVisibility());

        assertEquals(activity.getString(R.string.btn_template_in_use), text(pack(1), R.id.btn_purchase));
        assertTrue(TemplateStore.isPackPurchased(1));
        // 0 means no lock drawable, so the template is unlocked.
        assertEquals(0, TemplateStore.getLockDrawable(BASIC_TEMPLATE));
    }

    @Test
    public void subscribeScreenShowsCataloguePricesAndSubscribingDoesNotPay() {
        InAppSubscribeActivity activity = subscribe();
        assertEquals("$2.99 / month", text(activity, R.id.item_premium_monthly_price));
        assertEquals("$1.99 once, forever", text(activity, R.id.item_premium_forever_price));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_premium_subscribe_monthly).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_purchase_premium_forever).getVisibility());

        // The screen drops taps within 1 s of the last one, the first counting from clock 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This click comes at clock 1 s, the earliest time it is not dropped.
        activity.findViewById(R.id.btn_premium_subscribe_monthly).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // After subscribing, no subscription is recorded, no toast shows and the monthly price is
        // unchanged.
        assertFalse(TemplateStore.isSubscribed());
        assertNull(ShadowToast.getLatestToast());
        assertEquals("$2.99 / month", text(activity, R.id.item_premium_monthly_price));
    }

    @Test
    public void subscribeScreenWithAPackOwnedMarksForeverInUseAndHidesTheMonthlyOffer() {
        InAppBillingService.recordPurchase(PINK_PACK);

        InAppSubscribeActivity activity = subscribe();

        // The forever label is the resource text followed by a period.
        assertEquals(activity.getString(R.string.subscribe_premium_btn_pack_in_use) + ".",
                text(activity, R.id.item_premium_forever_price));
        // With the pink pack owned, the monthly subscribe button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_premium_subscribe_monthly).getVisibility());
    }
}
