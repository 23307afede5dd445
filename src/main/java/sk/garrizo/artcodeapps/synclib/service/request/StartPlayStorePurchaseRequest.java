/*
 * Asks the billing service for a purchase intent for the locker's store item and reports the
 * outcome through the executor's event bus. A success code posts a DataEvent carrying the
 * PendingIntent, which the receiver must launch. The already-owned code runs a restore request
 * inline instead. Any other code fails as NotSupported, and a RemoteException from the binder call
 * becomes a Network error.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.PurchaseStartedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BasePlayStoreRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class StartPlayStorePurchaseRequest extends BasePlayStoreRequest {

    /**
     * This class is posted directly from perform; the base class looks up nested event classes
     * only under the names StartedEvent, PerformingEvent, FinishedEvent and ErrorEvent.
     */
    public static class DataEvent extends PurchaseStartedEvent {
        public DataEvent(PendingIntent purchaseIntent) {
            super(purchaseIntent);
        }
    }

    private final ContentLocker contentLocker;

    public StartPlayStorePurchaseRequest(ContentLocker contentLocker) {
        this.contentLocker = contentLocker;
    }

    @Override
    public void perform(RequestExecutorService baseRestService) throws RequestException {
        try {
            // The "inapp" type and the version number 3 match those passed to isBillingSupported
            // in getAndCheckBilling.
            Bundle buyIntentBundle = getAndCheckBilling().getBuyIntent(3, context.getPackageName(), contentLocker.getPlayStoreId(), "inapp", "");

            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            if (responseCode == RESULT_OK) {
                PendingIntent purchaseIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                sendEvent(baseRestService, new DataEvent(purchaseIntent));
            } else if (responseCode == RESULT_ITEM_ALREADY_OWNED) {
                // The restore becomes a child of this request, so it sees this request's pause and
                // cancel flags and is cleared once it has run.
                addInnerRequest(new RestorePlayStorePurchasesRequest());
                performInnerRequests(baseRestService);
            } else {
                throw new RequestException("Cannot start purchase: " + responseCode, RequestException.Type.NotSupported);
            }
        } catch (RemoteException e) {
            throw new RequestException(RequestException.Type.Network);
        }
    }

}
