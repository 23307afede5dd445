package sk.garrizo.noname.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder;
import sk.garrizo.artcodeapps.synclib.adapter.BaseModelAdapter;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.ImageTrack;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.FileDownloadRequest;
import sk.garrizo.noname.NoNameApplication;

/**
 * Each bound holder waits for at most one thumbnail; the file map keeps that pairing, so a
 * finished download reaches only the holders still showing that file.
 */
public abstract class BaseImageTrackAdapter<TViewHolder extends AdapterViewHolder> extends BaseModelAdapter<ImageTrack, TViewHolder> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<TViewHolder, BasicFile> viewHolderToFile = new HashMap<>();
    private final Map<TViewHolder, FileDownloadRequest> viewHolderToRequest = new HashMap<>();

    @Inject
    @Named("bg")
    protected RequestExecutorService bgRequestExecutorService;

    public BaseImageTrackAdapter() {
        SynclibInjector.inject(this);
    }

    /**
     * Downloads report back only between start and stop, so the owner must call these in pairs.
     */
    public void start() {
        bgRequestExecutorService.getEventBus().register(this);
    }

    public void stop() {
        bgRequestExecutorService.getEventBus().unregister(this);
    }

    /**
     * Decoding runs on a background thread; a file that fails to decode leaves the holder blank.
     * The cache and the maps are touched only on the main thread, through the handler.
     */
    public void onEventBackgroundThread(final FileDownloadRequest.DataEvent event) {
        final Bitmap bitmap = BitmapFactory.decodeFile(event.getLocalPath());
        if (bitmap == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                NoNameApplication.IMAGES_CACHE.put(event.getBasicFile(), bitmap);
                // Every holder bound to that file gets it (a grid also binds a cell that it only
                // measures); a holder rebound to another file by now does not.
                for (Map.Entry<TViewHolder, BasicFile> entry : viewHolderToFile.entrySet()) {
                    if (entry.getValue().equals(event.getBasicFile())) {
                        setHolderBitmap(entry.getKey(), bitmap);
                    }
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(final TViewHolder holder, int position) {
        final ImageTrack item = getItem(position);

        // Cleared first so a recycled holder does not show the previous row's image while the new
        // one loads.
        setHolderBitmap(holder, null);
        viewHolderToFile.remove(holder);

        // Only the "thumbnail" variant of the image is loaded.
        BasicFile file = item.getImage().get("thumbnail");
        FileDownloadRequest existingRequest = viewHolderToRequest.get(holder);
        // A holder bound again to the same file keeps waiting for its download: the executor drops
        // a new, equal request while that one runs.
        if (existingRequest != null && !file.equals(existingRequest.getBasicFile())) {
            existingRequest.cancel();
        }
        Bitmap bitmap = NoNameApplication.IMAGES_CACHE.get(file);

        if (bitmap == null) {
            final FileDownloadRequest downloadRequest = new FileDownloadRequest(file);
            viewHolderToFile.put(holder, file);
            viewHolderToRequest.put(holder, downloadRequest);

            bgRequestExecutorService.execute(downloadRequest);
        } else {
            setHolderBitmap(holder, bitmap);
        }
    }

    public abstract void setHolderBitmap(TViewHolder holder, Bitmap bitmap);
}
