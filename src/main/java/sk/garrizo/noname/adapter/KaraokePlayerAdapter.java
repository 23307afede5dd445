/*
 * Backs a list of volume controls for karaoke playback, where row 0 is the chosen karaoke
 * recording and each later row is a loaded audio file that the player service reports as
 * available. Callers register files with addAudioFile, and each StreamsEvent from the EventBus
 * filters that loaded list into the shown list. Every seek bar reads and writes volume through the
 * injected KaraokePlayerService by audio id. All list and recording data lives in one Serializable
 * State that saveState writes to a Bundle and the constructor restores. start and stop register
 * and unregister the adapter with the EventBus.
 */
package sk.garrizo.noname.adapter;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder;
import sk.garrizo.artcodeapps.synclib.adapter.BaseViewHolderAdapter;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.KaraokeRecording;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.KaraokePlayerService;
import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.dialog.KaraokeRecordingsDialogFragment;

@SuppressWarnings({"unchecked", "MagicConstant"})
public class KaraokePlayerAdapter extends BaseViewHolderAdapter<KaraokePlayerAdapter.ViewHolder> {

    // The constructor reads State back from the Bundle under this same key.
    private static final String STATE_KEY = "sk.garrizo.noname.adapter.StateKey";
    // Formats the recording time as day, month, year and 24-hour time.
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd. MM. yyyy HH:mm");
    private final State state;
    private FragmentActivity activity;
    // Filled by SynclibInjector.inject in the constructor, so it is unset until that call has run.
    @Inject
    private KaraokePlayerService karaokePlayerService;
    private final KaraokeTrack karaokeTrack;

    public KaraokePlayerAdapter(FragmentActivity activity, KaraokeTrack karaokeTrack, Bundle savedInstanceState) {
        this.activity = activity;
        this.karaokeTrack = karaokeTrack;
        SynclibInjector.inject(this);
        // A Bundle without the key, or no Bundle at all, gives a fresh State with recording id -1
        // and empty lists.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY)) {
            this.state = (State) savedInstanceState.getSerializable(STATE_KEY);
        } else {
            this.state = new State();
        }
    }

    public void start() {
        // registerSticky also delivers the last posted StreamsEvent at once, so the shown rows are
        // rebuilt right after start.
        EventBus.getDefault().registerSticky(this);
    }

    public void saveState(Bundle outState) {
        outState.putSerializable(STATE_KEY, state);
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(KaraokePlayerService.StreamsEvent streamsEvent) {
        // Clearing first means each event rebuilds the shown list from scratch, in loading order;
        // for example, with loaded ids 3, 5 and 7 and only 3 and 7 available, rows 1 and 2 show
        // ids 3 and 7.
        state.audioFiles.clear();
        for (LoadedAudio audio : state.loadedAudios) {
            if (streamsEvent.isAudioAvailable(audio.audioId)) {
                state.audioFiles.add(audio);
            }
        }
        notifyDataSetChanged();
    }

    public KaraokeRecording getKaraokeRecording() {
        return state.karaokeRecording;
    }

    public int getKaraokeRecordingAudioId() {
        return state.karaokeRecordingAudioId;
    }

    public void setKaraokeRecording(KaraokeRecording karaokeRecording, int karaokeRecordingAudioId) {
        this.state.karaokeRecording = karaokeRecording;
        this.state.karaokeRecordingAudioId = karaokeRecordingAudioId;
        notifyDataSetChanged();
    }

    public void clearAudioFiles() {
        // The shown list is also cleared here, because it is otherwise rebuilt only on the next
        // StreamsEvent.
        state.loadedAudios.clear();
        state.audioFiles.clear();
        notifyDataSetChanged();
    }

    public void addAudioFile(BasicFile basicFile, int audioId) {
        // The file is only added to the loaded list, so no row appears for it until a StreamsEvent
        // reports its id as available.
        state.loadedAudios.add(new LoadedAudio(basicFile, audioId));
        notifyDataSetChanged();
    }

    public Map<BasicFile, Float> getAudioVolumes() {
        Map<BasicFile, Float> result = new HashMap<>();
        // Iterates the loaded list rather than the shown one, so files not yet available are
        // included too; files that are equal as map keys keep only the last volume.
        for (LoadedAudio audio : state.loadedAudios) {
            result.put(audio.basicFile, karaokePlayerService.getAudioVolume(audio.audioId));
        }
        return result;
    }

    public float getKaraokeRecordingVolume() {
        // An id of zero or below, such as the default -1, means no recording is loaded, and full
        // volume 1.0 is returned without asking the service.
        if (state.karaokeRecordingAudioId > 0) {
            return karaokePlayerService.getAudioVolume(state.karaokeRecordingAudioId);
        }
        return 1.0f;
    }

    @Override
    public int getCount() {
        // first row is the karaoke recording, the rest are available audio files
        return state.audioFiles.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Row 0 may return null when no recording is set; the other rows return LoadedAudio.
        return position == 0 ? state.karaokeRecording : state.audioFiles.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Row 0's id is -1 while no recording is set.
        return position == 0 ? state.karaokeRecordingAudioId : state.audioFiles.get(position - 1).audioId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate(R.layout.item_karaoke_player, parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int audioId;
        Object item = getItem(position);
        if (position == 0) {
            audioId = state.karaokeRecordingAudioId;
            holder.divider.setVisibility(View.VISIBLE);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.nameView.setText(R.string.text_karaoke_recording);
            // Starts from the subtitle's paint flags, which this adapter never changes, so the
            // underline is added to the same base on every bind.
            holder.nameView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | holder.subtitleView.getPaintFlags());
            if (state.karaokeRecording == null) {
                holder.subtitleView.setText(R.string.text_no_recording);
            } else {
                holder.subtitleView.setText(state.karaokeRecording.getRecordedAt() == null ? ""
                        : DATE_FORMAT.format(state.karaokeRecording.getRecordedAt()));
                // The listener is attached only when a recording exists; it opens the recordings
                // dialog only while the player service is not started.
                holder.nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!karaokePlayerService.isStarted()) {
                            KaraokeRecordingsDialogFragment.showDialog(activity.getSupportFragmentManager(), karaokeTrack);
                        }
                    }
                });
            }
        } else {
            LoadedAudio audio = (LoadedAudio) item;
            audioId = audio.audioId;
            holder.divider.setVisibility(View.GONE);
            holder.subtitleView.setVisibility(View.GONE);
            // The row position is passed as a format argument, so the first audio row gets 1, the
            // next 2, and so on.
            holder.nameView.setText(activity.getString(KaraokePlayerAdapter.getAudioNameId(audio.basicFile), position));
            holder.nameView.setPaintFlags(holder.subtitleView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            // A holder reused from row 0 must not keep its recordings dialog listener.
            holder.nameView.setOnClickListener(null);
        }

        // Rows without a loaded audio, such as row 0 with id -1, get a disabled seek bar.
        holder.volumeBar.setEnabled(audioId > 0);
        // Service volume runs from 0 to 1 and is scaled to the bar; with a max of 100 and volume
        // 0.75 the progress is 75.
        holder.volumeBar.setProgress((int) (holder.volumeBar.getMax() * karaokePlayerService.getAudioVolume(audioId)));
        // The anonymous listener below needs a final copy of the id chosen in either branch.
        final int finalAudioId = audioId;
        holder.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress on a reused holder can fire its previous listener with fromUser
                // false, so this check keeps binding from writing a volume to another audio id.
                if (fromUser) {
                    // For example, progress 50 of a max of 100 sets volume 0.5.
                    karaokePlayerService.setAudioVolume(finalAudioId, (float) progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // Searches only the shown files, returning the first one carrying the tag, or -1 when none
    // does.
    public int getAudioIdByTag(String tag) {
        for (LoadedAudio audioFile : state.audioFiles) {
            if (audioFile.basicFile.hasTag(tag)) {
                return audioFile.audioId;
            }

        }
        return -1;
    }

    // When a file has several tags, sing wins over music, and music over choir; an untagged file
    // gets the generic track name.
    private static int getAudioNameId(BasicFile basicFile) {
        if (basicFile.hasTag("sing")) {
            return R.string.text_audio_sing;
        }
        if (basicFile.hasTag("music")) {
            return R.string.text_audio_music;
        }
        if (basicFile.hasTag("choir")) {
            return R.string.text_audio_choir;
        }
        return R.string.text_audio_track;
    }

    static class ViewHolder extends AdapterViewHolder {

        @Bind(R.id.divider)
        View divider;
        @Bind(R.id.text_name)
        TextView nameView;
        @Bind(R.id.text_subtitle)
        TextView subtitleView;
        @Bind(R.id.volume)
        SeekBar volumeBar;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    // Pairs a file with the id the player service uses for its audio stream, and goes into the
    // saved State.
    static class LoadedAudio implements Serializable {

        private final BasicFile basicFile;
        private final int audioId;

        public LoadedAudio(BasicFile basicFile, int audioId) {
            this.basicFile = basicFile;
            this.audioId = audioId;
        }
    }

    // audioFiles is always rebuilt as the subset of loadedAudios that the last StreamsEvent
    // reported as available.
    static class State implements Serializable {

        /**
         * -1 marks that no recording audio is loaded.
         */
        private int karaokeRecordingAudioId = -1;
        private KaraokeRecording karaokeRecording = null;
        private final List<LoadedAudio> audioFiles = new ArrayList<>();
        private final List<LoadedAudio> loadedAudios = new ArrayList<>();
    }
}
