/*
 * Lists the image tracks of the first media album under the "band" key. onStart requests album
 * stubs from the cache, and also beyond it unless the fragment is shown again from the back stack.
 * Each stub event requests the first stub's album, filtered to image tracks, and the album event
 * fills the adapter and hides the progress. The again button repeats the stub request without
 * cache. Tapping a row toggles whether it is the single opened item.
 */
package sk.garrizo.noname.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.OnItemClick;

import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumRequest;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumStubsRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.BandAdapter;
import sk.garrizo.noname.controller.base.BaseContentFragment;

public class BandFragment extends BaseContentFragment {

    private BandAdapter adapter;

    @Bind(R.id.list)
    ListView list;

    public static BandFragment newInstance() {
        return new BandFragment();
    }

    @Override
    protected int contentLayoutId() {
        return R.layout.fragment_content_list;
    }

    @Override
    protected int titleStringId() {
        return R.string.menu_band;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupActionButton(0, R.drawable.btn_band_pressed);

        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_list, list, false);
        // Added as non-selectable, so the footer cannot be clicked.
        list.addFooterView(footer, null, false);

        adapter = new BandAdapter();
        list.setAdapter(adapter);

        // Stays visible until the album data event, or an empty stub list, arrives.
        setProgressVisible(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is created in onViewCreated, which runs before onStart; its start and stop
        // follow the fragment's start and stop.
        adapter.start();

        requestExecutorService.execute(new MediaAlbumStubsRequest("band").useCache(true).continueAfterCache(!isFromBackStack()));
    }

    @Override
    public void onStop() {
        adapter.stop();
        super.onStop();
    }

    @Override
    protected void onAgainButtonClick() {
        requestExecutorService.execute(new MediaAlbumStubsRequest("band").useCache(false));
    }

    public void onEventMainThread(final MediaAlbumStubsRequest.DataEvent dataEvent) {
        // With an empty stub list no album is requested and the progress is hidden.
        if (dataEvent.getStubsList().size() > 0) {
            MediaAlbumStub stub = dataEvent.getStubsList().get(0);
            // useCache is the inverse of isFresh, so a fresh stub list forces a fresh album load,
            // while a cached stub list allows the cached album.
            requestExecutorService.execute(new MediaAlbumRequest(stub.getId(), MediaAlbumRequest.TrackTypeFilter.Image).useCache(!dataEvent.isFresh()).continueAfterCache(false));
        } else {
            setProgressVisible(false);
        }
    }

    public void onEventMainThread(final MediaAlbumRequest.DataEvent dataEvent) {
        adapter.setModels(dataEvent.getMediaAlbum().getImageTracks());
        setProgressVisible(false);
    }

    @OnItemClick(R.id.list)
    public void onItemClick(final int position) {
        // -1 means no row is open. For example, with row 3 open, tapping 3 closes it, and tapping
        // 5 opens 5 and scrolls to it.
        if (adapter.getOpenedItemIndex() == position) {
            adapter.setOpenedItemIndex(-1);
        } else {
            adapter.setOpenedItemIndex(position);
            list.smoothScrollToPosition(position);
        }
    }

}
