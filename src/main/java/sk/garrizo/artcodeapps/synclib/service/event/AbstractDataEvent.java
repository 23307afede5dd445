/*
 * Base for data events: a freshness flag fixed at construction, plus a request reference that can
 * be attached or replaced later through the setter.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;

public abstract class AbstractDataEvent {

    private final boolean fresh;

    private BaseRequest request;

    public AbstractDataEvent() {
        // With no argument the event counts as fresh, so subclasses calling super() get fresh
        // events.
        this(true);
    }

    public AbstractDataEvent(boolean fresh) {
        this.fresh = fresh;
    }

    public boolean isFresh() {
        return fresh;
    }

    public BaseRequest getRequest() {
        return request;
    }

    public void setRequest(BaseRequest request) {
        this.request = request;
    }

}
