/*
 * Hosts the karaoke section as a switch between two child fragments in one content container: a
 * list of albums and the tracks of a chosen album. currentMediaAlbumStub records which child is
 * shown, with null meaning albums. It survives recreation through the saved state, so
 * onViewCreated restores the same screen. Album stubs fetched in onStart arrive as a DataEvent,
 * are kept in karaokeAlbums and are posted on to the albums child, which reports album clicks that
 * switch to tracks. The back key, the back button and the first action button all return from
 * tracks to albums.
 */
package sk.garrizo.noname.controller;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import butterknife.OnClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumStubsRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseContentFragment;

import static sk.garrizo.noname.controller.AlbumsContentFragment.AlbumsType.Karaoke;

public class KaraokeFragment extends BaseContentFragment implements View.OnKeyListener {

    private static final String ALBUM_KEY = "sk.garrizo.noname.AlbumKey";

    private MediaAlbumStub currentMediaAlbumStub;

    /**
     * Last album stubs received, kept so that a RefreshAlbumsEvent can be answered without a new
     * request.
     */
    private final List<MediaAlbumStub> karaokeAlbums = new ArrayList<>();

    @Override
    protected int contentLayoutId() {
        return R.layout.fragment_karaoke;
    }

    @Override
    protected int titleStringId() {
        return R.string.menu_karaoke;
    }

    public static KaraokeFragment newInstance() {
        return new KaraokeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start has no saved album, so the albums list is shown first.
        if (savedInstanceState != null)
            currentMediaAlbumStub = (MediaAlbumStub) savedInstanceState.getSerializable(ALBUM_KEY);
        else
            currentMediaAlbumStub = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view must be focusable and hold focus for onKey to receive the back key.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(this);
        view.requestFocus();

        setupActionButton(0, R.drawable.btn_karaoke);
        setupActionButton(1, R.drawable.btn_audio);

        // No animation here because the screen is being restored, not navigated to. The progress
        // indicator stays on until album data arrives.
        if (currentMediaAlbumStub == null) {
            showAlbums(false);
            setProgressVisible(true);
        } else {
            showTracks(currentMediaAlbumStub, false);
            setProgressVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cached stubs are used at once; a fresh fetch follows only when the fragment is not
        // coming back from the back stack.
        requestExecutorService.execute(new MediaAlbumStubsRequest("karaoke")
                .useCache(true)
                .continueAfterCache(!isFromBackStack()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ALBUM_KEY, currentMediaAlbumStub);
    }

    @Override
    protected void onAgainButtonClick() {
        // Retry request, sent without the cache options.
        requestExecutorService.execute(new MediaAlbumStubsRequest("karaoke"));
    }

    public void onEventMainThread(MediaAlbumStubsRequest.DataEvent event) {
        // Replaces rather than appends, so repeated fetches never duplicate albums.
        karaokeAlbums.clear();
        karaokeAlbums.addAll(event.getStubsList());
        EventBus.getDefault().post(new AlbumsContentFragment.AlbumsAvailableEvent(Karaoke, karaokeAlbums));
        setProgressVisible(false);
    }

    @Override
    public boolean onKey(final View view, int keyCode, KeyEvent event) {
        // Back is consumed only while tracks are shown; returning false otherwise lets the key
        // pass on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_content_place);
            if (fragment instanceof KaraokeTracksFragment) {
                showAlbums(true);
                return true;
            }
        }
        return false;
    }

    @OnClick(R.id.btn_action1)
    public void onKaraokeButton() {
        showAlbums(true);
    }

    @Override
    public void onBackButton() {
        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_content_place);
        if (fragment instanceof KaraokeTracksFragment) {
            showAlbums(true);
        } else {
            super.onBackButton();
        }
    }

    public void onEventMainThread(AlbumsContentFragment.RefreshAlbumsEvent event) {
        if (event.getType() == Karaoke)
            EventBus.getDefault().post(new AlbumsContentFragment.AlbumsAvailableEvent(Karaoke, karaokeAlbums));
    }

    public void onEventMainThread(AlbumsContentFragment.AlbumClickEvent event) {
        if (event.getType() == Karaoke)
            showTracks(event.getMediaAlbumStub(), true);
    }

    /**
     * Action button 0 is disabled while albums are shown because it only leads to them. Button 1
     * is marked selected only in showTracks.
     */
    private void showAlbums(boolean animate) {
        currentMediaAlbumStub = null;
        setActionButtonEnabled(0, false);
        setActionButtonSelected(0, true);
        setActionButtonSelected(1, false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.layout_content_place, AlbumsContentFragment.newInstance(Karaoke, animate))
                .commit();
    }

    private void showTracks(MediaAlbumStub mediaAlbumStub, boolean animate) {
        currentMediaAlbumStub = mediaAlbumStub;
        setActionButtonEnabled(0, true);
        setActionButtonSelected(0, false);
        setActionButtonSelected(1, true);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.layout_content_place,
                        KaraokeTracksFragment.newInstance(mediaAlbumStub, animate)).commit();
    }

}
