/*
 * Plays a karaoke track from an album and records the user singing over it, driving an injected
 * KaraokePlayerService and mirroring its state on screen. initPlayer loads the track's video,
 * subtitles and audio files into the service and hands each returned audio id to the adapter,
 * which holds per-file volumes and the chosen recording. playerInitialized stops sources being
 * loaded twice: initPlayer sets it and every start clears it, so the next stop reloads. Service
 * events on the main thread update the buttons, progress, subtitles and video or image, while the
 * album cover is downloaded in the background.
 */
package sk.garrizo.noname.controller;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.AppUserInfo;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.ImageTrack;
import sk.garrizo.artcodeapps.synclib.model.KaraokeRecording;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbum;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.KaraokePlayerService;
import sk.garrizo.artcodeapps.synclib.service.MediaPlayerService;
import sk.garrizo.artcodeapps.synclib.service.request.FileDownloadRequest;
import sk.garrizo.artcodeapps.synclib.service.request.SaveKaraokeRecordingRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.KaraokePlayerAdapter;
import sk.garrizo.noname.controller.base.BaseProgressFragment;
import sk.garrizo.noname.controller.dialog.AlertDialogFragment;
import sk.garrizo.noname.controller.dialog.KaraokeRecordingsDialogFragment;

public class KaraokePlayerFragment extends BaseProgressFragment {

    private static final String ALBUM_ARG = "sk.garrizo.noname.AlbumArg";
    private static final String TRACK_ARG = "sk.garrizo.noname.TrackArg";
    private static final String PLAYER_INITIALIZED_KEY = "sk.garrizo.noname.PlayerInitializedKey";

    /**
     * Two days in milliseconds: 2*24*60*60*1000 = 172,800,000, which fits in an int.
     */
    private static final int INFO_DIALOG_SHOW_INTERVAL = 2 * 24 * 60 * 60 * 1000;

    /**
     * Request code that onRequestPermissionsResult matches to route the RECORD_AUDIO result.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 10034;

    @Inject private KaraokePlayerService karaokePlayerService;
    @Inject private MediaPlayerService mediaPlayerService;
    @Inject private AppUserService appUserService;

    @Bind(R.id.list) ListView list;
    @Bind(R.id.btn_play) ImageButton playButton;
    @Bind(R.id.btn_record) ImageButton recordButton;
    @Bind(R.id.progress) ProgressBar progressBar;
    @Bind(R.id.surface) TextureView textureView;
    @Bind(R.id.image) ImageView imageView;
    @Bind(R.id.title) TextView titleView;
    @Bind(R.id.subtitle) TextView subtitleView;
    @Bind(R.id.img_subtitle) ImageView subtitleImage;
    @Bind(R.id.text_subtitles) TextView subtitlesTextView;

    /**
     * True while the service holds sources loaded by initPlayer that have not yet been started;
     * saved across recreation.
     */
    private boolean playerInitialized;
    private MediaAlbum mediaAlbum;
    private KaraokeTrack karaokeTrack;
    private KaraokePlayerAdapter adapter;

    /**
     * Main-thread handler that moves the decoded cover image from the background event thread onto
     * the view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Event subscriber kept as a separate object so it can be registered on the background
     * executor's event bus only between onStart and onStop.
     */
    private final Object imageDownloadHandler = new Object() {
        public void onEventBackgroundThread(FileDownloadRequest.DataEvent event) {
            final Bitmap bitmap = BitmapFactory.decodeFile(event.getLocalPath());
            // A file that cannot be decoded leaves the current image unchanged.
            if (bitmap == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    };

    /**
     * The track and album travel as serializable arguments and are read back in onCreate, so they
     * survive recreation.
     */
    public static KaraokePlayerFragment newInstance(MediaAlbum mediaAlbum, KaraokeTrack karaokeTrack) {
        final KaraokePlayerFragment fragment = new KaraokePlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable(TRACK_ARG, karaokeTrack);
        args.putSerializable(ALBUM_ARG, mediaAlbum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with karaokePlayerService.onDestroy, which runs only when this fragment is being
        // removed or its activity finishes. A recreated screen finds the service still bound.
        karaokePlayerService.onCreate();
        // Keeps the display on while this fragment exists; the flag is cleared in onDestroy.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mediaAlbum = (MediaAlbum) getArguments().getSerializable(ALBUM_ARG);
        karaokeTrack = (KaraokeTrack) getArguments().getSerializable(TRACK_ARG);
        if (savedInstanceState != null)
            playerInitialized = savedInstanceState.getBoolean(PLAYER_INITIALIZED_KEY, false);
        else
            playerInitialized = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The placeholder is replaced with the karaoke layout before super.onViewCreated runs, so
        // those views are already in the hierarchy for the base setup.
        final ViewStub stub = ButterKnife.findById(view, R.id.content_player);
        stub.setLayoutResource(R.layout.content_player_karaoke);
        stub.inflate();

        super.onViewCreated(view, savedInstanceState);

        setProgressVisible(false);

        list.setSelector(android.R.color.transparent);
        // Passing savedInstanceState lets the adapter restore what its saveState wrote in
        // onSaveInstanceState.
        list.setAdapter(adapter = new KaraokePlayerAdapter(getActivity(), karaokeTrack, savedInstanceState));

        titleView.setText(karaokeTrack.getLocalizations().get().getTitle());
        subtitlesTextView.setVisibility(View.GONE);
        // img_record must be an AnimationDrawable or the casts below fail. It cross-fades its
        // frames over 300 ms and keeps running, and it is visible only while recording.
        subtitleImage.setImageResource(R.drawable.img_record);
        ((AnimationDrawable) subtitleImage.getDrawable()).setExitFadeDuration(300);
        ((AnimationDrawable) subtitleImage.getDrawable()).setEnterFadeDuration(300);
        ((AnimationDrawable) subtitleImage.getDrawable()).start();
        // Consuming every touch makes the progress bar display-only, so the user cannot drag it.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        karaokePlayerService.setTextureView(textureView);

        // Show the headset hint at most once per interval
        if (savedInstanceState == null) {
            long currentTime = System.currentTimeMillis();
            AppUserInfo appUserInfo = appUserService.getAppUserInfo();
            // A missing timestamp reads as 0, so the first visit always shows the hint. With no
            // user info the hint shows every time, since nothing is stored. Example: a hint last
            // shown 86,400,000 ms (one day) ago is under 172,800,000, so it is skipped.
            long lastTime = appUserInfo == null ? 0 :
                    appUserInfo.getData("LastKaraokeInfoTime", Long.class, 0L);
            if (appUserInfo == null || currentTime - lastTime >= INFO_DIALOG_SHOW_INTERVAL) {
                if (appUserInfo != null) {
                    appUserInfo.putData("LastKaraokeInfoTime", currentTime);
                }
                AlertDialogFragment.newInstance(R.string.msg_karaoke_headset, R.drawable.ic_headset)
                        .show(getFragmentManager(), null);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.start();

        // Registered before the download starts, so the resulting DataEvent is received.
        bgRequestExecutorService.getEventBus().register(imageDownloadHandler);

        List<ImageTrack> imageTracks = mediaAlbum.getImageTracks();
        if (imageTracks != null && imageTracks.size() > 0) {
            // Only the first image track's "default" image is fetched as the cover.
            final BasicFile imageFile = imageTracks.get(0).getImage().get("default");
            bgRequestExecutorService.execute(new FileDownloadRequest(imageFile));
        }

        // Stops the ordinary media player before the karaoke player is prepared.
        mediaPlayerService.stop();
        karaokePlayerService.runAfterCreated(new Runnable() {
            @Override
            public void run() {
                // Sources are loaded only if nothing is running or the service was last started
                // with a different track. A running session for this track is left alone, which
                // keeps it going across recreation.
                if (!karaokePlayerService.isStarted() || !karaokeTrack.equals(karaokePlayerService.getLastStartObject()))
                    initPlayer();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved together with playerInitialized, so the restored fragment knows whether sources
        // are already loaded.
        adapter.saveState(outState);
        outState.putBoolean(PLAYER_INITIALIZED_KEY, playerInitialized);
    }

    @Override
    public void onStop() {
        // Unregistered first, so no cover is delivered after the fragment stops.
        bgRequestExecutorService.getEventBus().unregister(imageDownloadHandler);
        adapter.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The service is released on removal or when the activity finishes, not when the fragment
        // is recreated. The screen-on flag is always cleared.
        if (isRemoving() || getActivity().isFinishing()) {
            karaokePlayerService.onDestroy();
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // An empty result means the request was interrupted; denial simply leaves recording
            // unstarted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A newly saved recording becomes the chosen one for playback at once.
     */
    public void onEventMainThread(SaveKaraokeRecordingRequest.DataEvent event) {
        chooseKaraokeRecording(event.getKaraokeRecording());
    }

    @OnClick(R.id.btn_play)
    public void onPlayClick() {
        // A running session only toggles pause; otherwise sources are loaded and playback starts.
        if (karaokePlayerService.isStarted()) {
            karaokePlayerService.setPaused(!karaokePlayerService.isPaused());
        } else {
            initPlayer();
            // With a recording chosen, the "sing" track is muted and "music" is set to 0.5, so the
            // recording is heard in place of the sung part.
            if (adapter.getKaraokeRecording() != null) {
                karaokePlayerService.setAudioVolume(adapter.getAudioIdByTag("sing"), 0);
                karaokePlayerService.setAudioVolume(adapter.getAudioIdByTag("music"), 0.5f);
                adapter.notifyDataSetChanged();
            }
            karaokePlayerService.start(karaokeTrack);
            // Cleared so that once this run stops, initPlayer loads fresh sources again.
            playerInitialized = false;
        }
    }

    @OnClick(R.id.btn_record)
    public void onRecordClick() {
        // The record button also acts as stop for any running session, whether playback or
        // recording.
        if (karaokePlayerService.isStarted()) {
            karaokePlayerService.stop();
        } else {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO_PERMISSION);
            }
        }
    }

    @OnItemClick(R.id.list)
    public void onListItemClick(int position) {
        // Row 0 opens the recordings picker, and only while nothing is running.
        if (position == 0 && !karaokePlayerService.isStarted()) {
            KaraokeRecordingsDialogFragment.showDialog(getActivity().getSupportFragmentManager(), karaokeTrack);
        }
    }

    public void onEventMainThread(KaraokeRecordingsDialogFragment.ChosenEvent event) {
        chooseKaraokeRecording(event.getKaraokeRecording());
    }

    public void onEventMainThread(KaraokePlayerService.StreamsEvent event) {
        // The cover image is shown only when the stream has no video.
        imageView.setVisibility(event.isVideoAvailable() ? View.GONE : View.VISIBLE);
        textureView.setVisibility(event.isVideoAvailable() ? View.VISIBLE : View.GONE);
    }

    public void onEventMainThread(KaraokePlayerService.StateEvent event) {
        playButton.setImageResource(event.isPaused() ? R.drawable.btn_play : R.drawable.btn_pause);
        playButton.setVisibility(event.isRecording() ? View.GONE : View.VISIBLE);
        subtitleImage.setVisibility(event.isRecording() ? View.VISIBLE : View.GONE);
        recordButton.setImageResource(event.isStarted() ? R.drawable.btn_stop : R.drawable.btn_record);
        // The event's progress is used as a fraction of the bar's max: 0.25 with a max of 1000
        // gives 250.
        progressBar.setProgress((int) (progressBar.getMax() * event.getProgress()));
        if (event.isRecording()) {
            subtitleView.setText(R.string.text_recording);
        } else if (event.isStarted()) {
            subtitleView.setText(R.string.text_playing);
        } else {
            subtitleView.setText(R.string.text_not_playing);
        }
        // When the service moves to another item, a running session refreshes the rows, while a
        // stopped one reloads sources for the next start.
        if (event.isStarted() && event.isItemChanged())
            adapter.notifyDataSetChanged();
        if (!event.isStarted() && event.isItemChanged())
            initPlayer();
    }

    public void onEventMainThread(KaraokePlayerService.SubtitlesEvent event) {
        // An empty subtitle line hides the text view instead of showing blank space.
        subtitlesTextView.setVisibility(event.getLine().isEmpty() ? View.GONE : View.VISIBLE);
        subtitlesTextView.setText(event.getLine().getSpannedText());
    }

    private void startRecording() {
        initPlayer();
        // Any chosen recording is dropped first, so it is not played along with the new take.
        chooseKaraokeRecording(null);
        karaokePlayerService.setRecording(karaokeTrack);
        karaokePlayerService.start(karaokeTrack);
        playerInitialized = false;
    }

    private void chooseKaraokeRecording(KaraokeRecording karaokeRecording) {
        // The previous recording's audio is removed first, so only the newly chosen one stays
        // loaded; -1 marks "no recording" in the adapter.
        karaokePlayerService.removeAudio(adapter.getKaraokeRecordingAudioId());
        if (karaokeRecording == null) {
            adapter.setKaraokeRecording(null, -1);
        } else {
            int audioId = karaokePlayerService.addAudio(karaokeRecording.getLocalPath(), 1);
            adapter.setKaraokeRecording(karaokeRecording, audioId);
        }
    }

    private void initPlayer() {
        // Sources are loaded at most once between starts; see playerInitialized.
        if (playerInitialized) {
            return;
        }

        // Current volumes are captured before the adapter and service are cleared, then reapplied
        // to the same files below.
        final Map<BasicFile, Float> audioVolumes = adapter.getAudioVolumes();
        final float karaokeRecordingVolume = adapter.getKaraokeRecordingVolume();

        adapter.clearAudioFiles();
        karaokePlayerService.reset();

        if (karaokeTrack.getVideo() != null) {
            final BasicFile videoFile = karaokeTrack.getVideo().get("medium");
            final Float videoVolume = audioVolumes.get(videoFile);
            // The video's own audio gets an id like any audio file. A file with no stored volume
            // defaults to 1.
            int audioId = karaokePlayerService.setVideo(videoFile.getLocalPath(), true,
                    videoVolume == null ? 1 : videoVolume);
            adapter.addAudioFile(videoFile, audioId);
        }

        if (karaokeTrack.getSubtitles() != null) {
            karaokePlayerService.setSubtitles(karaokeTrack.getSubtitles().getLocalPath());
        }

        // Only the "medium" audio files are loaded.
        for (BasicFile audioFile : karaokeTrack.getAudio("medium")) {
            Float audioVolume = audioVolumes.get(audioFile);
            int audioId = karaokePlayerService.addAudio(audioFile.getLocalPath(),
                    audioVolume == null ? 1 : audioVolume);
            adapter.addAudioFile(audioFile, audioId);
        }

        // The chosen recording is re-added after the reset at its previous volume, and the adapter
        // is given its new id.
        if (adapter.getKaraokeRecording() != null) {
            int audioId = karaokePlayerService.addAudio(adapter.getKaraokeRecording().getLocalPath(),
                    karaokeRecordingVolume);
            adapter.setKaraokeRecording(adapter.getKaraokeRecording(), audioId);
        }

        playerInitialized = true;
    }

}
