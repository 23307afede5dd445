/*
 * Request event that reports a failed request, paired with the RequestException that describes the
 * failure; both are set once in the constructor.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class RequestErrorEvent<TRequest extends BaseRequest> extends AbstractRequestEvent<TRequest> {

    private final RequestException exception;

    public RequestErrorEvent(TRequest request, RequestException exception) {
        super(request);
        // Stored as given; getException returns this same instance.
        this.exception = exception;
    }

    public RequestException getException() {
        return exception;
    }

}
