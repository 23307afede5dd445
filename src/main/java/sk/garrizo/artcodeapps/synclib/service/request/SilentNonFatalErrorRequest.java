/*
 * Runs requests one after another as inner requests and tolerates only non-fatal failures. A
 * RequestException that is fatal or canceled is rethrown and ends the run. Any other is logged,
 * and the next request starts.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class SilentNonFatalErrorRequest extends BaseRequest {

    private static final String TAG = "SilentNFErrorRequest";

    private final List<BaseRequest> requests;

    /**
     * Both constructors copy the requests into a new list, so the caller's list or array can
     * change afterwards without effect.
     */
    public SilentNonFatalErrorRequest(List<BaseRequest> requests) {
        this.requests = new ArrayList<>();
        this.requests.addAll(requests);
    }

    public SilentNonFatalErrorRequest(BaseRequest... requests) {
        this.requests = new ArrayList<>();
        this.requests.addAll(Arrays.asList(requests));
    }

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        for (BaseRequest r : requests) {
            try {
                addInnerRequest(r);
                performInnerRequests(executorService);
            } catch (RequestException e) {
                // With three requests, a fatal or canceled error in the second one means the third
                // never runs.
                if (e.isFatal() || e.isCanceled()) throw e;
                // The failed request is left in the inner set, so it is removed before the next one.
                clearInnerRequests();
                Log.d(TAG, "Silenting non fatal request error: " + e.getMessage());
            }
        }
    }

}
