/*
 * Runs BaseRequest objects, can cancel them and pause execution, and exposes a greenrobot
 * EventBus.
 */
package sk.garrizo.artcodeapps.synclib.service;

import de.greenrobot.event.EventBus;

import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;

public interface RequestExecutorService {

    void execute(BaseRequest request);
    void cancel();
    boolean isPaused();
    void setPaused(boolean paused);
    EventBus getEventBus();

}
