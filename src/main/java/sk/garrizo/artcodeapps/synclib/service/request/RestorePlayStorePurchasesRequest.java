/*
 * Reads the purchases that the Play Store billing service reports as owned for this app and turns
 * each data string and its signature into a PlayStorePurchase. It hands the whole list to a
 * CreatePlayStorePurchasesRequest, which it runs at once as an inner request. This request sends
 * no DataEvent of its own.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.PlayStorePurchase;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.base.BasePlayStoreRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class RestorePlayStorePurchasesRequest extends BasePlayStoreRequest {

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        try {
            IInAppBillingService billing = getAndCheckBilling();

            Bundle ownedItems = billing.getPurchases(3, context.getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            // Any non-zero response code is treated as a failure and raised as a Network
            // RequestException.
            if (response != 0) {
                throw new RequestException("Unable to retrieve purchases", RequestException.Type.Network);
            }

            List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            List<PlayStorePurchase> purchases = new ArrayList<>();
            // Data and signatures are paired by index, so the signature list must be at least as
            // long as the data list.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                purchases.add(PlayStorePurchase.fromJson(purchaseDataList.get(i), signatureList.get(i)));
            }
            addInnerRequest(new CreatePlayStorePurchasesRequest(purchases));
            // Because the inner request runs here, its RequestException propagates out of this
            // perform call.
            performInnerRequests(executorService);

        } catch (RemoteException e) {
            throw new RequestException(RequestException.Type.Network);
        }
    }

}
