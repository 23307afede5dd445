/*
 * Lists one album's karaoke tracks under a buy-all header. newInstance packs the album stub and an
 * animate flag into the arguments read in onCreate; onStart requests the album, and the DataEvent
 * handler stores it, sets up the buy-all button and fills the adapter. A row click opens the
 * options dialog, the player or a download depending on the track's lock and download state, and
 * any purchase event reloads the album.
 */
package sk.garrizo.noname.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbum;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.model.PlayStoreProduct;
import sk.garrizo.artcodeapps.synclib.service.event.PurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumRequest;
import sk.garrizo.artcodeapps.synclib.service.request.StartPlayStorePurchaseRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.KaraokeTracksAdapter;
import sk.garrizo.noname.controller.base.BaseProgressFragment;

public class KaraokeTracksFragment extends BaseProgressFragment {
    private static final String ALBUM_ARG = "sk.garrizo.noname.AlbumArg";
    private static final String ANIMATE_ARG = "sk.garrizo.noname.Animaterg";

    public static KaraokeTracksFragment newInstance(MediaAlbumStub mediaAlbumStub, boolean animate) {
        KaraokeTracksFragment fragment = new KaraokeTracksFragment();
        Bundle args = new Bundle();
        args.putSerializable(ALBUM_ARG, mediaAlbumStub);
        args.putBoolean(ANIMATE_ARG, animate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Filled by the binder; buyAllButton below is not bound by annotation but looked up inside the
     * header view in onViewCreated.
     */
    @Bind(R.id.list)
    ListView list;
    Button buyAllButton;

    private MediaAlbumStub mediaAlbumStub;
    private KaraokeTracksAdapter adapter;
    private MediaAlbum mediaAlbum;
    private boolean animate;

    public KaraokeTracksFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle from newInstance is required here: without arguments getArguments returns
        // null and these reads throw.
        mediaAlbumStub = (MediaAlbumStub) getArguments().getSerializable(ALBUM_ARG);
        animate = getArguments().getBoolean(ANIMATE_ARG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_karaoke_tracks, container, false);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Entering skips the transition when animate was false; exit transitions always use the
        // default.
        return enter && !animate ? null : super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header is inflated with list as parent only for layout params; the button starts
        // hidden until album data decides otherwise.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_player, list, false);
        buyAllButton = ButterKnife.findById(headerView, R.id.btn_buy_all);
        buyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBuyAllClick();
            }
        });
        buyAllButton.setVisibility(View.GONE);
        // Added as non-selectable, the header still takes position 0, which is why row clicks
        // subtract one.
        list.addHeaderView(headerView, null, false);

        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_list, list, false);
        list.addFooterView(footer, null, false);
        // The same bundle that adapter.saveState writes into is handed back here when the fragment
        // is recreated.
        adapter = new KaraokeTracksAdapter(getActivity(), savedInstanceState);
        list.setAdapter(adapter);

        setProgressVisible(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.start();
        // Cached data is allowed; continueAfterCache is false when the fragment comes back from
        // the back stack.
        requestExecutorService.execute(new MediaAlbumRequest(mediaAlbumStub.getId()).useCache(true)
                .continueAfterCache(!isFromBackStack()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        adapter.saveState(outState);
    }

    @Override
    public void onStop() {
        adapter.stop();
        super.onStop();
    }

    @Override
    protected void onAgainButtonClick() {
        requestExecutorService.execute(new MediaAlbumRequest(mediaAlbumStub.getId()));
    }

    public void onEventMainThread(MediaAlbumRequest.DataEvent event) {
        mediaAlbum = event.getMediaAlbum();

        if(buyAllButton != null) {
            boolean allTracksUnlocked = true;
            for(KaraokeTrack item : mediaAlbum.getKaraokeTracks()) {
                if(item.isLocked()) {
                    allTracksUnlocked = false;
                    break;
                }
            }

            // Hidden first so a reload removes a stale button. It shows only for a locked album
            // with at least one locked track and a Play Store product; an empty track list counts
            // as all unlocked, so it stays hidden.
            buyAllButton.setVisibility(View.GONE);
            if(mediaAlbum.isLocked() && !allTracksUnlocked) {
                PlayStoreProduct playStoreProduct = mediaAlbum.getContentLocker().getPlayStoreProduct();
                if(playStoreProduct != null) {
                    buyAllButton.setVisibility(View.VISIBLE);
                    buyAllButton.setText(getString(R.string.btn_buy_all, playStoreProduct.getPrice()));
                }
            }
        }

        adapter.setModels(event.getMediaAlbum().getKaraokeTracks());
        setProgressVisible(false);
    }

    public void onEventMainThread(PurchaseCreatedEvent event) {
        // Any purchase reloads the album with a plain request, without the cache options used in
        // onStart.
        requestExecutorService.execute(new MediaAlbumRequest(mediaAlbumStub.getId()));
    }

    public void onEventMainThread(KaraokeTracksAdapter.ShowKaraokeEvent event) {
        // Opens the player for the track the adapter asked to show, using the album stored by the
        // last DataEvent.
        getMainActivity().pushFragment(KaraokePlayerFragment.newInstance(mediaAlbum, event.getKaraokeTrack()));
    }

    @OnItemClick(R.id.list)
    public void onListItemClick(int position) {
        // Position is shifted by one because of the header view
        KaraokeTrack model = adapter.getItem(position - 1);

        // Example: tapping list position 3 picks adapter item 2; a locked item opens the options
        // dialog, a downloaded one opens the player, any other starts its download.
        if(model.isLocked()) {
            adapter.showOptionsDialog(model);
        } else if(adapter.isItemDownloaded(model)) {
            getMainActivity().pushFragment(KaraokePlayerFragment.newInstance(mediaAlbum, model));
        } else {
            adapter.downloadItem(model);
        }
    }

    public void onBuyAllClick() {
        // mediaAlbum is set before the button can become visible; the purchase starts only while
        // the album is locked.
        if(mediaAlbum.isLocked()) {
            requestExecutorService.execute(new StartPlayStorePurchaseRequest(mediaAlbum.getContentLocker()));
        }
    }
}
