/*
 * Hosts the audio and video album pages in a ViewPager and feeds them. onStart requests album
 * stubs tagged audio or video. The data event splits them into two lists and posts one
 * AlbumsAvailableEvent per type, and a page's RefreshAlbumsEvent is answered from the same lists.
 * Album taps come back as AlbumClickEvent and push the matching player fragment. Action buttons 1
 * and 2 mark audio and video and stay in step with the selected page.
 */
package sk.garrizo.noname.controller;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumStubsRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.PlayerPagerAdapter;
import sk.garrizo.noname.controller.AlbumsContentFragment.AlbumClickEvent;
import sk.garrizo.noname.controller.AlbumsContentFragment.AlbumsAvailableEvent;
import sk.garrizo.noname.controller.AlbumsContentFragment.AlbumsType;
import sk.garrizo.noname.controller.AlbumsContentFragment.RefreshAlbumsEvent;
import sk.garrizo.noname.controller.base.BaseContentFragment;

public class AlbumsFragment extends BaseContentFragment implements
        ViewPager.OnPageChangeListener {
    @Bind(R.id.view_pager)
    ViewPager viewPager;
    private PlayerPagerAdapter adapter;

    /**
     * Kept between data events so pages that start later can still be answered. The same list
     * objects are handed to the pages and are cleared and refilled in place.
     */
    private final List<MediaAlbumStub> audioAlbums = new ArrayList<>();
    private final List<MediaAlbumStub> videoAlbums = new ArrayList<>();

    public static AlbumsFragment newInstance() {
        return new AlbumsFragment();
    }

    @Override
    protected int contentLayoutId() {
        return R.layout.fragment_albums;
    }

    @Override
    protected int titleStringId() {
        return R.string.menu_player;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Button 0 gets the pressed player drawable, and buttons 1 and 2 are the audio and video
        // buttons toggled by setAudioSelected.
        setupActionButton(0, R.drawable.btn_player_pressed);
        setupActionButton(1, R.drawable.btn_audio, true,
                true);
        setupActionButton(2, R.drawable.btn_video, true,
                false);
        viewPager.setAdapter(adapter = new PlayerPagerAdapter(
                getChildFragmentManager()));
        viewPager.addOnPageChangeListener(this);
        // A limit of 2 keeps both pages alive while the other one is shown.
        viewPager.setOffscreenPageLimit(2);
        // The progress indicator stays visible until the first data event hides it.
        setProgressVisible(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // continue with sync automatically only when fragment is not shown from
        // back stack
        requestExecutorService.execute(new MediaAlbumStubsRequest(
                "audio", "video").useCache(true)
                .continueAfterCache(!isFromBackStack()));
    }

    @Override
    protected void onAgainButtonClick() {
        // A retry sends the plain request, without the cache options used in onStart.
        requestExecutorService.execute(new MediaAlbumStubsRequest(
                "audio", "video"));
    }

    public void onEventMainThread(MediaAlbumStubsRequest.DataEvent event) {
        audioAlbums.clear();
        videoAlbums.clear();
        for (MediaAlbumStub mediaAlbumStub : event.getStubsList()) {
            // A stub tagged both audio and video goes only into the audio list, and a stub with
            // neither tag is dropped.
            if (mediaAlbumStub.hasTag("audio")) {
                audioAlbums.add(mediaAlbumStub);
            } else if (mediaAlbumStub.hasTag("video")) {
                videoAlbums.add(mediaAlbumStub);
            }
        }
        EventBus.getDefault()
                .post(new AlbumsAvailableEvent(AlbumsType.Audio, audioAlbums));
        EventBus.getDefault()
                .post(new AlbumsAvailableEvent(AlbumsType.Video, videoAlbums));
        setProgressVisible(false);
    }

    public void onEventMainThread(RefreshAlbumsEvent event) {
        // Only Audio and Video are answered, so a Karaoke page gets no reply. Before the first
        // data event, the lists sent back are empty.
        if (event.getType() == AlbumsType.Audio) {
            EventBus.getDefault().post(
                    new AlbumsAvailableEvent(AlbumsType.Audio, audioAlbums));
        } else if (event.getType() == AlbumsType.Video) {
            EventBus.getDefault().post(
                    new AlbumsAvailableEvent(AlbumsType.Video, videoAlbums));
        }
    }

    public void onEventMainThread(AlbumClickEvent event) {
        // Other types, such as Karaoke, open nothing.
        if (event.getType() == AlbumsType.Audio) {
            getMainActivity().pushFragment(
                    AudioPlayerFragment.newInstance(event.getMediaAlbumStub()));
        } else if (event.getType() == AlbumsType.Video) {
            getMainActivity().pushFragment(
                    VideoPlayerFragment.newInstance(event.getMediaAlbumStub()));
        }
    }

    @OnClick(R.id.btn_action2)
    public void onLeftButtonClick() {
        setAudioSelected(true);
        // Page 0 is audio and page 1 is video; the buttons are set here directly and again by
        // onPageSelected when the page changes.
        viewPager.setCurrentItem(0);
    }

    @OnClick(R.id.btn_action3)
    public void onRightButtonClick() {
        setAudioSelected(false);
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 0 selects audio, and any other position selects video.
        setAudioSelected(position == 0 ? true : false);
    }

    private void setAudioSelected(boolean active) {
        setActionButtonSelected(1, active);
        setActionButtonSelected(2, !active);
    }
}
