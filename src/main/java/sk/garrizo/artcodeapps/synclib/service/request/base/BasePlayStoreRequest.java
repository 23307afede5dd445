/*
 * Shared base for store requests. It resolves the in-app billing service from the service store
 * under a fixed key and confirms that in-app billing is supported for this package before
 * returning it to subclasses. A missing service and a non-OK support code both fail as
 * NotSupported, while a RemoteException becomes a Network error.
 */
package sk.garrizo.artcodeapps.synclib.service.request.base;

import android.content.Context;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.service.ServiceStoreService;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public abstract class BasePlayStoreRequest extends BaseRequest {

    protected static final int RESULT_OK = 0;
    protected static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Injected fields are transient and have no initializers, so they are filled by
     * SynclibInjector in the BaseRequest constructor and again after deserialization.
     */
    @Inject
    protected transient ServiceStoreService serviceStoreService;
    @Inject
    protected transient Context context;

    protected IInAppBillingService getAndCheckBilling() throws RequestException {
        try {
            IInAppBillingService billingService = serviceStoreService.getService("sk.garrizo.artcodeapps.synclib.play.PlayStoreServiceKey", IInAppBillingService.class);
            if (billingService == null) {
                throw new RequestException("Store service is not setup", RequestException.Type.NotSupported);
            }

            int supportedResponseCode = billingService.isBillingSupported(3, context.getPackageName(), "inapp");
            if (supportedResponseCode != RESULT_OK) {
                throw new RequestException("Billing is not supported", RequestException.Type.NotSupported);
            }

            return billingService;
        } catch (RemoteException e) {
            throw new RequestException(RequestException.Type.Network);
        }
    }
}
