/*
 * Concrete data event with no payload, fresh unless told otherwise.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

public class EmptyDataEvent extends AbstractDataEvent {

    public EmptyDataEvent() {
        super();
    }

    public EmptyDataEvent(boolean fresh) {
        super(fresh);
    }

}
