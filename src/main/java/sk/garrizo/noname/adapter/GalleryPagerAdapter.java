/*
 * Shows one zoomable page per image track in a ViewPager and loads each page's "default" image
 * file through download requests. Pages created during an update only queue their request,
 * finishUpdate then executes the queue, and destroyItem cancels the page's request, removes the
 * page and recycles its bitmap. Finished downloads arrive as events on the service's event bus
 * while the adapter is registered between start and stop; they are decoded in the background and
 * set on the page that is mapped to that file at the time.
 */
package sk.garrizo.noname.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import uk.co.senab.photoview.PhotoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.ImageTrack;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.FileDownloadRequest;

public class GalleryPagerAdapter extends PagerAdapter {

    private final RequestExecutorService requestExecutorService;
    private final List<ImageTrack> imageTracks;

    /**
     * Main-thread handler used to apply decoded bitmaps to views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Requests that are created when instantiateItem() is called. They need to be
    // executed in finishUpdate().
    private final List<FileDownloadRequest> requests = new ArrayList<>();

    /**
     * The file-to-view map routes download events to a page; the two view-keyed maps let
     * destroyItem undo that link and cancel the page's request. If two pages share an equal file,
     * only the later view stays in the first map.
     */
    private final Map<BasicFile, ImageView> fileToImageView = new HashMap<>();
    private final Map<ImageView, BasicFile> imageViewToFile = new HashMap<>();
    private final Map<ImageView, FileDownloadRequest> imageViewToRequest = new HashMap<>();

    public GalleryPagerAdapter(RequestExecutorService requestExecutorService, List<ImageTrack> imageTracks) {
        this.requestExecutorService = requestExecutorService;
        this.imageTracks = imageTracks;
    }

    /**
     * Download events reach this adapter only between start and stop.
     */
    public void start() {
        requestExecutorService.getEventBus().register(this);
    }

    public void stop() {
        requestExecutorService.getEventBus().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(final FileDownloadRequest.DataEvent event) {
        // Decode off the main thread, then hand the bitmap to the page's view
        final Bitmap bitmap = BitmapFactory.decodeFile(event.getLocalPath());
        if (bitmap == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The view is looked up when the runnable runs, so a page destroyed after decoding
                // is skipped and gets no bitmap.
                ImageView imageView = fileToImageView.get(event.getBasicFile());
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return imageTracks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page's key object is its own view, as returned by instantiateItem.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        ImageView imageView = new PhotoView(context, null);

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        BasicFile basicFile = imageTracks.get(position).getImage().get("default");
        FileDownloadRequest request = new FileDownloadRequest(basicFile);

        fileToImageView.put(basicFile, imageView);
        imageViewToFile.put(imageView, basicFile);
        imageViewToRequest.put(imageView, request);
        requests.add(request);

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView imageView = (ImageView) object;

        // Removes both file links in one step: removing the view-to-file entry returns the file,
        // which then clears the file-to-view entry.
        fileToImageView.remove(imageViewToFile.remove(imageView));

        // The page's request is cancelled whether or not finishUpdate has already executed it.
        FileDownloadRequest request = imageViewToRequest.remove(imageView);
        if (request != null) {
            request.cancel();
        }

        container.removeView(imageView);

        // Free the bitmap of the removed page
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Resets the queue at the start of each update, so finishUpdate executes only the requests
        // made by this update's instantiateItem calls.
        requests.clear();
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        for (FileDownloadRequest request : requests) {
            requestExecutorService.execute(request);
        }
    }
}
