/*
 * Base for serializable units of work. Each has a perform step and may own child requests run
 * inline on the same thread, and children honor the parent's pause and cancel flags through a
 * parent link. Lifecycle events are built by reflection: a subclass replaces a generic event by
 * declaring a nested class named StartedEvent, PerformingEvent, FinishedEvent or ErrorEvent with a
 * matching public constructor. Only persistOnFailure is written out; coordination state is
 * transient and rebuilt in readObject together with injection.
 */
package sk.garrizo.artcodeapps.synclib.service.request.base;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestErrorEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestFinishedEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestPerformingEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestStartedEvent;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public abstract class BaseRequest implements Serializable, Cloneable {

    /**
     * A single-thread executor shared by every request type, so cancellation work queued by
     * subclasses runs in submission order away from the calling thread.
     */
    protected static Executor CANCEL_EXECUTOR = Executors.newSingleThreadExecutor();

    private boolean persistOnFailure = false;

    /**
     * Insertion-ordered, so children run in the order they were added; a request equal to one
     * already present is not added again.
     */
    private transient Set<BaseRequest> innerRequests;
    /**
     * Volatile because setPaused can run on a different thread from the one looping in waitPause
     * or reading isPaused.
     */
    private transient volatile boolean paused;
    private transient Object pauseMonitor;
    private transient AtomicBoolean canceled;
    private transient AtomicReference<BaseRequest> parentRequest;

    public BaseRequest() {
        innerRequests = new LinkedHashSet<>();
        paused = false;
        pauseMonitor = new Object();
        canceled = new AtomicBoolean(false);
        parentRequest = new AtomicReference<>(null);
        // Runs before subclass constructors; injected subclass fields have no initializers, so the
        // values set here remain.
        SynclibInjector.inject(this);
    }

    public boolean isPersistOnFailure() {
        return persistOnFailure;
    }

    public BaseRequest persistOnFailure(boolean persistOnFailure) {
        this.persistOnFailure = persistOnFailure;
        return this;
    }

    public BaseRequest persistOnFailure() {
        return persistOnFailure(true);
    }

    public Object createStartedEvent() {
        return createRequestEvent("StartedEvent", new RequestStartedEvent<>(this));
    }

    public Object createPerformingEvent() {
        return createRequestEvent("PerformingEvent", new RequestPerformingEvent<>(this));
    }

    public Object createFinishedEvent() {
        return createRequestEvent("FinishedEvent", new RequestFinishedEvent<>(this));
    }

    public Object createErrorEvent(RequestException e) {
        Class<?> clazz = findInnerClass("ErrorEvent");
        if (clazz == null) {
            return new RequestErrorEvent<>(this, e);
        } else {
            try {
                // The constructor must take exactly the request's runtime class and a
                // RequestException; a nested ErrorEvent with any other signature makes this throw
                // RuntimeException instead of using the generic event.
                Constructor<?> constructor = clazz.getConstructor(getClass(), RequestException.class);
                return constructor.newInstance(this, e);
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    public abstract void perform(RequestExecutorService executorService) throws RequestException;

    public BaseRequest getParentRequest() {
        return parentRequest.get();
    }

    public void addInnerRequest(BaseRequest request) {
        synchronized (innerRequests) {
            innerRequests.add(request);
            // The parent link lets the child see the parent's pause and cancel state in isPaused,
            // waitPause and checkCancel.
            request.parentRequest.set(this);
        }
    }

    public void removeInnerRequest(BaseRequest request) {
        synchronized (innerRequests) {
            innerRequests.remove(request);
            request.parentRequest.set(null);
        }
    }

    public void clearInnerRequests() {
        synchronized (innerRequests) {
            for (BaseRequest innerRequest : innerRequests) {
                innerRequest.parentRequest.set(null);
            }
            innerRequests.clear();
        }
    }

    public boolean isPaused() {
        BaseRequest parent = parentRequest.get();
        // Walks up the whole chain, e.g. a child whose own flag is false still reports paused when
        // its grandparent is paused.
        return paused || parent != null && parent.isPaused();
    }

    public void setPaused(boolean pause) {
        // Pausing only sets the flag, and a thread blocks when it next reaches waitPause;
        // unpausing takes the monitor and wakes every waiter so each rechecks the flag.
        if (pause) {
            paused = true;
        } else {
            synchronized (pauseMonitor) {
                paused = false;
                pauseMonitor.notifyAll();
            }
        }
    }

    /**
     * Marks this request and, recursively, each current child; a child added later is not marked
     * itself but still sees this flag through checkCancel's parent check.
     */
    public void cancel() {
        canceled.set(true);
        synchronized (innerRequests) {
            for (BaseRequest innerRequest : innerRequests) {
                innerRequest.cancel();
            }
        }
    }

    /**
     * Children run in insertion order on the calling thread; a RequestException from any child
     * stops the loop and propagates before the set is cleared.
     */
    protected void performInnerRequests(RequestExecutorService executorService) throws RequestException {
        for (BaseRequest innerRequest : innerRequests) {
            innerRequest.perform(executorService);
        }

        clearInnerRequests();
    }

    protected void sendEvent(RequestExecutorService executorService, Object event) {
        if (event instanceof AbstractDataEvent) {
            ((AbstractDataEvent) event).setRequest(this);
        }

        executorService.getEventBus().post(event);
    }

    /**
     * Blocks while this request is paused, then waits for each ancestor in turn. An interrupt ends
     * the wait and stays set on the thread.
     */
    protected void waitPause() {
        synchronized (pauseMonitor) {
            while (paused) {
                try {
                    pauseMonitor.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        BaseRequest parent = parentRequest.get();
        if (parent != null) {
            parent.waitPause();
        }

    }

    /**
     * Only this request and its direct parent are checked, not further ancestors.
     */
    protected void checkCancel() throws RequestException {
        BaseRequest parent = parentRequest.get();

        if (canceled.get() || (parent != null && parent.canceled.get())) {
            throw new RequestException(RequestException.Type.Canceled, false);
        }
    }

    private Class<?> findInnerClass(String name) {
        // Only classes declared directly in the runtime class are found; event classes nested in a
        // superclass are ignored.
        for (Class<?> clazz : getClass().getDeclaredClasses()) {
            if (clazz.getSimpleName().equals(name)) {
                return clazz;
            }
        }

        return null;
    }

    /**
     * The nested class needs a public constructor taking exactly the runtime class, e.g. a
     * StartedEvent nested in StartPlayStorePurchaseRequest needs a
     * StartedEvent(StartPlayStorePurchaseRequest) constructor.
     */
    private Object createRequestEvent(String eventName, Object defaultEvent) {
        Class<?> clazz = findInnerClass(eventName);

        if (clazz == null) {
            return defaultEvent;
        } else {

            try {
                Constructor<?> constructor = clazz.getConstructor(getClass());
                return constructor.newInstance(this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * paused is not reassigned because a deserialized transient boolean already reads false, so a
     * restored request starts unpaused.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // transient state is not restored by default deserialization
        innerRequests = new LinkedHashSet<>();
        pauseMonitor = new Object();
        canceled = new AtomicBoolean(false);
        parentRequest = new AtomicReference<>(null);
        SynclibInjector.inject(this);
    }

}
