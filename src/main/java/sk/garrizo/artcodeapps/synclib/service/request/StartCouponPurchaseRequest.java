/*
 * Starts the coupon purchase flow by wrapping an intent for CouponPurchaseActivity in a
 * PendingIntent and publishing it in a PurchaseStartedEvent subtype. It sends the intent in an
 * event and does not start the activity itself.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.activity.CouponPurchaseActivity;
import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.PurchaseStartedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class StartCouponPurchaseRequest extends BaseRequest {

    private final ContentLocker contentLocker;

    @Inject
    private Context context;

    public StartCouponPurchaseRequest(ContentLocker contentLocker) {
        this.contentLocker = contentLocker;
    }

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        Intent intent = new Intent(context, CouponPurchaseActivity.class);
        // With request code 0 and no flags, a repeated call for an equal intent gets back the
        // existing PendingIntent rather than a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        sendEvent(executorService, new DataEvent(pendingIntent));
    }

    public static class DataEvent extends PurchaseStartedEvent {

        public DataEvent(PendingIntent intent) {
            super(intent);
        }
    }

}
