/*
 * Plays an album's video tracks on top of the shared player base class. It keeps the screen on for
 * the fragment's life, points mediaPlayerService at its TextureView while the view exists, and
 * builds the playlist from downloaded tracks only. Player state events for other media are
 * ignored, album data fills the adapter with video tracks, and the subtitle follows the playing
 * track's localized title.
 */
package sk.garrizo.noname.controller;

import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import butterknife.Bind;

import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.MediaAlbum;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.model.VideoTrack;
import sk.garrizo.artcodeapps.synclib.service.MediaPlayerService;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.VideoPlayerAdapter;
import sk.garrizo.noname.controller.base.BasePlayerFragment;

public class VideoPlayerFragment extends BasePlayerFragment<VideoTrack> {
    public static VideoPlayerFragment newInstance(MediaAlbumStub mediaAlbumStub) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();

        Bundle args = new Bundle();
        args.putSerializable(MEDIA_ALBUM_ARG, mediaAlbumStub);
        fragment.setArguments(args);

        return fragment;
    }

    @Bind(R.id.surface)
    TextureView textureView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on the activity window, so it covers the whole activity until onDestroy clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The player service draws into this view; it is set to null again in onDestroyView.
        mediaPlayerService.setTextureView(textureView);

        if(currentTrack != null) {
            setSubtitle(currentTrack.getLocalizations().get().getTitle());
        }
    }

    @Override
    protected VideoPlayerAdapter onCreateAdapter(Bundle savedInstanceState) {
        return new VideoPlayerAdapter(getActivity(), savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        mediaPlayerService.setTextureView(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The shared player is torn down only when this fragment is being removed and the player
        // is idle or last started a VideoTrack, so playback started with another kind of object
        // keeps running.
        if(isRemoving() && (!mediaPlayerService.isStarted() ||
                mediaPlayerService.getLastStartObject() instanceof VideoTrack)) {
            mediaPlayerService.onDestroy();
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    @Override
    protected void startPlayer(int position) {
        List<String> paths = new ArrayList<>();
        List<Object> medias = new ArrayList<>();

        // Example: four tracks with 0, 2 and 3 downloaded and position 2 give three paths and pos
        // 1; if the tapped track is not downloaded, pos stays 0 and playback starts at the first
        // downloaded track.
        int pos = 0;
        VideoTrack model;

        // Only downloaded tracks are played; pos maps the list position into that subset
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isItemDownloaded(i)) {
                model = adapter.getItem(i);
                paths.add(adapter.getModelBasicFile(model).getLocalPath());
                medias.add(model);
                if (i == position) {
                    pos = paths.size() - 1;
                }
            }
        }

        mediaPlayerService.start(pos, paths, medias);
    }

    @Override
    protected boolean areAllTracksUnlocked(MediaAlbum mediaAlbum) {
        // An empty track list counts as all unlocked.
        for(VideoTrack item : mediaAlbum.getVideoTracks()) {
            if(item.isLocked()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onEventMainThread(MediaAlbumRequest.DataEvent event) {
        super.onEventMainThread(event);
        // Runs after the base handler, reading the video tracks of mediaAlbum.
        adapter.setModels(mediaAlbum.getVideoTracks());

        // refreshListScroll runs only for events whose isFresh is false.
        if(!event.isFresh()) {
            refreshListScroll();
        }
    }

    @Override
    public void onEventMainThread(MediaPlayerService.StateEvent event) {
        // Events from non-video playback, including a null start object, stop here before the base
        // handler.
        if(!(event.getStartObject() instanceof VideoTrack)) {
            return;
        }

        super.onEventMainThread(event);

        if(event.getStartObject() != null) {
            setSubtitle(((VideoTrack)event.getStartObject()).getLocalizations().get().getTitle());
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_player_video;
    }
}
