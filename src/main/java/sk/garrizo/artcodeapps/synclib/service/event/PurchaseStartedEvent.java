/*
 * Immutable holder for the PendingIntent of a purchase that has begun, exposed only through a
 * getter.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

import android.app.PendingIntent;

public class PurchaseStartedEvent {

    private final PendingIntent pendingIntent;

    public PurchaseStartedEvent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

}
