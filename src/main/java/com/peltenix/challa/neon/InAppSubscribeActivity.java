/*
 * Shows a purchase screen with one monthly subscription row and one forever pack row, and drives
 * both rows from a BillingProcessor created in onCreate. onCreate reads the isPopup extra to
 * choose the close or back controls, hides both purchase buttons, and loads stored purchase state
 * through TemplateStore. It then builds the client from two Base64-decoded native strings. When
 * the library calls onBillingInitialized, listings fetched through TemplateStore are matched by
 * index to the two rows, and each row is either dimmed as in use or given a purchase click
 * listener. A Handler reruns the purchase summary every second between onResume and onPause, and
 * onDestroy releases and clears the client.
 */
package com.peltenix.challa.neon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.filter.TemplateStore;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;

import java.util.ArrayList;

/**
 * Purchase screen. It is passed to BillingProcessor as the last constructor argument in onCreate,
 * and its BillingProcessor.IBillingHandler overrides fill and refresh the product rows.
 */
public class InAppSubscribeActivity extends Activity implements BillingProcessor.IBillingHandler {

    static {
        // Loads the native library behind the three native methods below. It runs once, when the
        // class is first initialized, so a missing library fails before any onCreate runs.
        System.loadLibrary("keys");
    }

    /**
     * Returns a Base64 string that onCreate decodes and passes to BillingProcessor as its key
     * argument.
     */
    public native String getGooglePlayApiKey();

    public native String getTestApiKey();

    /**
     * Returns a Base64 string that onCreate decodes and passes to BillingProcessor as its merchant
     * ID argument.
     */
    public native String getGooglePlayMerchantID();

    /**
     * Created in onCreate and set back to null in onDestroy. This is why refreshPurchases and the
     * click wiring in onBillingInitialized test it for null first.
     */
    private BillingProcessor billingClient = null;

    /**
     * Defaults to false and changes only through the isPopup extra. When true, the close button is
     * shown, and the back button and title are hidden.
     */
    private boolean isPopup = false;


    /**
     * Time of the last accepted purchase tap, shared by both purchase buttons. A tap on either
     * button therefore blocks the other for DOUBLE_CLICK_TIME_DELTA.
     */
    private long lastClickTime = 0;
    /**
     * Minimum gap in milliseconds between accepted taps. With lastClickTime at 5000, a tap at 5800
     * gives a difference of 800 and is dropped, while a tap at 6000 gives exactly 1000 and goes
     * through.
     */
    private static final long DOUBLE_CLICK_TIME_DELTA = 1000;

    /**
     * These are static, so they outlive the activity instance. onBillingInitialized() replaces them
     * on every call.
     */
    public static ArrayList<SkuDetails> subscriptionProducts;
    public static ArrayList<SkuDetails> inAppProducts;

    /**
     * Created in onCreate, before onResume first posts refreshTask on it. Because it is built on
     * the main thread, it runs the task on the main looper.
     */
    Handler handler;

    /**
     * Rebuilds TemplateStore's purchase summary from the live client. After onDestroy has cleared
     * billingClient, it does nothing.
     */
    private void refreshPurchases() {
        if (billingClient != null)
            TemplateStore.buildPurchaseSummary(this, billingClient);
    }

    /**
     * Reposts itself 1000 ms after each run, so the refresh repeats once a second until onPause
     * removes it. onResume starts the chain.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshPurchases();
            handler.postDelayed(refreshTask, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_subscribe);

        AppUtils.setImmersiveMode(this);

        // Without extras, isPopup keeps its false default and the back-button layout is used.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.isPopup = extras.getBoolean("isPopup", false);
            String popupMessage = "Purchase is Popup =" + isPopup;
        }

        View popupCloseBtn = findViewById(R.id.button_close);
        View backBtn = findViewById(R.id.button_back);
        View titleTxt = findViewById(R.id.navi_title);
        if (isPopup) {
            if (backBtn != null) {
                backBtn.setVisibility(View.GONE);
            }
            if (popupCloseBtn != null) {
                popupCloseBtn.setVisibility(View.VISIBLE);
            }
            if (titleTxt != null) {
                titleTxt.setVisibility(View.GONE);
            }
            findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            if (backBtn != null) {
                backBtn.setVisibility(View.VISIBLE);
            }
            if (popupCloseBtn != null) {
                popupCloseBtn.setVisibility(View.GONE);
            }
        }

        // The back button gets its listener in both modes, even though it is hidden in popup mode.
        if(backBtn != null){
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Both purchase buttons stay hidden until onBillingInitialized() has applied product details
        // and shows them.
        findViewById(R.id.btn_premium_subscribe_monthly).setVisibility(View.GONE);
        // Both buttons are made visible again at the end of onBillingInitialized, including the
        // error case.
        findViewById(R.id.btn_purchase_premium_forever).setVisibility(View.GONE);

        // The result is only logged. Setup continues and the BillingProcessor is still created
        // when the service is unavailable.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Logger.log("Billing is not Available");
        }

        // Runs before billingClient exists and takes only the activity, so the stored state is
        // loaded independently of the billing connection.
        TemplateStore.loadPurchaseState(this);

        String testKey = getTestApiKey();

        // The native strings are Base64 and are decoded with flag 0 (Base64.DEFAULT) before being
        // passed to BillingProcessor.
        String keyApi = new String(Base64.decode(getGooglePlayApiKey(), 0));
        // Flag 0 is Base64.DEFAULT, so the strings are decoded as standard Base64, which may
        // contain line breaks.
        String merchanID = new String(Base64.decode(getGooglePlayMerchantID(), 0));

        handler = new Handler();
        // The activity is both the context and the IBillingHandler, so the library's callbacks
        // below run against this instance.
        billingClient = new BillingProcessor(this, keyApi, merchanID, this);

    }

    /**
     * Fills the two product rows. A null listing list switches a row to an error text, while a
     * matching listing either dims the row as in use or sets its price text and purchase listener.
     * Listings with other indexes are logged and skipped. A final refreshPurchases updates the
     * summary once the rows are done.
     */
    @Override
    public void onBillingInitialized() {

        if (billingClient != null)
            TemplateStore.buildPurchaseSummary(this, billingClient);

        if (!BillingProcessor.isIabServiceAvailable(this)) {
            Logger.log("Billing is not Available");
        }


        // Replaced on every call. A null result, rather than an empty list, selects the error
        // branch after the loop.
        subscriptionProducts = TemplateStore.getSubscriptionDetails(billingClient);

        TextView itemDesc = (TextView) findViewById(R.id.item_premium_monthly_desc);
        TextView itemPrice = (TextView) findViewById(R.id.item_premium_monthly_price);
        View purchaseBu = findViewById(R.id.btn_premium_subscribe_monthly);
        View popularBadge = findViewById(R.id.badge_popular);

        // Read once here. Later, the pack branch uses it to decide whether the monthly button is
        // hidden when a pack is owned.
        boolean isAnySubscriptionActive = TemplateStore.isSubscribed();
        // When true, the forever row is shown as in use even if index 4 itself is not purchased.
        boolean isAnyPackActive = TemplateStore.hasPackPurchase();

        for (int i = 0; subscriptionProducts != null && i < subscriptionProducts.size(); i++) {

            String sku = subscriptionProducts.get(i).productId;
            // priceLong is in micro-units of the currency, so 2990000 divided by 1000000f gives
            // 2.99 in this text.
            String skuDetail = subscriptionProducts.get(i).productId + " " + subscriptionProducts.get(i).title
                    + " " + subscriptionProducts.get(i).currency
                    + " " + subscriptionProducts.get(i).priceLong / 1000000f
                    + "->" + subscriptionProducts.get(i).priceText;

            // "[Price]" in the string resource is replaced with the product's priceText value.
            String buyText = getResources().getString(R.string.subscribe_premium_btn_month).replace("[Price]", subscriptionProducts.get(i).priceText);

            // Only the listing at index 0 fills the monthly row. If no listing maps to 0, the row
            // keeps its layout text, and its button is still shown without a listener.
            int index = TemplateStore.indexOfSubscription(sku);

            if (index != 0) { // Monthly Subscription index = 0
                Logger.log("index not found unknown subscirbe " + index + " / " + sku);
                continue;
            }

            boolean isPurchased = TemplateStore.isSubscriptionActive(index);

            if (isPurchased) {

                // 0x4CFFFFFF is ARGB white with alpha 0x4C, which is 76 of 255, or about 30%. It
                // dims rows that are in use or in error.
                itemDesc.setTextColor(0x4CFFFFFF);
                itemPrice.setTextColor(0x4CFFFFFF);

                itemDesc.setText(getResources().getString(R.string.subscribe_premium_btn_subs_in_use));
                // On the in-use branch the price view still shows the subscribe label with its
                // price, and no click listener is attached.
                itemPrice.setText(buyText);

                popularBadge.setVisibility(View.GONE);

                purchaseBu.setBackgroundResource(R.drawable.bg_btn_in_use_rounded);

            } else {
                // 0xFF000000 is opaque black, used for a purchasable row.
                itemDesc.setTextColor(0xFF000000);
                itemPrice.setTextColor(0xFF000000);

                purchaseBu.setBackgroundResource(R.drawable.bg_btn_subscribe);
                itemPrice.setText(buyText);

                if (billingClient != null) {
                    purchaseBu.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Drops any tap within DOUBLE_CLICK_TIME_DELTA of the last accepted
                            // one, so a double tap starts only one purchase flow.
                            if (SystemClock.elapsedRealtime() - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                                return;
                            }
                            lastClickTime = SystemClock.elapsedRealtime();

                            // Any exception raised while starting the purchase becomes a toast and
                            // a stack trace, and the activity stays open.
                            try {
                                // Subscription index 0 matches the monthly row selected by the
                                // index check above.
                                TemplateStore.purchaseSubscription(InAppSubscribeActivity.this, billingClient, 0);
                            } catch (Exception e) {
                                Toast.makeText(InAppSubscribeActivity.this, R.string.msg_purchase_error, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }

        }

        // Only a null list reaches this branch. An empty list skips the loop and leaves the row as
        // laid out.
        if (subscriptionProducts == null) {
            itemDesc.setText(getResources().getString(R.string.subscribe_google_play_error));
            itemDesc.setTextColor(0x4CFFFFFF);

            itemPrice.setVisibility(View.GONE);
            popularBadge.setVisibility(View.GONE);

            purchaseBu.setBackgroundResource(R.drawable.bg_btn_in_use_rounded);
        }
        purchaseBu.setVisibility(View.VISIBLE);

        // Pack listings are fetched the same way, and only the listing at index 4 fills the
        // forever row.
        inAppProducts = TemplateStore.getBuyerDetails(billingClient);

        TextView itemDesc2 = (TextView) findViewById(R.id.item_premium_forever_desc);
        TextView itemPrice2 = (TextView) findViewById(R.id.item_premium_forever_price);

        View purchaseBu2 = findViewById(R.id.btn_purchase_premium_forever);


        for (int i = 0; inAppProducts != null && i < inAppProducts.size(); i++) {

            String sku = inAppProducts.get(i).productId;
            String skuDetail = inAppProducts.get(i).productId + " " + inAppProducts.get(i).title
                    + " " + inAppProducts.get(i).currency
                    + " " + inAppProducts.get(i).priceLong / 1000000f
                    + "->" + inAppProducts.get(i).priceText;


            String buyText = getResources().getString(R.string.purchace_premium_btn_month).replace("[Price]", inAppProducts.get(i).priceText);

            int index = TemplateStore.indexOfBuyerPack(sku);

            if (index != 4) { // Forever pack index = 4
                Logger.log("index not found unknown product " + index + " / " + sku);
                continue;
            }

            // The pack counts as purchased if it was bought directly or if any pack purchase is
            // active.
            boolean isPurchased = TemplateStore.isPackPurchased(index) || isAnyPackActive;

            if (isPurchased) {

                itemDesc2.setTextColor(0x4CFFFFFF);
                itemPrice2.setTextColor(0x4CFFFFFF);

                String nudeInUseText = getResources().getString(R.string.subscribe_premium_btn_pack_in_use);
                // A trailing period marks a pack unlocked through another purchase rather than bought directly.
                if (!TemplateStore.isPackPurchased(index)) {
                    nudeInUseText += ".";
                }
                itemPrice2.setText(nudeInUseText);
                itemDesc2.setText(buyText);

                // If a pack is owned and no subscription is active, the monthly button is hidden.
                // If a subscription is active, it stays visible in its in-use style.
                if (!isAnySubscriptionActive) {
                    purchaseBu.setVisibility(View.GONE);
                }

                purchaseBu2.setBackgroundResource(R.drawable.bg_btn_in_use_rounded);

            } else {
                itemDesc2.setTextColor(0xFF000000);
                itemPrice2.setTextColor(0xFF000000);

                purchaseBu2.setBackgroundResource(R.drawable.bg_btn_purchase_forever);
                itemPrice2.setText(buyText);

                if (billingClient != null) {
                    purchaseBu2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (SystemClock.elapsedRealtime() - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                                return;
                            }
                            lastClickTime = SystemClock.elapsedRealtime();

                            try {
                                // Pack index 4 matches the forever row selected by the index check
                                // above.
                                TemplateStore.purchaseBuyerPack(InAppSubscribeActivity.this, billingClient, 4);
                            } catch (Exception e) {
                                Toast.makeText(InAppSubscribeActivity.this, R.string.msg_purchase_error, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    });
                }


            }

        }

        // In the error layout the message goes into the price view, and the description view is
        // hidden.
        if (inAppProducts == null) {
            itemPrice2.setText(getResources().getString(R.string.subscribe_google_play_error));
            itemPrice2.setTextColor(0x4CFFFFFF);

            itemDesc2.setVisibility(View.GONE);

            purchaseBu2.setBackgroundResource(R.drawable.bg_btn_in_use_rounded);
        }

        purchaseBu2.setVisibility(View.VISIBLE);

        refreshPurchases();
    }


    /**
     * Left empty, so restored purchases reach the rows only through the later summary refreshes.
     */
    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Shows the network_error overlay only when the device is offline. The code and message below
     * do not change the screen.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {

        if (!AppUtils.isNetworkConnected(this)) {
            FrameLayout errorView = (FrameLayout) findViewById(R.id.network_error);
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
        }

        String errorMessage = "";
        // Codes 1 to 8 map to fixed texts and any other code maps to a bare prefix, and the number
        // is always appended afterwards. For example, code 9 gives "onBillingError: 9".
        switch (errorCode) {
            case 1:
                errorMessage = "onBillingError: BILLING_RESPONSE_RESULT_USER_CANCELED ";
                break;
            case 2:
                errorMessage = "onBillingError: Network connection is down ";
                break;
            case 3:
                errorMessage = "onBillingError: Billing API version is not supported for the type requested ";
                break;
            case 4:
                errorMessage = "onBillingError: Requested product is not available for purchase ";
                break;
            case 5:
                errorMessage = "onBillingError: Developer error, Invalid arguments provided to the API.";
                break;
            case 6:
                errorMessage = "onBillingError: Fatal error during the API action ";
                break;
            case 7:
                errorMessage = "onBillingError: Failure to purchase since item is already owned ";
                break;
            case 8:
                errorMessage = "onBillingError: Failure to consume since item is not owned ";
                break;
            default:
                errorMessage = "onBillingError: ";
                break;
        }
        errorMessage += Integer.toString(errorCode);
    }

    /**
     * Runs after the library reports a completed purchase of sku.
     */
    @Override
    public void onProductPurchased(final String sku, final TransactionDetails details) {

        // The toast text is the product's title (listed by its own type) and the completion title.
        SkuDetails skuDetails = TemplateStore.indexOfSubscription(sku) < 0 ? billingClient.getPurchaseListingDetails(sku) : billingClient.getSubscriptionListingDetails(sku);
        // If no listing is found for the sku, the toast shows only the completion title.
        Toast.makeText(this, (skuDetails != null ? skuDetails.title + " " : "") + getString(R.string.subscribe_purchase_completed_title), Toast.LENGTH_LONG).show();

        // Refreshes the summary at once instead of waiting for the next refreshTask run.
        refreshPurchases();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the superclass only when billingClient.handleActivityResult returns false.
        if (!this.billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {

        // release() is called before the field is cleared. Refreshes and onBillingInitialized()
        // check for null afterwards.
        if (billingClient != null)
            billingClient.release();

        billingClient = null;

        super.onDestroy();
    }

    /**
     * Reapplies immersive mode, offers a retry overlay when offline, and restarts the one-second
     * refresh chain.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AppUtils.setImmersiveMode(this);

        // The retry listener is attached only when the device is offline at resume time.
        if (!AppUtils.isNetworkConnected(this)) {
            FrameLayout errorView = (FrameLayout) findViewById(R.id.network_error);
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }

            ImageView retryBtn = (ImageView) findViewById(R.id.btn_retry);
            if (retryBtn != null) {
                retryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls billingClient.initialize() and then hides the overlay only if the network
                        // is back. Otherwise the overlay stays.
                        billingClient.initialize();

                        if (AppUtils.isNetworkConnected(InAppSubscribeActivity.this)) {
                            FrameLayout errorView = (FrameLayout) findViewById(R.id.network_error);
                            if (errorView != null) {
                                errorView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }

        }

        // Starts one refresh chain per resume. onPause removes it, so chains do not pile up across
        // pause and resume.
        handler.postDelayed(refreshTask, 1000);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh chain, so no summary builds run while the screen is paused.
        handler.removeCallbacks(refreshTask);
    }
}
