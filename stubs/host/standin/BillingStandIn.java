/*
 * Stand-in for the Play Store's in-app billing service (API version 3), which cannot be had here.
 * It answers unpaid: billing is supported, SKU details come from its own small price list, a buy
 * intent's purchase screen ends with nothing bought, and nothing is owned (a product that
 * getPurchases lists gets "already owned" instead of a buy intent). The host (Host) binds it for
 * the app and answers the purchase screen with purchaseResult.
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** Products that the stand-in store sells, with their prices. */
    private static final Map<String, String> PRICES = new LinkedHashMap<>();

    static {
        PRICES.put("sk.garrizo.noname.karaoke", "€2.99");
        PRICES.put("sku.album.1", "€4.99");
        PRICES.put("sku.audio.102", "€0.99");
        PRICES.put("sku.album.5", "€3.99");
        PRICES.put("sku.karaoke.402", "€1.49");
        PRICES.put("sku.book.502", "€1.99");
        PRICES.put("sku.pexeso.32", "€0.79");
        PRICES.put("sku.quiz.42", "€0.89");
    }

    private final Context context;

    private String pendingSku;

    public BillingStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (PRICES.containsKey(sku)) {
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + PRICES.get(sku) + "\"}");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!PRICES.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        if (getPurchases(apiVersion, packageName, type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return answer;
        }
        pendingSku = sku;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return answer;
    }

    /**
     * The product whose purchase screen is open, taken once; null if none is.
     */
    String takePendingSku() {
        String sku = pendingSku;
        pendingSku = null;
        return sku;
    }

    /** Result code of the purchase screen for sku: unpaid, the user left it. */
    protected int purchaseResultCode(String sku) {
        return Activity.RESULT_CANCELED;
    }

    /** Result data of the purchase screen for sku: unpaid, nothing bought. */
    protected Intent purchaseResult(String sku) {
        return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
    }
}
