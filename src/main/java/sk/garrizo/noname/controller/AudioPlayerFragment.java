/*
 * Shows an audio album on the shared player screen and feeds its tracks to the playback service.
 * When album data arrives, the adapter gets the album's audio tracks, and the "default" image of
 * the first image track is downloaded in the background. imageDownloadHandler is registered on the
 * background event bus only between onStart and onStop; it decodes the downloaded file and posts
 * the bitmap to imageView on the main thread. startPlayer passes only downloaded tracks to the
 * service. The subtitle follows the current track, both when the view is created and on each
 * player state event that carries an AudioTrack.
 */
package sk.garrizo.noname.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;

import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.AudioTrack;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.ImageTrack;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbum;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.service.MediaPlayerService;
import sk.garrizo.artcodeapps.synclib.service.request.FileDownloadRequest;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.AudioPlayerAdapter;
import sk.garrizo.noname.controller.base.BasePlayerFragment;

public class AudioPlayerFragment extends BasePlayerFragment<AudioTrack> {

    @Bind(R.id.image)
    ImageView imageView;

    /**
     * onEvent in imageDownloadHandler runs on whatever thread posts the download event, so the
     * bitmap reaches imageView through this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The stub goes into the arguments as a Serializable under MEDIA_ALBUM_ARG, so a recreated
     * fragment gets it back.
     */
    public static AudioPlayerFragment newInstance(final MediaAlbumStub mediaAlbumStub) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();

        Bundle args = new Bundle();
        args.putSerializable(MEDIA_ALBUM_ARG, mediaAlbumStub);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so download results update the image only while
        // the fragment is started.
        bgRequestExecutorService.getEventBus().register(imageDownloadHandler);
    }

    @Override
    public void onStop() {
        bgRequestExecutorService.getEventBus().unregister(imageDownloadHandler);
        super.onStop();
    }

    @Override
    protected AudioPlayerAdapter onCreateAdapter(final Bundle savedInstanceState) {
        return new AudioPlayerAdapter(getActivity(), savedInstanceState);
    }

    @Override
    protected void startPlayer(final int startPosition) {
        List<String> pathsList = new ArrayList<>();
        List<Object> modelsList = new ArrayList<>();
        // Stays 0 when the item at startPosition is not downloaded, so playback then begins with
        // the first downloaded track.
        int fixedPosition = 0;

        // Only downloaded tracks are playable, so the start position is remapped into that subset
        for (int position = 0; position < adapter.getCount(); ++position) {
            if (adapter.isItemDownloaded(position)) {
                AudioTrack track = adapter.getItem(position);
                // Paths and models are added together, so index i in both lists refers to the same
                // track.
                pathsList.add(adapter.getModelBasicFile(track).getLocalPath());
                modelsList.add(track);

                // For example, if items 0, 2 and 3 are downloaded and startPosition is 2,
                // pathsList holds two entries after item 2 is added, so fixedPosition becomes 1.
                if (position == startPosition) {
                    fixedPosition = pathsList.size() - 1;
                }
            }
        }

        mediaPlayerService.start(fixedPosition, pathsList, modelsList);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_player_audio;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (currentTrack != null) {
            AudioTrack.Localization loc = currentTrack.getLocalizations().get();
            setSubtitle(loc.getTitle());
        }
    }

    @Override
    protected boolean areAllTracksUnlocked(final MediaAlbum mediaAlbum) {
        // An album whose audio track list is empty counts as fully unlocked.
        for (AudioTrack track : mediaAlbum.getAudioTracks()) {
            if (track.isLocked()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onEventMainThread(final MediaAlbumRequest.DataEvent dataEvent) {
        super.onEventMainThread(dataEvent);

        // mediaAlbum is read only after the base handler has run for this event.
        adapter.setModels(mediaAlbum.getAudioTracks());

        List<ImageTrack> imageTracks = mediaAlbum.getImageTracks();
        if (imageTracks != null && imageTracks.size() > 0) {
            // Only the first image track's "default" file is fetched; the decoded result arrives
            // later through imageDownloadHandler.
            BasicFile basicFile = imageTracks.get(0).getImage().get("default");
            bgRequestExecutorService.execute(new FileDownloadRequest(basicFile));
        }

        if (!dataEvent.isFresh()) {
            refreshListScroll();
        }
    }

    @Override
    public void onEventMainThread(final MediaPlayerService.StateEvent stateEvent) {
        // instanceof is false for null, so a state event with no start object, or one started for
        // another model type, never reaches the base handler here.
        if (stateEvent.getStartObject() instanceof AudioTrack) {
            super.onEventMainThread(stateEvent);

            if (stateEvent.getStartObject() != null) {
                AudioTrack track = (AudioTrack) stateEvent.getStartObject();

                AudioTrack.Localization loc = track.getLocalizations().get();
                setSubtitle(loc.getTitle());
            }
        }
    }

    private final Object imageDownloadHandler = new Object() {
        public void onEvent(FileDownloadRequest.DataEvent dataEvent) {
            // decodeFile returns null for a file it cannot decode, and the current image is then
            // left unchanged.
            final Bitmap bm = BitmapFactory.decodeFile(dataEvent.getLocalPath());
            if (bm != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bm);
                    }
                });
            }
        }
    };

}
