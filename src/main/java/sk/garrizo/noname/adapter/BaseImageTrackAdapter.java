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
 * Each bound holder waits for at most one thumbnail; the two file maps keep that pairing both
 * ways, so a finished download reaches only the holder still showing that file.
 */
public abstract class BaseImageTrackAdapter<TViewHolder extends AdapterViewHolder> extends BaseModelAdapter<ImageTrack, TViewHolder> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BasicFile, TViewHolder> fileToViewHolder = new HashMap<>();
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
                // The holder may have been rebound to another file by now; the lookup then misses
                // and the bitmap only goes to the cache.
                TViewHolder viewHolder = fileToViewHolder.get(event.getBasicFile());
                if (viewHolder != null) {
                    setHolderBitmap(viewHolder, bitmap);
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
        // Removing the holder's entry returns its old file, or null, which then drops the reverse
        // entry.
        fileToViewHolder.remove(viewHolderToFile.remove(holder));
        FileDownloadRequest existingRequest = viewHolderToRequest.get(holder);
        if (existingRequest != null) {
            existingRequest.cancel();
        }

        // Only the "thumbnail" variant of the image is loaded.
        BasicFile file = item.getImage().get("thumbnail");
        Bitmap bitmap = NoNameApplication.IMAGES_CACHE.get(file);

        if (bitmap == null) {
            final FileDownloadRequest downloadRequest = new FileDownloadRequest(file);
            // When two holders wait on the same file, the later one owns this entry.
            fileToViewHolder.put(file, holder);
            viewHolderToFile.put(holder, file);
            viewHolderToRequest.put(holder, downloadRequest);

            bgRequestExecutorService.execute(downloadRequest);
        } else {
            setHolderBitmap(holder, bitmap);
        }
    }

    public abstract void setHolderBitmap(TViewHolder holder, Bitmap bitmap);
}
