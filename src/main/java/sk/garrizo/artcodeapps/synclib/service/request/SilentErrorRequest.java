/*
 * Runs a list of requests one after another as its own inner requests and swallows any
 * RequestException they throw, logging the message. A failing request therefore neither stops the
 * rest nor fails the caller. The game and stub requests wrap their Play Store product lookups in
 * it.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class SilentErrorRequest extends BaseRequest {

    private static final String TAG = "SilentErrorRequest";

    private final List<BaseRequest> requests;

    /**
     * Both constructors copy the given requests into a new list, so later changes to the caller's
     * list or array do not change what runs.
     */
    public SilentErrorRequest(List<BaseRequest> requests) {
        this.requests = new ArrayList<>();
        this.requests.addAll(requests);
    }

    public SilentErrorRequest(BaseRequest... requests) {
        this.requests = new ArrayList<>();
        this.requests.addAll(Arrays.asList(requests));
    }

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        for (BaseRequest r : requests) {
            try {
                addInnerRequest(r);
                // Each request is added and run on its own, so a failure is caught for that
                // request alone. Exceptions other than RequestException are not caught and end the
                // loop.
                performInnerRequests(executorService);
            } catch (RequestException e) {
                Log.d(TAG, "Silenting request error: " + e.getMessage());
                // The failed request is left in the inner set, so it is removed before the next one.
                clearInnerRequests();
            }
        }
    }
}
