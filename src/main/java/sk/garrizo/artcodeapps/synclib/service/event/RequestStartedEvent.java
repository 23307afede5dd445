/*
 * Request event that marks the given request as started; it adds nothing to the base event.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;

public class RequestStartedEvent<TRequest extends BaseRequest> extends AbstractRequestEvent<TRequest> {

    public RequestStartedEvent(TRequest request) {
        super(request);
    }

}
