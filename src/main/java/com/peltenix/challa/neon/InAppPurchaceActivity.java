/*
 * Store screen for five template packs, using the anjlab BillingProcessor. onCreate loads the
 * saved purchase state into TemplateStore, builds the billing client from keys returned by native
 * methods, starts it, and posts refreshTask to redraw the item labels every second. When
 * onBillingInitialized arrives, it reloads owned purchases and rebuilds TemplateStore's summary.
 * It then fills each item's price and click handler from the product list, marks products as
 * loaded and stops the refresh. updateItemStates is the shared label updater that purchase,
 * restore and restart callbacks all rerun; pack 4 marks items 1 to 4 as in use.
 */
package com.peltenix.challa.neon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.peltenix.challa.neon.util.NetworkUtil;

import java.util.ArrayList;

public class InAppPurchaceActivity extends Activity implements BillingProcessor.IBillingHandler {

    /**
     * Set in onBillingInitialized from TemplateStore.getBuyerDetails. When it comes back null,
     * item setup is skipped, productsLoaded stays false and refreshTask keeps running.
     */
    public static ArrayList<SkuDetails> products;
    /**
     * Implemented in the library loaded below; onCreate Base64-decodes the first two results to
     * build the billing client.
     */
    public native String getGooglePlayApiKey();
    public native String getGooglePlayMerchantID();
    public native String getTestApiKey();

    static {
        // Runs when the class is first initialized, before any native method can be called; a
        // missing library throws UnsatisfiedLinkError at that point.
        System.loadLibrary("keys");
    }

    /**
     * Created in onCreate on the main thread, so refreshTask and its updates run on that thread's
     * looper.
     */
    Handler handler;
    private ImageView backButton;
    private BillingProcessor billingClient;

    /**
     * Becomes true only after onBillingInitialized has processed a non-null product list, and is
     * reset in onDestroy. It gates the TemplateStore summary rebuild in updateItemStates.
     */
    private boolean productsLoaded;

    /**
     * Refreshes the item labels every second until onBillingInitialized() gets a product list or
     * the activity stops.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            InAppPurchaceActivity.this.updateItemStates();
            // Reposting after the update keeps one second between runs, even when an update is
            // slow.
            InAppPurchaceActivity.this.handler.postDelayed(refreshTask, 1000);
        }
    };

    public InAppPurchaceActivity() {
        this.productsLoaded = false;
        this.billingClient = null;
    }

    /**
     * Only turns price labels into in-use labels, never back, so a pack seen as owned keeps the
     * in-use label until the views are recreated.
     */
    private void updateItemStates() {
        if (this.billingClient != null && this.productsLoaded) {
            // Before products are loaded or after the client is released, labels follow
            // TemplateStore's stored state without a fresh summary.
            TemplateStore.buildPurchaseSummary(this, this.billingClient);
        }

        // Pack 4 is treated as covering items 1 to 4; item 5 depends only on its own purchase.
        boolean bundleOwned =  TemplateStore.isPackPurchased(4);

        if (bundleOwned || TemplateStore.isPackPurchased(1)) {
            ((TextView) findViewById(R.id.item_01_price)).setVisibility(View.GONE);
            TextView tv = (TextView) findViewById(R.id.item_01_in_use);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.btn_template_in_use);
            tv.setBackgroundResource(R.drawable.bg_btn_in_use_rounded_corner);
        }
        if (bundleOwned || TemplateStore.isPackPurchased(2)) {
            ((TextView) findViewById(R.id.item_02_price)).setVisibility(View.GONE);
            TextView tv = (TextView) findViewById(R.id.item_02_in_use);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.btn_template_in_use);
            tv.setBackgroundResource(R.drawable.bg_btn_in_use_rounded_corner);
        }
        if (bundleOwned || TemplateStore.isPackPurchased(3)) {
            ((TextView) findViewById(R.id.item_03_price)).setVisibility(View.GONE);
            TextView tv = (TextView) findViewById(R.id.item_03_in_use);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.btn_template_in_use);
            tv.setBackgroundResource(R.drawable.bg_btn_in_use_rounded_corner);
        }
        if (bundleOwned) {
            ((TextView) findViewById(R.id.item_04_price)).setVisibility(View.GONE);
            TextView tv = (TextView) findViewById(R.id.item_04_in_use);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.btn_template_in_use);
            tv.setBackgroundResource(R.drawable.bg_btn_in_use_rounded_corner);
        }
        if (TemplateStore.isPackPurchased(5)) {
            ((TextView) findViewById(R.id.item_05_price)).setVisibility(View.GONE);
            TextView tv = (TextView) findViewById(R.id.item_05_in_use);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.btn_template_in_use);
            tv.setBackgroundResource(R.drawable.bg_btn_in_use_rounded_corner);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // A restored history can change owned packs, so the labels are redrawn at once rather than
        // waiting for the timer.
        updateItemStates();
    }

    @Override
    public void onBillingError(int result, Throwable throwable) {

        // The error layout is shown only when the device is offline; the null check allows a
        // layout without that view.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            FrameLayout errLayout = (FrameLayout) findViewById(R.id.network_error);
            if (errLayout != null) errLayout.setVisibility(View.VISIBLE);
        }

        if (result != 1) {
            String msg = getString(R.string.msg_purchase_canceled) + " (" + result + ")";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("onBillingError: ");
        sb.append(Integer.toString(result));
    }

    @Override
    public void onProductPurchased(String sku, TransactionDetails purchaseInfo) {
        // The toast joins the product title and the completion message; the labels are then
        // updated so the bought item shows as in use.
        Toast.makeText(this, this.billingClient.getPurchaseListingDetails(sku).title + " " + getString(R.string.subscribe_purchase_completed_title), Toast.LENGTH_LONG).show();
        updateItemStates();
    }

    @Override
    public void onBillingInitialized() {

        // Owned purchases are reloaded from Google before TemplateStore's summary is rebuilt from
        // the same client.
        this.billingClient.loadOwnedPurchasesFromGoogle();

        if (NetworkUtil.isNetworkAvailable(this)) {
            FrameLayout errLayout = (FrameLayout) findViewById(R.id.network_error);
            if (errLayout != null) errLayout.setVisibility(View.GONE);
        }

        TemplateStore.buildPurchaseSummary(this, this.billingClient);

        // Click handlers that open the detail screen are attached only when the billing service is
        // available; otherwise prices show but tapping does nothing.
        boolean canPurchase = BillingProcessor.isIabServiceAvailable(this);
        products = TemplateStore.getBuyerDetails(this.billingClient);

        if (products != null) {
            for (int i = 0; i < products.size(); i++) {

                StringBuilder sb = new StringBuilder();
                sb.append(products.get(i).productId);
                sb.append(" ");
                sb.append(products.get(i).title);
                sb.append(" ");
                sb.append(products.get(i).currency);
                sb.append(" ");
                // priceLong is in micros, so 1990000 becomes 1.99.
                sb.append(products.get(i).priceLong / 1000000.0f);
                sb.append("->");
                sb.append(products.get(i).priceText);
                String productStrInfo = sb.toString();

                final String itemPrice = products.get(i).priceText;
                final String itemId = products.get(i).productId;
                // Read again for each product, so a bundle recorded partway through the loop
                // affects the items that follow it.
                final boolean isBundleOwned = TemplateStore.isPackPurchased(4);
                // Maps a product id to item number 1 to 5; any other value falls to the default
                // case and the product is ignored.
                int itemNo = TemplateStore.indexOfBuyerPack(itemId);
                // A final copy that the anonymous click listeners can capture.
                final int item;

                switch (itemNo) {
                    case 1:
                        item = itemNo;
                        final TextView price01 = (TextView) findViewById(R.id.item_01_price);

                        // An owned item gets the in-use label and no click listener, so tapping it
                        // opens nothing.
                        if (isBundleOwned || TemplateStore.isPackPurchased(item)) {
                            price01.setVisibility(View.GONE);
                            findViewById(R.id.item_01_in_use).setVisibility(View.VISIBLE);
                            // This break leaves the switch just as the one after the else does.
                            break;
                        } else {
                            price01.setBackgroundResource(R.drawable.bg_price_rounded_corner);
                            price01.setText(itemPrice);

                            if (canPurchase) {
                                findViewById(R.id.item_01).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent newIntent = new Intent(getApplicationContext(), InAppPurchaceDetailActivity.class);
                                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                // The detail activity receives the item number (1 to
                                                // 5) in the "item" extra.
                                                newIntent.putExtra("item", item);
                                                startActivity(newIntent);
                                            }
                                        }
                                );
                            }
                        }
                        break;
                    case 2:
                        item = itemNo;
                        final TextView price02 = (TextView) findViewById(R.id.item_02_price);

                        if (isBundleOwned || TemplateStore.isPackPurchased(item)) {
                            price02.setVisibility(View.GONE);
                            findViewById(R.id.item_02_in_use).setVisibility(View.VISIBLE);
                            break;
                        } else {
                            price02.setBackgroundResource(R.drawable.bg_price_rounded_corner);
                            price02.setText(itemPrice);

                            if (canPurchase) {
                                findViewById(R.id.item_02).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent newIntent = new Intent(getApplicationContext(), InAppPurchaceDetailActivity.class);
                                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                newIntent.putExtra("item", item);
                                                startActivity(newIntent);
                                            }
                                        }
                                );
                            }
                        }
                        break;
                    case 3:
                        item = itemNo;
                        final TextView price03 = (TextView) findViewById(R.id.item_03_price);

                        if (isBundleOwned || TemplateStore.isPackPurchased(item)) {
                            price03.setVisibility(View.GONE);
                            findViewById(R.id.item_03_in_use).setVisibility(View.VISIBLE);
                            break;
                        } else {
                            price03.setBackgroundResource(R.drawable.bg_price_rounded_corner);
                            price03.setText(itemPrice);

                            if (canPurchase) {
                                findViewById(R.id.item_03).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent newIntent = new Intent(getApplicationContext(), InAppPurchaceDetailActivity.class);
                                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                newIntent.putExtra("item", item);
                                                startActivity(newIntent);
                                            }
                                        }
                                );
                            }
                        }
                        break;
                    case 4:
                        item = itemNo;
                        final TextView price04 = (TextView) findViewById(R.id.item_04_price);

                        // Item 4 depends only on the bundle flag, since it is the bundle itself.
                        if (isBundleOwned) {
                            price04.setVisibility(View.GONE);
                            findViewById(R.id.item_04_in_use).setVisibility(View.VISIBLE);
                            break;
                        } else {
                            // The bundle uses a different price background from the other four
                            // items.
                            price04.setBackgroundResource(R.drawable.bg_price_all_rounded_corner);
                            price04.setText(itemPrice);

                            if (canPurchase) {
                                findViewById(R.id.item_04).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent newIntent = new Intent(getApplicationContext(), InAppPurchaceDetailActivity.class);
                                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                newIntent.putExtra("item", item);
                                                startActivity(newIntent);
                                            }
                                        }
                                );
                            }
                        }
                        break;
                    case 5:
                        item = itemNo;
                        final TextView price05 = (TextView) findViewById(R.id.item_05_price);

                        // Item 5 ignores the bundle: only its own purchase hides the price.
                        if (TemplateStore.isPackPurchased(item)) {
                            price05.setVisibility(View.GONE);
                            findViewById(R.id.item_05_in_use).setVisibility(View.VISIBLE);
                            break;
                        } else {
                            price05.setBackgroundResource(R.drawable.bg_price_rounded_corner);
                            price05.setText(itemPrice);

                            if (canPurchase) {
                                findViewById(R.id.item_05).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent newIntent = new Intent(getApplicationContext(), InAppPurchaceDetailActivity.class);
                                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                newIntent.putExtra("item", item);
                                                startActivity(newIntent);
                                            }
                                        }
                                );
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Set after the loop, so the updateItemStates call below also rebuilds TemplateStore's
            // summary.
            this.productsLoaded = true;
            updateItemStates();

            // Product data is in place, so the one-second refresh is no longer needed.
            this.handler.removeCallbacks(refreshTask);
        }
    }

    protected void onActivityResult(int requestCode, int i, Intent intent) {
        // Results the billing client recognises are handled there; everything else goes to the
        // default handling.
        if (!this.billingClient.handleActivityResult(requestCode, i, intent)) {
            super.onActivityResult(requestCode, i, intent);
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_in_app_purchace);

        // Loads the saved purchase state first, so every updateItemStates call from here on reads
        // it.
        TemplateStore.loadPurchaseState(this);

        String debug = getTestApiKey();

        // Flag 0 is Base64.DEFAULT; the decoded bytes become a String using the platform charset.
        String normal = new String(Base64.decode(getGooglePlayApiKey(), 0));
        String merchant = new String(Base64.decode(getGooglePlayMerchantID(), 0));

                // This activity is the handler, so all five billing callbacks arrive here.
                this.billingClient = new BillingProcessor(this, normal, merchant, this);

                // The retry button repeats this same initialize() call.
                this.billingClient.initialize();

        this.handler = new Handler();
        // The first refresh runs one second after creation and repeats until onBillingInitialized
        // or onStop removes it.
        this.handler.postDelayed(refreshTask, 1000);
        boolean canPurchase = BillingProcessor.isIabServiceAvailable(this);
        this.backButton = (ImageView) findViewById(R.id.button_back);


        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InAppPurchaceActivity.this.onBackPressed();
            }
        });

        ImageView retry = (ImageView) findViewById(R.id.btn_retry);
        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Re-initializing the client and then checking the network lets
                    // onBillingInitialized finish the setup once billing connects.
                    InAppPurchaceActivity.this.billingClient.initialize();

                    if (NetworkUtil.isNetworkAvailable(InAppPurchaceActivity.this)) {
                        FrameLayout errLayout = (FrameLayout) InAppPurchaceActivity.this.findViewById(R.id.network_error);
                        if (errLayout != null) errLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Going offline before start shows the error layout. It is hidden again only by
        // onBillingInitialized() or by a retry while online.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            FrameLayout errLayout = (FrameLayout) findViewById(R.id.network_error);
            if (errLayout != null) errLayout.setVisibility(View.VISIBLE);
        }

        // Runs while productsLoaded is still false, so no sync happens; the labels reflect
        // TemplateStore's current state only.
        updateItemStates();
    }

    protected void onDestroy() {
        if (this.billingClient != null) {
            // Releasing the client frees its service binding; clearing the field makes
            // updateItemStates skip the summary rebuild from then on.
            this.billingClient.release();
        }
        this.billingClient = null;
        this.productsLoaded = false;
        super.onDestroy();
    }

    protected void onRestart() {
        super.onRestart();
        // Redraws the labels after returning, for example from the detail screen. refreshTask is
        // not posted again here, so after a stop only this single update runs.
        updateItemStates();
    }

    protected void onStop() {
        // Stops the repeating refresh while the screen is not visible, so it does not keep posting
        // to the handler.
        this.handler.removeCallbacks(this.refreshTask);
        super.onStop();
    }
}
