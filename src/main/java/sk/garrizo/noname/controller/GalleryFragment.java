/*
 * Shows the image tracks of the first media album under the "gallery" key as a grid, and opens a
 * tapped image in a full-screen pager. onStart requests album stubs from the cache, and continues
 * past it unless the fragment comes back from the back stack. A stub event requests the first
 * stub's album filtered to images, and the album event fills the adapter and hides the progress.
 * On KitKat and newer devices without a hardware menu key, the grid gets a bottom margin.
 */
package sk.garrizo.noname.controller;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;

import butterknife.Bind;
import butterknife.OnItemClick;

import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumRequest;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumStubsRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.GalleryImagesAdapter;
import sk.garrizo.noname.controller.base.BaseContentFragment;

public class GalleryFragment extends BaseContentFragment {

    private GalleryImagesAdapter adapter;

    @Bind(R.id.grid)
    GridView grid;

    public static GalleryFragment newInstance() {
        return new GalleryFragment();
    }

    @Override
    protected int contentLayoutId() {
        return R.layout.fragment_gallery;
    }

    @Override
    protected int titleStringId() {
        return R.string.menu_gallery;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupActionButton(0, R.drawable.btn_gallery_pressed);

        // Leave room for on-screen navigation buttons
        if (!ViewConfiguration.get(getActivity()).hasPermanentMenuKey() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) grid.getLayoutParams();
            // The layout params object is changed in place, without calling setLayoutParams again.
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_bottom_buttons);
        }

        adapter = new GalleryImagesAdapter();
        grid.setAdapter(adapter);

        // Stays visible until album data, or an empty stub list, arrives.
        setProgressVisible(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with adapter.stop in onStop. The adapter exists by now because onViewCreated runs
        // before onStart.
        adapter.start();

        requestExecutorService.execute(new MediaAlbumStubsRequest("gallery").useCache(true).continueAfterCache(!isFromBackStack()));
    }

    @Override
    public void onStop() {
        adapter.stop();
        super.onStop();
    }

    @Override
    protected void onAgainButtonClick() {
        // Repeats the stub request with the request's default cache settings.
        requestExecutorService.execute(new MediaAlbumStubsRequest("gallery"));
    }

    public void onEventMainThread(final MediaAlbumStubsRequest.DataEvent dataEvent) {
        if (dataEvent.getStubsList().size() > 0) {
            MediaAlbumStub stub = dataEvent.getStubsList().get(0);
            // useCache(!isFresh) lets cached stubs use a cached album, while fresh stubs force a
            // fresh one.
            requestExecutorService.execute(new MediaAlbumRequest(stub.getId(), MediaAlbumRequest.TrackTypeFilter.Image).useCache(!dataEvent.isFresh()).continueAfterCache(false));
        } else {
            setProgressVisible(false);
        }
    }

    public void onEventMainThread(final MediaAlbumRequest.DataEvent dataEvent) {
        adapter.setModels(dataEvent.getMediaAlbum().getImageTracks());
        setProgressVisible(false);
    }

    @OnItemClick(R.id.grid)
    public void onGridItemClick(int position) {
        // Passes the adapter's whole model list with the tapped index; the new fragment copies the
        // list into its arguments.
        getMainActivity().pushFragment(GalleryImageFragment.newInstance(adapter.getModels(), position));
    }
}
