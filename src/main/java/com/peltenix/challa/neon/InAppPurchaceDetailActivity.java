/*
 * Shows one template pack's grid and purchase button, with Google Play billing through
 * BillingProcessor. onCreate picks the pack from the "item" extra, fills a three-column list from
 * TemplateStore and loads the stored purchase state. It then builds the billing processor from two
 * Base64-decoded native strings and starts a one-second poll that refreshes the button. When
 * billing initializes, the activity loads owned purchases, finds the pack's price among the
 * product details and sets the button text and click listener. It then sets purchaseReady and
 * stops the poll; the purchase and restore callbacks re-run updateButtonState, while
 * onBillingError may show the network-error overlay.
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

import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.album.SpanningGridLayoutManager;
import com.peltenix.challa.neon.filter.TemplateStore;
import com.peltenix.challa.neon.adapter.TemplateAdapter;
import com.peltenix.challa.neon.util.NetworkUtil;

import java.util.ArrayList;

/**
 * Detail screen for one template pack, chosen by the "item" extra (1 to 5). It implements
 * BillingProcessor.IBillingHandler, so the billing callbacks arrive here.
 */
public class InAppPurchaceDetailActivity extends Activity implements BillingProcessor.IBillingHandler {

    /**
     * This is static, so it is shared by every instance. It is set in onBillingInitialized() and
     * stays null until that has run.
     */
    public static ArrayList<SkuDetails> purchaseItems;
    /**
     * This becomes true only at the end of onBillingInitialized(), after the item list has
     * loaded. Purchase clicks are ignored until then, and onDestroy resets it.
     */
    private boolean purchaseReady = false;
    /**
     * Created in onCreate and released and set to null in onDestroy, so it is only usable between
     * those two points.
     */
    private BillingProcessor billingClient = null;
    /**
     * Pack number from the "item" extra, 0 when the extra is missing; for any value outside 1 to 5
     * no header view is shown, templates stays null and no click listener is attached.
     */
    private int itemType = 0;
    /**
     * Built in onCreate with the no-argument constructor, so it posts to the main thread's looper
     * and refreshTask may touch views.
     */
    Handler handler;
    private ImageView backButton;

    static {
        // Runs once when the class is initialized, before any native method can be called; without
        // the library those calls throw UnsatisfiedLinkError.
        System.loadLibrary("keys");
    }
    /**
     * Its Base64 result is decoded in onCreate into the first key argument of BillingProcessor;
     * getGooglePlayMerchantID's result becomes the second.
     */
    public native String getGooglePlayApiKey();
    public native String getGooglePlayMerchantID();
    public native String getTestApiKey();

    /**
     * This polls once a second by reposting itself on the same handler. It stops when
     * onBillingInitialized() or onStop removes it.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            updateButtonState();
            // Each run schedules the next one only after its own work, so runs never overlap; the
            // first run comes 1000 ms after onCreate posts it.
            handler.postDelayed(refreshTask, 1000);
        }
    };

    /**
     * Runs from onCreate, the poll and the billing callbacks. It only ever switches the button to
     * the in-use state; price text is set solely in onBillingInitialized.
     */
    private void updateButtonState() {
        // Google Play services에 결제 준비가 되었으면 결제확인
        if (billingClient != null && purchaseReady) {
            TemplateStore.buildPurchaseSummary(this, billingClient);
        }
        // 선택된 아이템이 구매된 아이템이면 IN USE 표시.
        if (TemplateStore.isPackPurchased(itemType)) {
            // The view is looked up again on every call rather than cached.
            TextView buyButton = (TextView) findViewById(R.id.btn_purchase);
            buyButton.setBackgroundResource(R.drawable.button_purchase);
            buyButton.setText(getResources().getText(R.string.btn_template_in_use));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchace_detail);

        Intent intent =getIntent();
        itemType = intent.getIntExtra("item", 0);

        // Only item_04 is hidden here; the other item views keep their layout visibility until the
        // switch below shows the one matching itemType.
        findViewById(R.id.item_04).setVisibility(View.GONE);

        RecyclerView templateListView = (RecyclerView) findViewById(R.id.list_templates);
        templateListView.setLayoutManager(new SpanningGridLayoutManager(getApplicationContext(), 3));

        ArrayList<String> templates = null;
        // The cases differ only in which header view they show; each loads the template list for
        // the same itemType.
        switch (itemType) {
            case 1: {
                findViewById(R.id.item_01).setVisibility(View.VISIBLE);
                templates = TemplateStore.getTemplates(itemType);
            } break;
            case 2: {
                findViewById(R.id.item_02).setVisibility(View.VISIBLE);
                templates = TemplateStore.getTemplates(itemType);
            } break;
            case 3: {
                findViewById(R.id.item_03).setVisibility(View.VISIBLE);
                templates = TemplateStore.getTemplates(itemType);
            } break;
            case 4: {
                findViewById(R.id.item_04).setVisibility(View.VISIBLE);
                templates = TemplateStore.getTemplates(itemType);
            } break;
            case 5: {
                findViewById(R.id.item_05).setVisibility(View.VISIBLE);
                templates = TemplateStore.getTemplates(itemType);
            } break;
        }
        // templates is passed as is, including null when no case matched.
        TemplateAdapter templateAdapter = new TemplateAdapter(getApplicationContext(), templates);
        templateListView.setAdapter(templateAdapter);

        // TemplateStore's purchase state is loaded before the billing object is built and before
        // updateButtonState queries it at the end of onCreate.
        TemplateStore.loadPurchaseState(this);

        getTestApiKey();
        // Base64.decode with flag 0 (Base64.DEFAULT) returns raw bytes, which new String turns
        // into text with the platform default charset.
        String apiKey = new String(Base64.decode(getGooglePlayApiKey(), 0));
        String merchantID = new String(Base64.decode(getGooglePlayMerchantID(), 0));
        // Passing this as the handler routes onBillingInitialized, onProductPurchased,
        // onPurchaseHistoryRestored and onBillingError back to this activity.
        billingClient = new BillingProcessor(this, apiKey, merchantID, this);
        // Completion is reported later through onBillingInitialized; until it runs, purchaseReady
        // stays false and purchase clicks do nothing.
        billingClient.initialize();

        handler = new Handler();
        // The first poll runs one second after onCreate; the direct updateButtonState call at the
        // end of onCreate covers the time before that.
        handler.postDelayed(refreshTask, 1000);

        BillingProcessor.isIabServiceAvailable(this);

        // Set back button.
        backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The retry button is optional in the layout, so its absence just means no retry handling.
        ImageView retry = findViewById(R.id.btn_retry);
        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Billing is re-initialized on every tap, but the overlay is hidden only if
                    // the network is available at that moment; otherwise it stays visible.
                    billingClient.initialize();
                    if (NetworkUtil.isNetworkAvailable(InAppPurchaceDetailActivity.this)) {
                        FrameLayout frameNetworkError = (FrameLayout) findViewById(R.id.network_error);
                        if (frameNetworkError != null) {
                            frameNetworkError.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        // If there is no network at start, the overlay is shown. Either retry or onBillingInitialized() hides it
        // again.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            FrameLayout frameNetworkError = (FrameLayout) findViewById(R.id.network_error);
            if (frameNetworkError != null) {
                frameNetworkError.setVisibility(View.VISIBLE);
            }
        }

        // purchaseReady is still false here, so only the purchased check runs and an already owned
        // pack shows in-use straight away.
        updateButtonState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // handleActivityResult returns true when the billing library consumed the result; every
        // other result goes to the default handling.
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null)
            billingClient.release();
        // While billingClient is null, the null check in updateButtonState skips buildPurchaseSummary.
        billingClient = null;
        purchaseReady = false;

        super.onDestroy();
    }

    @Override
    protected void onStop() {

        // Nothing shown re-posts refreshTask after this, so coming back from the background does
        // not restart polling.
        handler.removeCallbacks(refreshTask);
        super.onStop();
    }

    /**
     * If getBuyerDetails returns null, the button stays as it is, purchaseReady stays false and
     * the poll keeps running, so a later poll or callback can still refresh the state.
     */
    @Override
    public void onBillingInitialized() {
        // Google Play services에 integrate할 수 있으면 결제 준비완료
        billingClient.loadOwnedPurchasesFromGoogle();
        if (NetworkUtil.isNetworkAvailable(this)) {
            FrameLayout frameNetworkError = (FrameLayout) findViewById(R.id.network_error);
            if (frameNetworkError != null) {
                frameNetworkError.setVisibility(View.GONE);
            }
        }

        // Called directly because purchaseReady is still false here, which would make
        // updateButtonState skip this step.
        TemplateStore.buildPurchaseSummary(this, billingClient);

        // Read once; when false, the button still shows the price but no click listener is
        // attached below.
        boolean readyToPurchase = BillingProcessor.isIabServiceAvailable(this);
        purchaseItems = TemplateStore.getBuyerDetails(billingClient);
        if (purchaseItems != null) {
            // 선택된 아이템 SKU
            String SKU = TemplateStore.getSku(itemType);
            // 구매할 수 있는 아이템 중에서 선택된 아이템을 찾음
            String purchaseText = "";
            // The first item whose productId equals the SKU wins. With no match, purchaseText stays "" and
            // the button shows empty text.
            for (int i = 0; i < purchaseItems.size(); i++) {
                if (SKU.equals(purchaseItems.get(i).productId)) {
                    // The product's priceText is inserted into the format string resource to build
                    // the button label.
                    purchaseText = String.format(getResources().getString(R.string.btn_iap_purchase_detail_format), purchaseItems.get(i).priceText);
                    break;
                }
                String itemInfo = purchaseItems.get(i).productId + " " + purchaseItems.get(i).title + " "
                        + purchaseItems.get(i).currency +
                        " " + ((float) purchaseItems.get(i).priceLong / 1000000) + "->" + purchaseItems.get(i).priceText;
            }

            // 해당 아이템 버튼에 대한 구매 버튼 활성화 및 가격 표시
            if (TemplateStore.isPackPurchased(itemType)) {
                // A purchased pack gets the in-use label and no click listener.
                TextView buyButton = (TextView) findViewById(R.id.btn_purchase);
                buyButton.setBackgroundResource(R.drawable.button_purchase);
                buyButton.setText(getResources().getText(R.string.btn_template_in_use));
            } else {
                TextView buyButton = (TextView) findViewById(R.id.btn_purchase);
                buyButton.setBackgroundResource(R.drawable.button_purchase);
                buyButton.setText(purchaseText);

                // The five cases differ only in the pack number passed to purchaseBuyerPack; an
                // itemType outside 1 to 5 leaves the button without a listener.
                switch (itemType) {
                    case 1: {
                        if (readyToPurchase) {
                            buyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // purchaseReady is read at click time, so clicks after
                                        // onDestroy, which resets it, return here.
                                        if (!purchaseReady) {
                                            return;
                                        }
                                        // Any exception while starting the purchase is caught
                                        // below and shown as a toast rather than ending the
                                        // activity.
                                        TemplateStore.purchaseBuyerPack(InAppPurchaceDetailActivity.this, billingClient, 1);
                                    } catch (Exception e) {
                                        Toast.makeText(InAppPurchaceDetailActivity.this, R.string.msg_purchase_error, Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } break;
                    case 2: {
                        if (readyToPurchase) {
                            buyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        if (!purchaseReady) {
                                            return;
                                        }
                                        TemplateStore.purchaseBuyerPack(InAppPurchaceDetailActivity.this, billingClient, 2);
                                    } catch (Exception e) {
                                        Toast.makeText(InAppPurchaceDetailActivity.this, R.string.msg_purchase_error, Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } break;
                    case 3: {
                        if (readyToPurchase) {
                            buyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        if (!purchaseReady) {
                                            return;
                                        }
                                        TemplateStore.purchaseBuyerPack(InAppPurchaceDetailActivity.this, billingClient, 3);
                                    } catch (Exception e) {
                                        Toast.makeText(InAppPurchaceDetailActivity.this, R.string.msg_purchase_error, Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } break;
                    case 4: {
                        if (readyToPurchase) {
                            buyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        if (!purchaseReady) {
                                            return;
                                        }
                                        TemplateStore.purchaseBuyerPack(InAppPurchaceDetailActivity.this, billingClient, 4);
                                    } catch (Exception e) {
                                        Toast.makeText(InAppPurchaceDetailActivity.this, R.string.msg_purchase_error, Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } break;
                    case 5: {
                        if (readyToPurchase) {
                            buyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        if (!purchaseReady) {
                                            return;
                                        }
                                        TemplateStore.purchaseBuyerPack(InAppPurchaceDetailActivity.this, billingClient, 5);
                                    } catch (Exception e) {
                                        Toast.makeText(InAppPurchaceDetailActivity.this, R.string.msg_purchase_error, Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } break;
                }
            }

            // 결제 준비 완료: 상태를 갱신하고 주기적 갱신은 중단
            purchaseReady = true;
            // purchaseReady is now true, so this call also refreshes the purchase summary before
            // the purchased check.
            updateButtonState();
            // Polling ends here because later changes arrive through the billing callbacks.
            handler.removeCallbacks(refreshTask);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // BillingProcessor.IBillingHandler callbacks
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBillingError(final int responseCode, Throwable error) {
        // Only the offline case changes the UI; other billing errors leave the screen as it is.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            FrameLayout frameNetworkError = (FrameLayout) findViewById(R.id.network_error);
            if (frameNetworkError != null) {
                frameNetworkError.setVisibility(View.VISIBLE);
            }
        }

        if (responseCode != 1) {
            String errMsg = getString(R.string.msg_purchase_canceled) +
                    " (" + responseCode + ")";
        }

        String str = "onBillingError: " + Integer.toString(responseCode);

    }

    /**
     * The toast combines the listing title looked up by orderId with the completion string, and
     * the button is then refreshed so the new purchase shows as in use.
     */
    @Override
    public void onProductPurchased(String orderId, TransactionDetails purchaseInfo) {
        // 사용자가 구매를 완료하면 콜백됨
        String message = billingClient.getPurchaseListingDetails(orderId).title + " " + getString(R.string.subscribe_purchase_completed_title);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        updateButtonState();
    }

    /**
     * Only the button state is refreshed here; purchaseItems and the price text are not rebuilt.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        // 이전 구매 확인 결과가 업데이트됐을때 콜백됨
        updateButtonState();
    }
}
