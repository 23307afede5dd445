/*
 * Starts Play Store and coupon purchases from an Activity and routes their results. initService
 * binds to the Play Store billing service; serviceConnection then publishes the binder as an
 * IInAppBillingService in ServiceStoreService under a fixed key and removes it on disconnect. The
 * startPurchase overloads launch each purchase's pending intent with its own request code.
 * processPurchase must then receive the activity's result so it can either submit the Play Store
 * purchase or post a coupon event. initService has to run before either startPurchase, or
 * checkActivity throws.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.Arrays;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.PlayStorePurchase;
import sk.garrizo.artcodeapps.synclib.service.PurchasesService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.ServiceStoreService;
import sk.garrizo.artcodeapps.synclib.service.event.CouponPurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.CreatePlayStorePurchasesRequest;
import sk.garrizo.artcodeapps.synclib.service.request.StartCouponPurchaseRequest;
import sk.garrizo.artcodeapps.synclib.service.request.StartPlayStorePurchaseRequest;

public class PurchasesServiceImpl implements PurchasesService {

    /**
     * These codes are what processPurchase uses to tell which flow produced an activity result.
     */
    private static final int GPLAY_PURCHASE_REQUEST_CODE = 13652;
    private static final int COUPON_PURCHASE_REQUEST_CODE = 13653;

    private final ServiceStoreService serviceStoreService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceStoreService.removeService("sk.garrizo.artcodeapps.synclib.play.PlayStoreServiceKey");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceStoreService.putService("sk.garrizo.artcodeapps.synclib.play.PlayStoreServiceKey",
                    IInAppBillingService.Stub.asInterface(service));
        }
    };
    private Activity activity;

    @Inject
    public PurchasesServiceImpl(ServiceStoreService serviceStoreService) {
        this.serviceStoreService = serviceStoreService;
    }

    @Override
    public void initService(Activity activity) {
        // Unbinding first lets initService be called again with a new activity without leaving the
        // old binding open.
        deinitService();
        this.activity = activity;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void deinitService() {
        // The activity field doubles as the bound flag, so a second call, or a call before
        // initService, does nothing.
        if (activity != null) {
            activity.unbindService(serviceConnection);
            activity = null;
        }
    }

    @Override
    public void processPurchase(RequestExecutorService requestExecutorService, int requestCode, int resultCode, Intent data) {
        if (requestCode == GPLAY_PURCHASE_REQUEST_CODE) {
            // A result without the RESPONSE_CODE extra reads as 0, so the activity result alone
            // then decides.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (resultCode == Activity.RESULT_OK && responseCode == 0) {
                String playJson = data.getStringExtra("INAPP_PURCHASE_DATA");
                String playSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                PlayStorePurchase purchase = PlayStorePurchase.fromJson(playJson, playSignature);

                // The single purchase is wrapped in a one-element list for the request, which runs
                // through the executor passed in by the caller.
                requestExecutorService.execute(new CreatePlayStorePurchasesRequest(Arrays.asList(purchase)));
            }
        } else if (requestCode == COUPON_PURCHASE_REQUEST_CODE) {
            // Only a result code of 10 posts the event. RESULT_OK and every other code are ignored
            // for coupons.
            if (resultCode == 10) {
                requestExecutorService.getEventBus().post(new CouponPurchaseCreatedEvent());
            }
        }
    }

    @Override
    public void startPurchase(StartPlayStorePurchaseRequest.DataEvent event) {
        try {
            // checkActivity throws an unchecked exception that the catch below does not handle, so
            // a missing initService reaches the caller.
            checkActivity();

            activity.startIntentSenderForResult(
                    event.getPendingIntent().getIntentSender(),
                    GPLAY_PURCHASE_REQUEST_CODE,
                    new Intent(),
                    0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startPurchase(StartCouponPurchaseRequest.DataEvent event) {
        try {
            checkActivity();

            activity.startIntentSenderForResult(
                    event.getPendingIntent().getIntentSender(),
                    COUPON_PURCHASE_REQUEST_CODE,
                    new Intent(),
                    0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards both startPurchase methods, which need the activity bound by initService.
     */
    private void checkActivity() {
        if (activity == null) {
            throw new RuntimeException("Activity not assigned to play store service. Probably missing PlayStoreService.initService call");
        }
    }

}
