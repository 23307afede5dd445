/*
 * Immutable event that announces a request executor's state; receivers inspect it through
 * RequestExecutorState's predicates.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

public class RequestExecutorStateEvent {

    private final RequestExecutorState state;

    public RequestExecutorStateEvent(RequestExecutorState state) {
        this.state = state;
    }

    public RequestExecutorState getState() {
        return state;
    }

}
