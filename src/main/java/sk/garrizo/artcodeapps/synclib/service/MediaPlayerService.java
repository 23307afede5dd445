/*
 * Contract for a media player that plays a single path or a list of paths from a given position.
 * It supports previous and next moves, pausing and setting progress. Each start also takes an
 * opaque start object, reported back through getLastStartObject and StateEvent, alongside
 * getLastStartPath.
 */
package sk.garrizo.artcodeapps.synclib.service;

import android.view.SurfaceView;
import android.view.TextureView;

import java.util.List;

public interface MediaPlayerService {

    void onCreate();
    void onDestroy();
    void runAfterCreated(Runnable r);

    void setTextureView(TextureView textureView);
    void setSurfaceView(SurfaceView surfaceView);

    void start(int position, List<String> paths, List<Object> startObjects);
    void start(String path, Object startObject);
    void startPrevious();
    void startNext();
    void stop();
    boolean isStarted();

    boolean isPaused();
    void setPaused(boolean paused);

    float getProgress();
    void setProgress(float progress);
    int getDuration();

    String getLastStartPath();
    Object getLastStartObject();

    /**
     * Play-state snapshot; only the service reference and start object can change after
     * construction, through their setters.
     */
    class StateEvent {

        private MediaPlayerService mediaPlayerService;
        private final boolean started;
        private final boolean paused;
        private final boolean itemChanged;
        private Object startObject;
        private final float progress;

        public StateEvent(MediaPlayerService mediaPlayerService, boolean started, boolean paused, boolean itemChanged, Object startObject, float progress) {
            this.mediaPlayerService = mediaPlayerService;
            this.started = started;
            this.paused = paused;
            this.itemChanged = itemChanged;
            this.startObject = startObject;
            this.progress = progress;
        }

        /**
         * Short form leaves mediaPlayerService and startObject null until setMediaPlayerService
         * and setStartObject fill them in.
         */
        public StateEvent(boolean started, boolean paused, boolean itemChanged, float progress) {
            this.started = started;
            this.paused = paused;
            this.itemChanged = itemChanged;
            this.progress = progress;
        }

        public MediaPlayerService getMediaPlayerService() {
            return mediaPlayerService;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isPaused() {
            return paused;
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

        public void setMediaPlayerService(MediaPlayerService mediaPlayerService) {
            this.mediaPlayerService = mediaPlayerService;
        }

        public void setStartObject(Object startObject) {
            this.startObject = startObject;
        }

    }

}
