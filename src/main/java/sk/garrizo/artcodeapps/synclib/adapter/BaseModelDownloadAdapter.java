/*
 * Extends the deletable model adapter with per-item downloads run on the injected "bg" executor.
 * Download calls record the request and a zero progress in a serializable State. Events from the
 * default bus and the executor's bus then update or clear those entries, and each change triggers
 * notifyDataSetChanged so rows can redraw progress. Callers must pass the saved bundle to the
 * constructor, call start and stop around the period when events should arrive, and call saveState
 * to keep in-flight downloads across recreation.
 */
package sk.garrizo.artcodeapps.synclib.adapter;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.base.AbstractModel;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.RequestErrorEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestFinishedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.FileDownloadRequest;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;

public abstract class BaseModelDownloadAdapter<TModel extends AbstractModel, TViewHolder extends AdapterViewHolder> extends BaseModelDeleteAdapter<TModel, TViewHolder> {

    private static final String STATE_KEY = "sk.garrizo.artcodeapps.synclib.BaseModelDownloadAdapter.StateKey";

    @Inject
    @Named("bg")
    protected RequestExecutorService bgRequestExecutorService;

    @SuppressWarnings("unchecked")
    protected final State<TModel> state;

    /**
     * Restores the maps written by saveState, or starts with empty tracking when there is no
     * bundle or key. Lookups on restored entries depend on the models' and requests' equals and
     * hashCode, because deserialization produces new objects.
     */
    public BaseModelDownloadAdapter(final Bundle savedInstanceState) {
        SynclibInjector.inject(this);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY)) {
            state = (State<TModel>) savedInstanceState.getSerializable(STATE_KEY);
        } else {
            state = new State<TModel>();
        }
    }

    public void start() {
        EventBus.getDefault().register(this);
        bgRequestExecutorService.getEventBus().register(this);
    }

    /**
     * Writing the State serializes every tracked model and request, so it succeeds only if all of
     * them are serializable.
     */
    public void saveState(Bundle outState) {
        outState.putSerializable(STATE_KEY, state);
    }

    public void stop() {
        bgRequestExecutorService.getEventBus().unregister(this);
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(final RequestErrorEvent event) {
        TModel model = state.requestToModelMap.get(event.getRequest());
        if (model != null) {
            handleDownloadError(models.indexOf(model), model);
            notifyDataSetChanged();
        }
    }

    public void onEventMainThread(final RequestFinishedEvent event) {
        // A download-all request belongs to each of its models, so every one of them is finished.
        boolean finished = false;
        // Iterates over a copy of the keys because finishDownload removes entries from
        // modelToRequestMap, which would break iteration over the live key set.
        for (TModel model : new ArrayList<>(state.modelToRequestMap.keySet())) {
            if (event.getRequest().equals(state.modelToRequestMap.get(model))) {
                finishDownload(model);
                finished = true;
            }
        }
        if (finished) {
            notifyDataSetChanged();
        }
    }

    public void onEventMainThread(final FileDownloadRequest.ProgressEvent event) {
        TModel item = getBasicFileItem(event.getBasicFile());
        if (item != null) {
            // Gives a fraction from 0 to 1; for example, 512 done of 2048 gives 0.25. A total of
            // zero gives NaN or infinity rather than an exception.
            state.modelToProgressMap.put(item, ((float) event.getDone()) / event.getTotal());
            notifyDataSetChanged();
        }
    }

    public void downloadAllItems() {
        BaseRequest downloadAllRequest = createDownloadAllRequest();
        for (TModel model : models) {
            if (canDownloadItem(model)) {
                // The same request becomes the value for every chosen model, but as a key in
                // requestToModelMap it keeps only the last model put.
                state.requestToModelMap.put(downloadAllRequest, model);
                state.modelToRequestMap.put(model, downloadAllRequest);
                state.modelToProgressMap.put(model, 0f);
            }
        }
        bgRequestExecutorService.execute(downloadAllRequest);
        notifyDataSetChanged();
    }

    public void downloadItem(int position) {
        downloadItem(getItem(position));
    }

    public void downloadItem(TModel model) {
        // Skips a model that already has a request, so repeated clicks do not queue duplicate
        // downloads.
        if (isDownloadingItem(model)) {
            return;
        }
        BaseRequest downloadRequest = createDownloadRequest(model);
        state.modelToRequestMap.put(model, downloadRequest);
        state.requestToModelMap.put(downloadRequest, model);
        state.modelToProgressMap.put(model, 0f);
        bgRequestExecutorService.execute(downloadRequest);
        notifyDataSetChanged();
    }

    public boolean canDownloadItem(final int position) {
        return canDownloadItem(getItem(position));
    }

    public abstract boolean canDownloadItem(TModel model);

    public boolean isDownloadingItem(int position) {
        return isDownloadingItem(getItem(position));
    }

    public boolean isDownloadingItem(TModel model) {
        return state.modelToRequestMap.containsKey(model);
    }

    /**
     * Items never started or already finished have no entry and read as 0.
     */
    public float getItemDownloadProgress(TModel model){
        Float result = state.modelToProgressMap.get(model);
        return result == null ? 0f : result;
    }

    public float getItemDownloadProgress(int position){
        return getItemDownloadProgress(getItem(position));
    }

    public boolean isItemDownloaded(int position) {
        return isItemDownloaded(getItem(position));
    }

    public abstract boolean isItemDownloaded(TModel model);

    protected abstract BaseRequest createDownloadRequest(TModel model);

    protected abstract BaseRequest createDownloadAllRequest();

    protected abstract TModel getBasicFileItem(BasicFile basicFile);

    protected abstract void handleDownloadError(int index, TModel model);

    /**
     * Clears all three entries for the model, after which isDownloadingItem returns false for it.
     */
    protected void finishDownload(TModel model){
        state.modelToProgressMap.remove(model);
        BaseRequest request = state.modelToRequestMap.remove(model);
        state.requestToModelMap.remove(request);
    }

    /**
     * Kept as one serializable object so that saveState can store all download tracking under a
     * single key.
     */
    protected static class State<TModel> implements Serializable {

        private final Map<TModel, BaseRequest> modelToRequestMap = new HashMap<TModel, BaseRequest>();

        private final Map<BaseRequest, TModel> requestToModelMap = new HashMap<BaseRequest, TModel>();

        private final Map<TModel, Float> modelToProgressMap = new HashMap<TModel, Float>();
    }
}
