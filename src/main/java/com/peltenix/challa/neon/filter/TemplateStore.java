/*
 * Keeps the app's template catalogue, purchase flags and color tables as static, process-wide
 * state. loadTemplates reads a JSON catalogue from the remote config key "Template", or from
 * assets/config/template.json when that value is empty or not valid JSON, and keeps the entries
 * for the app language whose "ver" is not above the app's version code. It then indexes them by
 * id. buildPurchaseSummary asks the BillingProcessor argument for each pack SKU and subscription
 * SKU, sets the matching boolean flags and persists them, and loadPurchaseState restores them.
 * getCategory, getLockDrawable, isTemplateBuyable and the banner lookups combine the indexed
 * category with those flags, so loadTemplates and one of the purchase loaders should run before
 * the UI asks them.
 */
package com.peltenix.challa.neon.filter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.layout.EditableTemplate;
import com.peltenix.challa.neon.layout.TemplateInfo;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;
import com.peltenix.challa.neon.util.SecurePreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and none is guarded by a lock, so every caller in the process shares and
 * mutates the same lists, maps and flags.
 */
public class TemplateStore {

    /**
     * Array position is the pack index used everywhere else: t here selects case t of
     * setPackPurchased and isPackPurchased and buyerKeys[t].
     */
    private static final String[] buyerSkus = new String[] {
            "com.mojitok.challa.neon.buyer.20181108",
            "com.mojitok.challa.neon.pack.pink",
            "com.mojitok.challa.neon.pack.blue",
            "com.mojitok.challa.neon.pack.green",
            "com.mojitok.challa.neon.pack.all",
            "com.mojitok.challa.neon.pack.christmas"
    };
    /**
     * Persisted JSON keys parallel to buyerSkus; save and load use only positions 1 to 5, so the
     * flag at position 0 is never stored.
     */
    private static final String[] buyerKeys = new String[] {
            "iap_buyer", "iap_pink", "iap_blue", "iap_green", "iap_premium", "iap_christmas"
    };
    /**
     * Holds a single SKU, so indexOfSubscription can only return 0 or -1.
     */
    private static final String[] subscriptionSkus = new String[] {
            "com.mojitok.challa.neon.subscribe.monthly"
    };
    /**
     * Only position 0 is written and read by savePurchaseState and loadPurchaseState.
     */
    private static final String[] subscriptionKeys = new String[] {
            "subscribe_monthly_1", "subscribe_test_1", "subscribe_test_2"
    };

    /**
     * Template id to the raw integer "type" from the catalogue JSON, filled by buildTemplateIndex
     * and read by getCategory.
     */
    private static final HashMap<String, Integer> categoryById = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> purchaseFlags = new HashMap<String, Integer>();

    /**
     * Once true, getCategory and the template checks stop rebuilding the index lazily;
     * loadTemplates still rebuilds it on every call.
     */
    private static boolean indexBuilt = false;
    /**
     * Set only by the billing loop in buildPurchaseSummary; it is neither saved nor restored, so
     * after a restart it stays false until that method runs.
     */
    private static boolean buyerPurchased = false;
    private static boolean pinkPurchased = false;
    private static boolean bluePurchased = false;
    private static boolean greenPurchased = false;
    /**
     * Premium unlocks the BASIC, POSTER and FANTASTIC locks in getLockDrawable, but not HOLIDAY.
     */
    private static boolean premiumPurchased = false;
    private static boolean christmasPurchased = false;
    /**
     * The only subscription flag that is persisted and counted by hasAnyPurchase.
     */
    private static boolean monthlySubscribed = false;
    private static boolean subscribeTest1Active = false;
    private static boolean subscribeTest2Active = false;

    /**
     * Filled in catalogue order by loadTemplates; positions here are the indexes used by
     * getTemplateId and indexOfTemplate.
     */
    private static ArrayList<TemplateItem> templates = new ArrayList<TemplateItem>();

    /**
     * Fetched lazily on the first loadTemplates call and reused afterwards.
     */
    private static FirebaseRemoteConfig remoteConfig = null;
    /**
     * Templates whose id matches a TemplateInfo.value here are treated as not buyable by
     * isTemplateBuyable.
     */
    public static ArrayList<TemplateInfo> cachedItems = new ArrayList<>();

    /**
     * getCategory maps stored types 0 to 6 onto these in declaration order; loadTemplates' own
     * switch never produces PREMIUM.
     */
    public enum TemplateCategory {
        FREE, BASIC, POSTER, FANTASTIC, PREMIUM, HOLIDAY, EVENT
    }

    public static void putPurchaseFlag (String productId, boolean purchased) {
        // Stores 1 or 0 and replaces any earlier value for the same product id.
        purchaseFlags.put(productId, purchased ? 1 : 0);
    }


    /**
     * Returns "free" when nothing is owned, otherwise the owned product ids joined by "+", buyer
     * packs in array order first and then subscriptions. For example, owning only the pink and
     * blue packs gives "com.mojitok.challa.neon.pack.pink+com.mojitok.challa.neon.pack.blue". An
     * exception for one SKU is swallowed and leaves that SKU's flag as it was.
     */
    public static String buildPurchaseSummary(Context context, BillingProcessor bp) {
        boolean purchased;
        boolean is_free = false;
        StringBuilder sb = new StringBuilder("\nPurchased Items : ");
        StringBuilder result = new StringBuilder("free");

        // This runs before any lookup, so every later transaction details call comes after it.
        bp.loadOwnedPurchasesFromGoogle();

        TransactionDetails details;
        // Starting true makes the first owned id replace "free" instead of being appended after
        // it.
        is_free = true;
        for (int t = 0; t < buyerSkus.length; t++) {
            try {
                details = bp.getPurchaseTransactionDetails(buyerSkus[t]);
                if (details != null) {
                    // Any state other than PurchasedSuccessfully, such as a refund or
                    // cancellation, counts as not owned and clears the flag below.
                    purchased = details.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully ? true : false;

                    if (purchased) {
                        if (is_free) {
                            result = new StringBuilder(details.purchaseInfo.purchaseData.productId);
                        }
                        else {
                            result.append("+");
                            result.append(details.purchaseInfo.purchaseData.productId);
                        }
                        is_free = false;
                    }
                    // Records the flag for pack index t whether it is true or false, so a pack
                    // that is no longer owned is cleared too.
                    setPackPurchased(t, purchased);
                    sb.append(details.purchaseInfo.purchaseData.productId);
                    sb.append("=");
                    sb.append(purchased);
                    sb.append(",");
                }
                else {
                    // With no transaction details, the pack is treated as not owned.
                    setPackPurchased(t, false);
                }
            }
            catch (Exception e) {}
        }

        for (int t = 0; t < subscriptionSkus.length; t++) {
            try {
                details = bp.getSubscriptionTransactionDetails(subscriptionSkus[t]);
                if (details != null) {

                    // A subscription counts only when the state is PurchasedSuccessfully and
                    // details.purchaseInfo.purchaseData.autoRenewing is also true.
                    purchased = details.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully
                            && details.purchaseInfo.purchaseData.autoRenewing ? true : false;

                    if (purchased) {
                        if (is_free) {
                            result = new StringBuilder(details.purchaseInfo.purchaseData.productId);
                        }
                        else {
                            result.append("+");
                            result.append(details.purchaseInfo.purchaseData.productId);
                        }
                        is_free = false;
                    }
                    setSubscriptionFlag(t, purchased);
                    sb.append(details.purchaseInfo.purchaseData.productId);
                    sb.append("=");
                    sb.append(purchased);
                    sb.append(",");
                }
                else {
                    setSubscriptionFlag(t, false);
                }
            }
            catch (Exception e) {}
        }

        // Runs after both loops so the stored JSON reflects every flag just refreshed; a flag
        // skipped by an exception is saved with its previous value.
        savePurchaseState(context);

        sb.toString();
        return result.toString();
    }

    public static String[] getBannerSymbols() {
        // Returns the array itself, so a caller writing into it changes the shared table.
        return bannerSymbols;
    }

    /**
     * Returns null for a null BillingProcessor, otherwise the listing details for all six buyer
     * SKUs, raw-cast to ArrayList.
     */
    public static ArrayList<SkuDetails> getBuyerDetails (BillingProcessor bp) {
        if (null == bp) return null;
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(buyerSkus));
        return (ArrayList)bp.getPurchaseListingDetails(list);
    }

    /**
     * Index order matches buyerSkus; any index outside 0 to 5 is ignored.
     */
    private static void setPackPurchased (int index, boolean purchased) {
        switch (index) {
            case 0:
                buyerPurchased = purchased;
                break;
            case 1:
                pinkPurchased = purchased;
                break;
            case 2:
                bluePurchased = purchased;
                break;
            case 3:
                greenPurchased = purchased;
                break;
            case 4:
                premiumPurchased = purchased;
                break;
            case 5:
                christmasPurchased = purchased;
                break;
            default:
                break;
        }
    }

    /**
     * Symbol table read through getBannerSymbols and sized by symbolCount.
     */
    private static final String[] bannerSymbols = {
            "",
            "\u00c7", "\u2020", "\u00b0", "\u00a2", "\u00a3", "\u00d8", "\u00a5", "\u00a1", "\u2206",
            "\u00ab", "\u00d5", "\u2013", "\u2014", "\u0178", "\u00d2", "\u00da", "\u00d9", "\u0131", "\u00af",
            "\u00a4", "\u0105", "\u0106", "\u0107", "\u0109", "\u0110", "\u0111", "\u0112", "\u0113", "\u0114",
            "\u0120", "\u0121", "\u0122", "\u0123", "\u0124", "\u0125", "\u0126", "\u0127", "\u0128", "\u0129",
            "\u014c", "\u0151", "\u024a", "\u0266", "\u0267", "\u0280", "\u0282", "\u0283", "\u0298", "\u0555",
            "\u2010", "\u2011", "\u2012", "\u2100", "\u2193", "\u219b", "\u21d3", "\u21e9", "\u22b0", "\u22b1",
            "\u22b2", "\u22b3", "\u22b4", "\u22b5", "\u22f0", "\u22f1", "\u22f2", "\u22f3", "\u22f4", "\u22f5",
            "\u22f6", "\u279c", "\u27a1", "\u27a5", "\u27b1", "\u27eb", "\u2b02", "\u2b68", "\u2ba7", "\ud7a3",
            "\u25a6"
    };

    /**
     * One color per entry; colorSlotCount(1) equals this length (20), and setColorSlot may
     * overwrite position 0 at run time.
     */
    private static int[] singleColors = new int[] {
            -27413, -27413, -2807114, -3974657, -11156737, -2415616, -2048, -65416, -30327, -45233, -16741633,
            -1, -16730736, -3327233, -15597608, -65536, -3342497, -6035222, -27397, -21448
    };
    /**
     * Read two ints at a time: entry p is positions 2p and 2p+1.
     */
    private static int[] pairColors = new int[] {
            -11156737, -3327233, -11156737, -3327233, -30327, -45233, -11156737, -16741633, -1, -11156737,
            -3327233, -1, -3327233, -3974657, -16753776, -3342497, -27397, -1, -2807114, -2048, -11156737, -2048,
            -3342497, -2048, -6035222, -11156737, -16741633, -11156737, -1, -2048, -2415616, -2048, -45233, -65536,
            -2415616, -3342497, -15597608, -11156737, -2807114, -3974657, -27413, -27413, -2807114, -2807114,
            -3974657, -3974657, -11156737, -11156737, -2415616, -2415616, -2048, -2048, -65416, -65416, -30327,
            -30327, -45233, -45233, -16741633, -16741633, -1, -1, -16730736, -16730736, -3327233, -3327233,
            -15597608, -15597608, -65536, -65536, -3342497, -3342497, -6035222, -6035222, -27397, -27397, -21448,
            -21448
    };
    /**
     * Read three ints at a time; its 42 values give colorSlotCount(3) = 14 entries.
     */
    private static int[] tripleColors = new int[] {
            -11156737, -3327233, -2048, -11156737, -3327233, -2048, -27397, -1, -27397, -2807114, -11156737,
            -2048, -11156737, -1, -2048, -1, -3342497, -2048, -30327, -6035222, -11156737, -16741633, -11156737,
            -16741633, -2807114, -1, -65536, -65536, -16741633, -1, -2048, -2415616, -65416, -16741633, -11156737,
            -6035222, -2807114, -3974657, -27413, -30327, -45233, -65416
    };
    /**
     * Read four ints at a time: entry p is positions 4p to 4p+3.
     */
    private static int[] quadColors = new int[] {
            -27397, -27397, -2807114, -3974657, -27397, -27397, -2807114, -3974657, -2807114, -11156737,
            -2048, -1, -30327, -6035222, -11156737, -11156737, -2415616, -3342497, -1, -16741633, -3327233,
            -3974657, -1, -16741633, -30327, -45233, -6035222, -1, -11156737, -3327233, -2048, -16741633, -1,
            -16741633, -11156737, -6035222, -11156737, -1, -2048, -16741633, -1, -3342497, -2048, -16730736,
            -3327233, -45233, -65416, -30327
    };

    public static int symbolCount() {
        return bannerSymbols.length;
    }

    /**
     * FREE, PREMIUM and EVENT ids, and ids not in the catalogue, which getCategory reports as
     * FREE, all get 0.
     */
    public static int getBannerColor (String productId) {
        TemplateCategory category = getCategory(productId);
        switch (category) {
            case BASIC:
                return R.color.banner_basic_pack;
            case POSTER:
                return R.color.banner_poster_pack;
            case FANTASTIC:
                return R.color.banner_fantasy_pack;
            case HOLIDAY:
                return R.color.banner_holiday_pack;
            default:
                return 0;
        }
    }

    /**
     * Resolves the category the same way as getBannerColor and returns an empty string for the
     * categories that have no banner.
     */
    public static String getBannerDescription (Context context, String productId) {
        TemplateCategory category = getCategory(productId);
        switch (category) {
            case BASIC:
                return context.getResources().getString(R.string.msg_iap_banner_basic_pack_desc);
            case POSTER:
                return context.getResources().getString(R.string.msg_iap_banner_poster_pack_desc);
            case FANTASTIC:
                return context.getResources().getString(R.string.msg_iap_banner_fantasy_pack_desc);
            case HOLIDAY:
                return context.getResources().getString(R.string.msg_iap_banner_holiday_pack_desc);
            default:
                return "";
        }
    }

    public static int getLockDrawable (String productId) {
        if (hasAnyPurchase()) return 0;

        TemplateCategory category = getCategory(productId);
        switch (category) {
            case BASIC:
                return pinkPurchased || premiumPurchased ? 0 : R.drawable.template_lock_basic;
            case POSTER:
                return bluePurchased || premiumPurchased ? 0 : R.drawable.template_lock_poster;
            case FANTASTIC:
                return greenPurchased || premiumPurchased ? 0 : R.drawable.template_lock_fantasy;
            case HOLIDAY:
                return christmasPurchased ? 0 : R.drawable.template_lock_holiday;
            default:
                return 0;
        }
    }

    /**
     * Only EVENT and FREE ids get a tag; unknown ids resolve to FREE and so also get the free tag.
     */
    public static int getTagIcon (String productId) {
        switch (getCategory(productId)) {
            case EVENT:
                return R.drawable.event_tag_icon;
            case FREE:
                return R.drawable.free_tag_icon;
            default:
                return 0;
        }
    }

    /**
     * When several entries share an id, the later one in the list wins. An empty list leaves the
     * map as it was but still marks the index as built.
     */
    private static void buildTemplateIndex() {
        if (templates.size() > 0) {
            categoryById.clear();
            for (TemplateItem item : templates) {
                categoryById.put(item.getId(), item.getType());
            }
        }
        indexBuilt = true;
    }

    public static void purchaseBuyerPack (Activity activity, BillingProcessor bp, int indexOfBp) {
        // No purchase flow starts when bp.isPurchased is true for this SKU. indexOfBp must be 0..5 or the
        // array access throws.
        if (bp.isPurchased(buyerSkus[indexOfBp])) return;
        bp.purchase(activity, buyerSkus[indexOfBp]);
    }

    public static void purchaseSubscription (Activity activity, BillingProcessor bp, int indexOfSubscription) {
        // Index 0 starts a plain subscribe flow for the monthly SKU with no ownership check;
        // negative indexes and indexes above 2 do nothing.
        switch (indexOfSubscription) {
            case 0:
                bp.subscribe(activity, subscriptionSkus[0]);
                break;
            case 1:
                if (subscribeTest2Active) {
                    bp.updateSubscription(activity, subscriptionSkus[2], subscriptionSkus[1]);
                }
                else {
                    bp.subscribe(activity, subscriptionSkus[1]);
                }
                break;
            case 2:
                if (subscribeTest1Active) {
                    bp.updateSubscription(activity, subscriptionSkus[1], subscriptionSkus[2]);
                }
                else {
                    bp.subscribe(activity, subscriptionSkus[2]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reflects only the monthly flag, as last set by buildPurchaseSummary or loadPurchaseState.
     */
    public static boolean isSubscribed() {
        return monthlySubscribed;
    }
    /**
     * Index order matches buyerSkus; other indexes give false.
     */
    public static boolean isPackPurchased(int index) {
        switch (index) {
            case 0:
                return buyerPurchased;
            case 1:
                return pinkPurchased;
            case 2:
                return bluePurchased;
            case 3:
                return greenPurchased;
            case 4:
                return premiumPurchased;
            case 5:
                return christmasPurchased;
            default:
                return false;
        }
    }

    public static boolean isSubscriptionActive(int index) {
        switch (index) {
            case 0:
                return monthlySubscribed;
            case 1:
                return subscribeTest1Active;
            case 2:
                return subscribeTest2Active;
            default:
                return false;
        }
    }

    /**
     * Counts the five content packs only, leaving out the index 0 buyer SKU and every
     * subscription.
     */
    public static boolean hasPackPurchase() {
        return pinkPurchased || bluePurchased || greenPurchased || premiumPurchased || christmasPurchased;
    }
    /**
     * Like hasPackPurchase plus the monthly subscription; this is the test that unlocks everything
     * in getLockDrawable and isTemplateBuyable.
     */
    public static boolean hasAnyPurchase() {
        return pinkPurchased || bluePurchased || greenPurchased || premiumPurchased || christmasPurchased || monthlySubscribed;
    }
    /**
     * Exact, case-sensitive match through compareTo, returning -1 when nothing matches; a null
     * productId throws.
     */
    public static int indexOfBuyerPack(String productId) {
        for (int t = 0; t < buyerSkus.length; t++) {
            if (productId.compareTo(buyerSkus[t]) == 0) return t;
        }
        return -1;
    }
    /**
     * No bounds check: item must be 0 to 5.
     */
    public static String getSku(int item) {
        return buyerSkus[item];
    }
    // Pack item 1..5 as in getLockDrawable: 4 (premium) covers types 1 to 3.
    public static ArrayList<String> getTemplates(int item) {
        ArrayList<String> ids = new ArrayList<String>();
        for (TemplateItem t : templates) {
            // For item 2 this collects only type-2 ids, and for item 0 the type-0 ones, always in
            // catalogue order; no id matches when item is outside the stored types.
            if (item == 4 ? t.getType() >= 1 && t.getType() <= 3 : t.getType() == item) ids.add(t.getId());
        }
        return ids;
    }
    /**
     * Same exact match as indexOfBuyerPack, over subscriptionSkus.
     */
    public static int indexOfSubscription(String productId) {
        for (int t = 0; t < subscriptionSkus.length; t++) {
            if (productId.compareTo(subscriptionSkus[t]) == 0) return t;
        }
        return -1;
    }

    /**
     * Index order matches isSubscriptionActive; other indexes are ignored.
     */
    private static void setSubscriptionFlag(int index, boolean purchased) {
        switch (index) {
            case 0:
                monthlySubscribed = purchased;
                break;
            case 1:
                subscribeTest1Active = purchased;
                break;
            case 2:
                subscribeTest2Active = purchased;
                break;
            default:
                break;
        }
    }

    /**
     * Null for a null BillingProcessor, otherwise the listing details for subscriptionSkus.
     */
    public static ArrayList<SkuDetails> getSubscriptionDetails(BillingProcessor bp) {
        if (null == bp) return null;

        ArrayList<String> list = new ArrayList<String>(Arrays.asList(subscriptionSkus));
        return (ArrayList)bp.getSubscriptionListingDetails(list);
    }

    /**
     * Number of selectable entries in a slot, computed as array length divided by group size. For
     * example, tripleColors has 42 ints, so slot 3 offers 14 entries; slot 0 and unknown slots
     * offer none.
     */
    public static int colorSlotCount(int colorSlotIndex) {
        switch (colorSlotIndex) {
            case 0:
                return 0;
            case 1:
                return singleColors.length;
            case 2:
                return pairColors.length / 2;
            case 3:
                return tripleColors.length / 3;
            case 4:
                return quadColors.length / 4;
            default:
                return 0;
        }
    }

    /**
     * Each call returns a new, independent holder.
     */
    public static EditableTemplate newTemplateHolder(String productId) {
        return new EditableTemplate(productId);
    }

    public static void loadTemplates(Context context) {
        // Clearing first means a failed parse below leaves the list empty, not stale.
        templates.clear();

        // Used as the top-level key of the catalogue JSON, so a language missing from the JSON
        // yields no templates.
        String languageCode = AppUtils.getAppLanguage(context);
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        // Stays 0 if the package lookup fails, which then keeps only entries whose "ver" is 0 or
        // missing.
        int versionCode = 0;

        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Logger.log("android challa neon version code =" + versionCode);

        if (null == remoteConfig) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        // A value that is empty or not valid JSON sends the method to the bundled asset instead.
        String config = remoteConfig.getString("Template");

        if (config.length() == 0 || !AppUtils.isValidJson(config)) {
            Logger.log("read Template list from assets/config/template.json");
            // try-with-resources closes the reader even when reading fails.
            try (BufferedReader in = new BufferedReader( new InputStreamReader(context.getAssets().open("config/template.json")))) {
                String line = "";
                config = "";

                while ((line = in.readLine()) != null) config += line;
                Logger.log(config);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reassigned for each category object; the fallback to FREE applies to any type not listed
        // in the switch.
        TemplateCategory category = TemplateCategory.FREE;
        try {
            // A missing language key throws JSONException, which is caught at the end and leaves
            // templates empty.
            JSONArray keys = new JSONObject(config).getJSONArray(languageCode);

            if (keys.length() > 0) {
                JSONObject item;
                JSONObject key;
                JSONArray list;
                String item_id;
                int category_type;
                String category_name;
                int ver;
                int rev;
                for (int i = 0, n = keys.length(); i < n; i++) {

                    item = keys.getJSONObject(i);

                    category_name = item.optString("name");
                    // A missing "type" becomes 0, the free type.
                    category_type = item.optInt("type", 0);

                    // Type 4 becomes FREE here, but TemplateItem keeps only the raw integer, and
                    // getCategory later maps 4 to PREMIUM; this enum value is not stored.
                    switch (category_type) {
                        case 1:
                            category = TemplateCategory.BASIC;
                            break;
                        case 2:
                            category = TemplateCategory.POSTER;
                            break;
                        case 3:
                            category = TemplateCategory.FANTASTIC;
                            break;
                        case 5:
                            category = TemplateCategory.HOLIDAY;
                            break;
                        case 6:
                            category = TemplateCategory.EVENT;
                            break;
                        default:
                            category = TemplateCategory.FREE;
                            break;
                    }

                    // A category without a "list" array throws and stops the whole loop, but
                    // templates added from earlier categories stay.
                    list = item.getJSONArray("list");
                    for (int j = 0, m = list.length(); j < m; j++) {
                        key = list.getJSONObject(j);
                        item_id = key.optString("id");
                        ver = key.optInt("ver", 0);
                        rev = key.optInt("rev", 0);
                        Logger.log("Template  id= " + item_id + " / ver= " + ver + " / rev= " + rev);

                        // With app version code 30, an entry with "ver" 30 is kept and one with
                        // "ver" 31 is skipped.
                        if (ver <= versionCode) {
                            templates.add(new TemplateItem(item_id, category_type, category, ver, rev));
                        } else {
                            Logger.log("template version is not allowed ( tpl=" + ver + " > app=" + versionCode + ")");
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            Logger.logException("Template List JSONError >", e);
        }
        // Rebuilds the id index from the list just loaded so that getCategory sees the new
        // catalogue.
        buildTemplateIndex();
    }

    /**
     * Out-of-range and negative indexes give an empty string rather than throwing.
     */
    public static String getTemplateId (int index) {
        if (templates.size() == 0) return "";
        if (index < 0 || templates.size() <= index) return "";

        return templates.get(index).getId();
    }

    /**
     * Returns the revision of the first entry with this id, or 0 when none matches.
     */
    public static int getTemplateRevision (String templateId) {
        if (templates.size() == 0) return 0;
        for (TemplateItem item : templates) {
            if (item.getId() != null && item.getId().equals(templateId))
                return item.getRevision();
        }
        return 0;
    }

    public static int templateCount () {
        return templates.size();
    }

    public static TemplateCategory getCategory (String productId) {
        // Lazy build on first use; before loadTemplates has filled the list, this marks the index
        // built with no entries, so every id reads as FREE until loadTemplates rebuilds it.
        if (!indexBuilt) buildTemplateIndex();
        // Ids not in the catalogue, and stored types outside 0 to 6, both resolve to FREE.
        if (categoryById.containsKey(productId)) {
            switch (categoryById.get(productId)) {
                case 0:
                    return TemplateCategory.FREE;
                case 1:
                    return TemplateCategory.BASIC;
                case 2:
                    return TemplateCategory.POSTER;
                case 3:
                    return TemplateCategory.FANTASTIC;
                case 4:
                    return TemplateCategory.PREMIUM;
                case 5:
                    return TemplateCategory.HOLIDAY;
                case 6:
                    return TemplateCategory.EVENT;
                default:
                    return TemplateCategory.FREE;
            }
        }
        return TemplateCategory.FREE;
    }

    /**
     * Linear scan in list order; a null productId throws once the list is non-empty.
     */
    public static boolean hasTemplate (String productId) {
        if (templates.size() == 0) return false;
        for (int i = 0; i < templates.size(); i++) {
            if (productId.equals(templates.get(i).getId()))
                return true;
        }
        return false;
    }

    /**
     * Same scan as hasTemplate, returning the first matching position or -1.
     */
    public static int indexOfTemplate (String productId) {
        if (templates.size() == 0) return -1;
        for (int i = 0; i < templates.size(); i++) {
            if (productId.equals(templates.get(i).getId()))
                return i;
        }
        return -1;
    }

    /**
     * Buyable means no purchase is active and the id is not FREE, not cached and not EVENT.
     * Because unknown ids resolve to FREE, an id missing from the catalogue is never buyable.
     */
    public static boolean isTemplateBuyable (String productId) {
        if (!indexBuilt) buildTemplateIndex();
        if (hasAnyPurchase()) return false;
        if (isFreeTemplate(productId)) return false;
        if (isCachedItem(productId)) return false;
        if (isEventTemplate(productId)) return false;
        return true;
    }

    /**
     * Builds the index first, like every public lookup that can reach getCategory.
     */
    private static boolean isFreeTemplate (String productId) {
        if (!indexBuilt) buildTemplateIndex();
        return getCategory(productId) == TemplateCategory.FREE;
    }

    private static boolean isEventTemplate (String productId) {
        if (!indexBuilt) buildTemplateIndex();
        return getCategory(productId) == TemplateCategory.EVENT;
    }

    public static boolean isCachedItem (String templateId) {
        return indexOfCachedItem(templateId) >= 0;
    }

    /**
     * Compares against TemplateInfo.value in list order; a null templateId throws when the list is
     * non-empty.
     */
    public static int indexOfCachedItem (String templateId) {
        for (int i = 0; i < cachedItems.size(); i++) {
            if (templateId.equals(cachedItems.get(i).value))
                return i;
        }
        return -1;
    }

    // color slot 초기화: the first entry of the given slot and every larger slot is overwritten
    public static void setColorSlot (int index, int[] colors) {
        // Any accepted index from 1 to 4 falls through to the quad case and reads colors[0] to
        // colors[3], so colors needs at least four entries. For index 1, colors[0] lands at
        // position 0 of all four tables. Indexes outside 1 to 4 change nothing.
        if (colors == null) return;
        switch (index) {
            case 1:
                singleColors[0] = colors[0];
            case 2:
                pairColors[0] = colors[0];
                pairColors[1] = colors[1];
            case 3:
                tripleColors[0] = colors[0];
                tripleColors[1] = colors[1];
                tripleColors[2] = colors[2];
            case 4:
                quadColors[0] = colors[0];
                quadColors[1] = colors[1];
                quadColors[2] = colors[2];
                quadColors[3] = colors[3];
                break;
        }
    }

    /**
     * Unknown slots return four zeros.
     */
    public static int[] getColorSlot (int colorSlotIndex, int position) {
        switch (colorSlotIndex) {
            case 1:
                return getSingleColor(position);
            case 2:
                return getPairColors(position);
            case 3:
                return getTripleColors(position);
            case 4:
                return getQuadColors(position);
            default:
                return new int[4];
        }
    }

    private static int[] getSingleColor(int position) {
        // A position past the end falls back to the first entry; a negative position is not caught
        // and throws.
        if (singleColors.length <= position) position = 0;

        return new int[] {
            singleColors[position]
        };
    }

    private static int[] getPairColors(int position) {
        if (pairColors.length / 2 <= position) position = 0;
        // Converts the entry number to an array offset: position 5 reads ints 10 and 11.
        position *= 2;

        return new int[] {
            pairColors[position],
                pairColors[position+1]
        };
    }

    private static int[] getTripleColors(int position) {
        // With 14 entries, position 14 or more falls back to entry 0; position 2 reads ints 6 to
        // 8.
        if (tripleColors.length / 3 <= position) position = 0;
        position *= 3;

        return new int[] {
                tripleColors[position],
                tripleColors[position+1],
                tripleColors[position+2]

        };
    }

    private static int[] getQuadColors(int position) {
        // Position 3 reads ints 12 to 15; past the last entry it falls back to 0.
        if (quadColors.length / 4 <= position) position = 0;
        position *= 4;

        return new int[] {
                quadColors[position],
                quadColors[position+1],
                quadColors[position+2],
                quadColors[position+3]
        };
    }


    /**
     * Stores a JSON object holding a "time" string and the key mapped to enabled, under that same
     * key in the "admob_state" preferences wrapped by SecurePreferences.
     */
    public static void saveAdmobState (Context context, String key, boolean enabled) {
        SharedPreferences pref = context.getSharedPreferences("admob_state", Context.MODE_PRIVATE);
        SecurePreferences prefs = new SecurePreferences(pref);

        Date date = Calendar.getInstance(new Locale("en", "US")).getTime();
        JSONObject root = new JSONObject();
        try {
            root.put("time", date.toString());
            root.put(key, enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.putString(key, root.toString());
    }

    /**
     * Builds a default object with the key set to false, so an absent entry gives false. Otherwise
     * it returns the stored boolean, and a stored value that does not parse also gives false; the
     * "time" field is never read.
     */
    public static boolean isDefaultAdmobState (Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("admob_state", Context.MODE_PRIVATE);
        SecurePreferences prefs = new SecurePreferences(pref);

        Date date = Calendar.getInstance(new Locale("en", "US")).getTime();
        JSONObject root = new JSONObject();
        try {
            root.put("time", date.toString());
            root.put(key, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String plist = prefs.getString(key, root.toString());
        try {
            return new JSONObject(plist).optBoolean(key);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On first run the default object has only "iap_free", so every flag read below becomes false.
     * Each call overwrites the in-memory flags with the stored ones.
     */
    public static void loadPurchaseState(Context context) {
        SharedPreferences pref = context.getSharedPreferences("secure_settings", Context.MODE_PRIVATE);
        SecurePreferences prefs = new SecurePreferences(pref);

        Date date = Calendar.getInstance(new Locale("en", "US")).getTime();
        JSONObject root = new JSONObject();
        try {
            root.put("time", date.toString());
            root.put("iap_free", "true");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // "plist" is the same key savePurchaseState writes.
        String plist = prefs.getString("plist", root.toString());

        try {
            root = new JSONObject(plist);
            pinkPurchased = root.optBoolean(buyerKeys[1]);
            bluePurchased = root.optBoolean(buyerKeys[2]);
            greenPurchased = root.optBoolean(buyerKeys[3]);
            premiumPurchased = root.optBoolean(buyerKeys[4]);
            christmasPurchased = root.optBoolean(buyerKeys[5]);
            monthlySubscribed = root.optBoolean(subscriptionKeys[0]);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the whole "plist" object each time, with the current time and the five pack flags
     * plus the monthly flag.
     */
    private static void savePurchaseState(Context context) {
        SharedPreferences pref = context.getSharedPreferences("secure_settings", Context.MODE_PRIVATE);
        SecurePreferences prefs = new SecurePreferences(pref);

        Date date = Calendar.getInstance(new Locale("en", "US")).getTime();
        JSONObject root = new JSONObject();
        try {
            root.put("time", date.toString());

            root.put(buyerKeys[1], pinkPurchased);
            root.put(buyerKeys[2], bluePurchased);
            root.put(buyerKeys[3], greenPurchased);
            root.put(buyerKeys[4], premiumPurchased);
            root.put(buyerKeys[5], christmasPurchased);
            root.put(subscriptionKeys[0], monthlySubscribed);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        prefs.putString("plist", root.toString());
    }


    /**
     * Catalogue entry that keeps only id, raw type and revision; the category and ver constructor
     * arguments are not stored.
     */
    public static class TemplateItem {

        private String id;
        private int type, revision;

        public TemplateItem(String id, int type, TemplateCategory category, int ver, int rev) {
            this.id = id;
            this.revision = rev;
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

        public String getId() { return this.id; }

        public int getRevision() { return this.revision; }

    }


}
