/*
 * Looks up Play Store prices for the products behind a set of content lockers, writes each result
 * back into the matching lockers and publishes all results in one DataEvent. perform collects the
 * non-null Play Store ids and queries the billing service in batches of up to 20. It parses each
 * JSON detail into a PlayStoreProduct and sends the event only after the last batch. A billing
 * RemoteException becomes a Network RequestException, and malformed JSON becomes a Parsing one.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.model.PlayStoreProduct;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BasePlayStoreRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class PlayStoreProductsRequest extends BasePlayStoreRequest {

    private final List<ContentLocker> contentLockers;

    /**
     * The varargs array is copied into a new list, while the List constructor below keeps the
     * caller's own list, so changes the caller makes to it before perform are still seen.
     */
    public PlayStoreProductsRequest(ContentLocker... contentLockers) {
        this.contentLockers = new ArrayList<>(Arrays.asList(contentLockers));
    }

    public PlayStoreProductsRequest(List<ContentLocker> contentLockers) {
        this.contentLockers = contentLockers;
    }

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        try {
            // Null or empty input returns before the billing service is fetched, so no DataEvent
            // is sent in that case.
            if (contentLockers == null || contentLockers.isEmpty()) return;
            IInAppBillingService billing = getAndCheckBilling();

            List<String> productIds = new ArrayList<>();
            for (ContentLocker contentLocker : contentLockers) {
                // Lockers without a Play Store id are skipped. If none has one, the batch loop
                // does nothing and an event with an empty product list is still sent.
                if (contentLocker != null && contentLocker.getPlayStoreId() != null) {
                    productIds.add(contentLocker.getPlayStoreId());
                }
            }

            List<PlayStoreProduct> products = new ArrayList<>();
            // query product details in batches of at most 20 ids
            while (!productIds.isEmpty()) {

                // The batch is copied out of the subList view before removeAll changes the backing
                // list. With 45 ids the batches hold 20, 20 and 5.
                List<String> productIds20 = new ArrayList<>(productIds.subList(0, Math.min(20, productIds.size())));
                // removeAll also drops later duplicates of a batched id, so each distinct id is
                // queried in exactly one batch and the list shrinks on every pass.
                productIds.removeAll(productIds20);

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>) productIds20);
                Bundle skuDetails = billing.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);

                int responseCode = skuDetails.getInt("RESPONSE_CODE");
                // A non-OK code in any batch aborts the whole request: products from earlier
                // batches are not published, although their lockers have already received
                // setPlayStoreProduct.
                if (responseCode != RESULT_OK) {
                    throw new RequestException("Unable to retrieve products details: " + responseCode, RequestException.Type.Network, false);
                }

                List<String> skuDetailsJsonList = skuDetails.getStringArrayList("DETAILS_LIST");
                // A missing DETAILS_LIST counts as no details for that batch, not as an error.
                if (skuDetailsJsonList != null) {
                    for (String skuDetailsJson : skuDetailsJsonList) {
                        JSONObject skuDetailsObject = new JSONObject(skuDetailsJson);
                        String productId = skuDetailsObject.getString("productId");
                        String price = skuDetailsObject.getString("price");

                        PlayStoreProduct playStoreProduct = new PlayStoreProduct(price, productId);
                        products.add(playStoreProduct);
                        // Every locker sharing the product id gets the same PlayStoreProduct
                        // instance; null lockers are skipped.
                        for (ContentLocker contentLocker : contentLockers) {
                            if (contentLocker != null && productId.equals(contentLocker.getPlayStoreId())) {
                                contentLocker.setPlayStoreProduct(playStoreProduct);
                            }
                        }
                    }
                }

            }

            sendEvent(executorService, new DataEvent(products));
        } catch (RemoteException e) {
            throw new RequestException(RequestException.Type.Network);
        } catch (JSONException e) {
            throw new RequestException(RequestException.Type.Parsing);
        }
    }

    public static class DataEvent extends AbstractDataEvent {

        private final List<PlayStoreProduct> products;

        public DataEvent(List<PlayStoreProduct> products) {
            // Always marked fresh, because perform builds the products straight from the billing
            // service's reply.
            super(true);
            this.products = products;
        }

        public List<PlayStoreProduct> getProducts() {
            return products;
        }
    }

}
