/*
 * Runs each submitted request on a cached thread pool and reports progress through its own
 * EventBus. execute records the request in submittedRequests, raises the in-flight counter and
 * posts a sticky Loading state. The worker thread then posts Performing, an Error event on
 * failure, and Finished. It merges its outcome into batch-wide error flags. The request whose
 * completion brings the counter to zero posts one sticky Idle variant that sums up the whole
 * batch, then resets the flags. cancel, isPaused and setPaused act on every request still in the
 * set.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.RequestExecutorState;
import sk.garrizo.artcodeapps.synclib.service.event.RequestExecutorStateEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class ThreadedRequestExecutorService implements RequestExecutorService {

	private static final String TAG = "ThreadedRequestExecutor";

	/**
	 * A cached pool creates threads on demand, so requests submitted together run concurrently
	 * instead of waiting in a queue.
	 */
	private final Executor requestsExecutor = Executors.newCachedThreadPool();

	private final EventBus eventBus;

	/**
	 * These two flags carry errors of requests that finished earlier in the current batch. They
	 * are read and written only while holding the submittedRequests lock.
	 */
	private boolean currentLoadingHasError = false;

	private boolean currentLoadingHasFatalError = false;

	/**
	 * Holds requests from submission until their bookkeeping is done. Its monitor also guards the
	 * batch flags and the counter's transitions.
	 */
	private final Set<BaseRequest> submittedRequests = new HashSet<>();

	private final AtomicInteger performingRequestsCount = new AtomicInteger(0);

	public ThreadedRequestExecutorService() {
		// With throwSubscriberException enabled, an exception thrown by a subscriber propagates
		// back to the posting thread instead of only being logged.
		eventBus = EventBus.builder()
			.throwSubscriberException(true)
			.build();
	}

	@Override
	public void execute(final BaseRequest request) {
		synchronized (submittedRequests) {
			// A request already in the set is ignored: it gets no second execution and no events.
			if (!submittedRequests.add(request)) return;

			performingRequestsCount.incrementAndGet();

			// Sticky, so a subscriber that registers later still receives the current state.
			eventBus.postSticky(new RequestExecutorStateEvent(RequestExecutorState.Loading));
		}

		// Posted before the task is handed off, so it reaches subscribers before the worker's
		// Performing or Finished events.
		eventBus.post(request.createStartedEvent());

		requestsExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean errorOccurred = false;
				boolean fatalErrorOccurred = false;
				boolean canceled = false;
				try {
					eventBus.post(request.createPerformingEvent());
					request.perform(ThreadedRequestExecutorService.this);
				} catch (RequestException ex) {
					Log.e(TAG, request.getClass().getSimpleName() + " error: " + ex.getMessage());

					// A cancel counts as neither an error nor a fatal error. Fatal additionally
					// needs the exception to report isFatal.
					canceled = (ex.getType() == RequestException.Type.Canceled);
					errorOccurred = !canceled;
					fatalErrorOccurred = errorOccurred && ex.isFatal();

					eventBus.post(request.createErrorEvent(ex));
				} finally {
					// Because this runs in finally, Finished and the counter bookkeeping also
					// happen when perform throws an unchecked exception.
					eventBus.post(request.createFinishedEvent());

					synchronized (submittedRequests) {
						// Joins the errors that other requests of this batch recorded by now, so
						// neither a later success nor a milder outcome erases them.
						errorOccurred |= currentLoadingHasError;
						fatalErrorOccurred |= currentLoadingHasFatalError;
						// Only the request that finishes last picks the idle state. Later checks
						// override earlier ones, so fatal beats error, error beats cancel, and
						// cancel beats plain Idle. Example: one request failed earlier and the
						// last one was canceled. errorOccurred is true from the merge, so the
						// state is IdleAfterError. canceled reflects only this last request.
						if (performingRequestsCount.decrementAndGet() == 0) {
							RequestExecutorState state = RequestExecutorState.Idle;

							if (canceled) {
								state = RequestExecutorState.IdleAfterCancel;
							}
							if (errorOccurred) {
								state = RequestExecutorState.IdleAfterError;
							}
							if (fatalErrorOccurred) {
								state = RequestExecutorState.IdleAfterFatalError;
							}

							eventBus.postSticky(new RequestExecutorStateEvent(state));

							// Cleared so the next batch starts without the previous batch's
							// errors.
							currentLoadingHasError = false;
							currentLoadingHasFatalError = false;
						} else {
							currentLoadingHasError = errorOccurred;
							currentLoadingHasFatalError = fatalErrorOccurred;
						}

						// Removed under the same lock as the decrement, after which the same
						// request can be submitted again.
						submittedRequests.remove(request);
					}
				}
				return;
			}
		});
	}

	@Override
	public void cancel() {
		synchronized (submittedRequests) {
			for (BaseRequest submittedRequest : submittedRequests) {
				submittedRequest.cancel();
			}
		}

		// While any request is still counted, this posts a sticky Loading state and unpauses every
		// request left in the set.
		setPaused(false);
	}

	@Override
	public EventBus getEventBus() {
		return eventBus;
	}

	@Override
	public boolean isPaused() {
		// Reports paused as soon as one submitted request is paused.
		synchronized (submittedRequests) {
			for (BaseRequest submittedRequest : submittedRequests) {
				if (submittedRequest.isPaused()) return true;
			}
		}
		return false;
	}

	@Override
	public void setPaused(boolean paused) {
		// With nothing in flight, nothing is posted, so a sticky Idle state is not replaced by
		// Paused or Loading.
		if (performingRequestsCount.get() == 0) return;

		eventBus.postSticky(new RequestExecutorStateEvent(paused ? RequestExecutorState.Paused : RequestExecutorState.Loading));
		synchronized (submittedRequests) {
			for (BaseRequest submittedRequest : submittedRequests) {
				submittedRequest.setPaused(paused);
			}
		}
	}
}
