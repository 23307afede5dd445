/*
 * Contract for a karaoke player that mixes added audio streams, a video source and subtitles, and
 * can record into a KaraokeTrack. Callers create it with onCreate, configure sources, then call
 * start with an object that the player keeps for getLastStartObject. The nested event classes
 * carry what gets reported: which streams are present, the current subtitle line, and a snapshot
 * of play state.
 */
package sk.garrizo.artcodeapps.synclib.service;

import android.view.TextureView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.android.SubtitlesTrack;

public interface KaraokePlayerService {

    void onCreate();
    void onDestroy();
    void runAfterCreated(Runnable r);

    void setRecording(KaraokeTrack t);
    void setSubtitles(String path);
    void setTextureView(TextureView textureView);

    /**
     * Returns an int id, the value that removeAudio, the volume calls and
     * StreamsEvent.isAudioAvailable take.
     */
    int addAudio(String path, float volume);
    void removeAudio(int id);
    float getAudioVolume(int id);
    void setAudioVolume(int id, float volume);

    /**
     * Returns an int in the same way addAudio does.
     */
    int setVideo(String path, boolean isAudio, float volume);

    /**
     * startObject is opaque to the player and comes back through getLastStartObject and the
     * StateEvent start object.
     */
    void start(Object startObject);
    void reset();
    void stop();
    boolean isStarted();
    boolean isPaused();
    void setPaused(boolean paused);

    float getProgress();
    int getDuration();

    Object getLastStartObject();



    /**
     * Copies the given audio ids into its own set at construction, so later changes to the
     * caller's collection do not affect it and duplicate ids collapse into one.
     */
    class StreamsEvent {

        private final Set<Integer> audioStreams = new HashSet<>();
        private final boolean videoAvailable;
        private final boolean subtitlesAvailable;

        public StreamsEvent(boolean videoAvailable, boolean subtitlesAvailable, Collection<Integer> audioStreams) {
            this.videoAvailable = videoAvailable;
            this.subtitlesAvailable = subtitlesAvailable;
            this.audioStreams.addAll(audioStreams);
        }

        public boolean isVideoAvailable() {
            return videoAvailable;
        }

        public boolean isSubtitlesAvailable() {
            return subtitlesAvailable;
        }

        /**
         * Checks set membership, e.g. for an id returned earlier by addAudio.
         */
        public boolean isAudioAvailable(int id) {
            return audioStreams.contains(id);
        }

    }

    /**
     * Pairs a subtitle line with whether video is playing at that moment.
     */
    class SubtitlesEvent {

        private final SubtitlesTrack.Line line;
        private final boolean playingVideo;

        public SubtitlesEvent(SubtitlesTrack.Line line, boolean playingVideo) {
            this.line = line;
            this.playingVideo = playingVideo;
        }

        public SubtitlesTrack.Line getLine() {
            return line;
        }

        public boolean isPlayingVideo() {
            return playingVideo;
        }

    }

    /**
     * Play-state snapshot; the service reference and start object are the only fields that can
     * change after construction, through their setters.
     */
    class StateEvent {

        private KaraokePlayerService karaokePlayerService;
        private final boolean started;
        private final boolean paused;
        private final boolean recording;
        private final boolean itemChanged;
        private Object startObject;
        private final float progress;

        public StateEvent(KaraokePlayerService karaokePlayerService, boolean started, boolean paused, boolean recording, boolean itemChanged, Object startObject, float progress) {
            this.karaokePlayerService = karaokePlayerService;
            this.started = started;
            this.paused = paused;
            this.recording = recording;
            this.itemChanged = itemChanged;
            this.startObject = startObject;
            this.progress = progress;
        }

        /**
         * Short form leaves karaokePlayerService and startObject null until
         * setKaraokePlayerService and setStartObject fill them in.
         */
        public StateEvent(boolean started, boolean paused, boolean recording, boolean itemChanged, float progress) {
            this.started = started;
            this.paused = paused;
            this.recording = recording;
            this.itemChanged = itemChanged;
            this.progress = progress;
        }

        public KaraokePlayerService getKaraokePlayerService() {
            return karaokePlayerService;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isPaused() {
            return paused;
        }

        public boolean isRecording() {
            return recording;
        }

        public boolean isItemChanged() {
            return itemChanged;
        }

        public Object getStartObject() {
            return startObject;
        }

        public float getProgress() {
            return progress;
        }

        public void setKaraokePlayerService(KaraokePlayerService karaokePlayerService) {
            this.karaokePlayerService = karaokePlayerService;
        }

        public void setStartObject(Object startObject) {
            this.startObject = startObject;
        }
    }

}
