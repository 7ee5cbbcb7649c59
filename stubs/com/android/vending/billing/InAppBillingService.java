/*
 * Stand-in for the Play Store's in-app billing service (the service of the package
 * com.android.vending that answers the action com.android.vending.billing.InAppBillingService.BIND
 * through the AIDL interface IInAppBillingService, as bundled in anjlab's iab v3 1.0.44 jar).
 * Why: the Play Store app cannot exist on this machine. This service answers as the store does
 * for a user who has paid for nothing: billing is supported for "inapp" and "subs"; product
 * details come from a small local catalogue of the app's own SKUs (TemplateStore's pack and
 * subscription SKUs, read from its arrays); no purchase is owned; every buy request comes back
 * cancelled, so nothing is ever paid for here. Only a test's own call to recordPurchase may add
 * an owned purchase. Main code and the manifest never register this service: the start harness
 * or a test binds it on the device.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class InAppBillingService extends Service {

    private static final String TYPE_INAPP = "inapp";
    private static final String TYPE_SUBS = "subs";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final String STORE_CLASS = "com.peltenix.challa.neon.filter.TemplateStore";

    /** Owned purchases by product id; empty unless a test recorded one. */
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return new BillingBinder();
    }

    /** Test only: makes the product owned, as if it had been bought and paid for. */
    public static void recordPurchase(String productId) {
        synchronized (purchases) {
            purchases.put(productId, new Purchase(productId, subscriptionSkus().contains(productId) ? TYPE_SUBS : TYPE_INAPP));
        }
    }

    /** Test only: forgets every recorded purchase. */
    public static void clearPurchases() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    private static final class Purchase {
        final String productId;
        final String type;
        final String orderId;
        final String purchaseToken;
        final long purchaseTime;

        Purchase(String productId, String type) {
            this.productId = productId;
            this.type = type;
            ThreadLocalRandom random = ThreadLocalRandom.current();
            this.orderId = String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
            this.purchaseToken = UUID.randomUUID().toString();
            this.purchaseTime = System.currentTimeMillis();
        }

        String toJson(String packageName) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", 0);
            json.put("purchaseToken", purchaseToken);
            json.put("autoRenewing", TYPE_SUBS.equals(type));
            return json.toString();
        }
    }

    private static final class BillingBinder extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && isKnownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
            return isBillingSupported(apiVersion, packageName, type);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            // packageName is ignored. Details always come from TemplateStore's arrays, at fixed
            // prices.
            ArrayList<String> requested = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            if (requested == null || !isKnownType(type)) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<>();
            List<String> catalogue = TYPE_SUBS.equals(type) ? subscriptionSkus() : packSkus();
            try {
                for (String sku : requested) {
                    if (catalogue.contains(sku)) {
                        details.add(skuDetails(sku, type));
                    }
                }
            } catch (JSONException e) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            // continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is returned, so every
            // owned item comes in one page. The store splits long lists into pages.
            synchronized (purchases) {
                try {
                    for (Purchase purchase : purchases.values()) {
                        if (purchase.type.equals(type)) {
                            items.add(purchase.productId);
                            data.add(purchase.toJson(packageName));
                            // Unsigned: the app's licence key is empty here, so nothing checks it.
                            signatures.add("");
                        }
                    }
                } catch (JSONException e) {
                    result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                    return result;
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
            // Gives only the purchases owned now, while the store's history also lists consumed
            // and expired ones.
            return getPurchases(apiVersion, packageName, type, continuationToken);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // The store answers 0 with a BUY_INTENT to launch. Here the answer is always 1 (user
            // cancelled) with no intent.
            return cancelled();
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
            return cancelled();
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
            return cancelled();
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (purchases) {
                purchases.values().removeIf(purchase -> purchase.purchaseToken.equals(purchaseToken));
            }
            // Answers OK even when no purchase has the token, while the store reports the item as
            // not owned.
            return RESULT_OK;
        }

        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return RESULT_BILLING_UNAVAILABLE;
        }
    }

    /** No payment is possible: the buy flow ends as if the user cancelled it. */
    private static Bundle cancelled() {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return result;
    }

    private static boolean isKnownType(String type) {
        return TYPE_INAPP.equals(type) || TYPE_SUBS.equals(type);
    }

    /**
     * The catalogue entry of a SKU: its name is the last segment of the id that is not a date
     * ("com.mojitok.challa.neon.pack.pink" gives "Pink"); packs cost 1.99 USD, the subscription
     * 2.99 USD a month.
     */
    private static String skuDetails(String sku, String type) throws JSONException {
        String[] segments = sku.split("\\.");
        String name = segments[segments.length - 1];
        if (name.matches("\\d+") && segments.length > 1) {
            name = segments[segments.length - 2];
        }
        name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        boolean subscription = TYPE_SUBS.equals(type);
        long micros = subscription ? 2990000L : 1990000L;
        JSONObject json = new JSONObject();
        json.put("productId", sku);
        json.put("type", type);
        json.put("title", name + (subscription ? " subscription" : " pack"));
        json.put("description", "Neon templates: " + name);
        json.put("price", String.format(Locale.US, "$%.2f", micros / 1000000.0));
        json.put("price_amount_micros", micros);
        json.put("price_currency_code", "USD");
        if (subscription) {
            json.put("subscriptionPeriod", "P1M");
        }
        return json.toString();
    }

    private static List<String> packSkus() {
        return storeArray("buyerSkus");
    }

    private static List<String> subscriptionSkus() {
        return storeArray("subscriptionSkus");
    }

    /** One of TemplateStore's private SKU arrays, so the catalogue is always the app's own. */
    private static List<String> storeArray(String field) {
        try {
            Field f = Class.forName(STORE_CLASS).getDeclaredField(field);
            f.setAccessible(true);
            return Arrays.asList((String[]) f.get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("TemplateStore." + field + " not readable", e);
        }
    }
}
