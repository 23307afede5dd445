package sk.garrizo.noname;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import de.greenrobot.event.EventBus;
import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractRequestEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestErrorEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestFinishedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The library's jobs that the app does not use, reached as a caller would: requests on the app's
 * executor once the app has logged in, logic classes in an activity.
 */
public abstract class LibraryTest extends AppTest {

    /** Every event of a bus (EventBus 2 needs a public class and method). */
    public static class Events {
        public final List<Object> all = new CopyOnWriteArrayList<>();

        public void onEvent(Object event) {
            all.add(event);
        }

        public <T> T last(Class<T> type) {
            return all.stream().filter(type::isInstance).map(type::cast).reduce((first, next) -> next).orElse(null);
        }

        /** Whether a request event of that type came for the request. */
        public boolean of(BaseRequest request, Class<? extends AbstractRequestEvent> type) {
            return all.stream().anyMatch(event -> type.isInstance(event)
                    && ((AbstractRequestEvent<?>) event).getRequest() == request);
        }

        public int count(Class<?> type) {
            return (int) all.stream().filter(type::isInstance).count();
        }
    }

    /** The events on the default bus, where the logic classes post theirs. */
    protected final Events posted = new Events();

    @Before
    public void listen() {
        EventBus.getDefault().register(posted);
    }

    /** Runs the request on the app's executor and returns the events of its bus until it finished. */
    protected Events run(BaseRequest request) {
        RequestExecutorService executor = instance(RequestExecutorService.class);
        Events events = new Events();
        executor.getEventBus().register(events);
        executor.execute(request);
        // The executor drops a request equal to one it still holds, e.g. an equal one that just finished.
        while (!events.of(request, AbstractRequestEvent.class)) {
            host.run(10);
            executor.execute(request);
        }
        assertTrue(host.runUntil(() -> events.of(request, RequestFinishedEvent.class), 20000));
        executor.getEventBus().unregister(events);
        return events;
    }

    /** Runs the request, which must not fail, and returns its event of that type. */
    protected <T> T call(BaseRequest request, Class<T> eventType) {
        Events events = run(request);
        assertNull(events.last(RequestErrorEvent.class));
        return events.last(eventType);
    }

    protected static List<Integer> ids(List<? extends IdentityModel> models) {
        return models.stream().map(IdentityModel::getId).collect(Collectors.toList());
    }

    /** A plain activity on screen, for the logic classes. */
    protected Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The state as a recreated activity gets it back: written to a parcel and read again. */
    protected static Bundle parceled(Bundle state) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle copy = parcel.readBundle(LibraryTest.class.getClassLoader());
        parcel.recycle();
        return copy;
    }
}
