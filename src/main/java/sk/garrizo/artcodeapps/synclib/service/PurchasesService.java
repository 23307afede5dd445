/*
 * Contract for purchases tied to an Activity: initService and deinitService bracket its use. A
 * coupon or Play Store purchase starts from a request event, and activity results go to
 * processPurchase together with a request executor.
 */
package sk.garrizo.artcodeapps.synclib.service;

import android.app.Activity;
import android.content.Intent;

import sk.garrizo.artcodeapps.synclib.service.request.StartCouponPurchaseRequest;
import sk.garrizo.artcodeapps.synclib.service.request.StartPlayStorePurchaseRequest;

public interface PurchasesService {

    String PLAY_STORE_SERVICE_KEY = "sk.garrizo.artcodeapps.synclib.play.PlayStoreServiceKey";


    void initService(Activity activity);
    void deinitService();
    void processPurchase(RequestExecutorService requestExecutorService, int requestCode, int resultCode, Intent data);
    void startPurchase(StartCouponPurchaseRequest.DataEvent event);
    void startPurchase(StartPlayStorePurchaseRequest.DataEvent event);

}
