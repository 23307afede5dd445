/*
 * Gives callers a karaoke player that drives KaraokePlayerAndroidService, a bound Android service,
 * through messages to its handler. onCreate starts and binds the service. onServiceConnected
 * stores the binder, registers this object on the binder's event bus, hands over the pending video
 * surface and runs the queued runnables. Until then, commands either return early or are queued
 * through runAfterCreated. Size events resize the current TextureView to fit its parent. State
 * events are stamped with this service and the last start object, then re-posted sticky on the
 * default EventBus.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.KaraokePlayerService;
import sk.garrizo.artcodeapps.synclib.service.android.KaraokePlayerAndroidService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class KaraokePlayerServiceImpl implements KaraokePlayerService {

    private final Context context;
    /**
     * Null until the connection arrives and again after onDestroy. Almost every command checks it
     * and does nothing, or returns a default, while it is null.
     */
    private KaraokePlayerAndroidService.LocalBinder playerBinder;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerBinder = (KaraokePlayerAndroidService.LocalBinder)service;
            // registerSticky delivers the latest sticky events at once, so a size or state the
            // service posted before binding still reaches this object.
            playerBinder.getEventBus().registerSticky(KaraokePlayerServiceImpl.this);
            if(sendSurfaceOnBind && lastTextureView != null){
                // Reuses a texture the service already owns, so the new view shows the same video
                // output instead of a blank one.
                if(playerBinder.getSurfaceTexture() != null){
                    lastTextureView.setSurfaceTexture(playerBinder.getSurfaceTexture());
                }
                Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.SET_SURFACE_MSG_ID, lastTextureView.getSurfaceTexture()).sendToTarget();
                sendSurfaceOnBind = false;
            }
            // Runs only after the binder is set, so queued work can call any command and reach the
            // service.
            for (Runnable afterCreatedRunnable : afterCreatedRunnables) {
                afterCreatedRunnable.run();
            }
            afterCreatedRunnables.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Filled by runAfterCreated while unbound, drained once on connection and dropped in
     * onDestroy.
     */
    private final List<Runnable> afterCreatedRunnables = new ArrayList<>();
    private Object lastStartObject;
    private TextureView lastTextureView;
    /**
     * Set when a texture became available, or a view was attached, before the service could take
     * its surface; the connection callback then sends it.
     */
    private boolean sendSurfaceOnBind;
    private boolean bound;
    /**
     * Counter behind getNextAudioId; ids are handed out once each per instance, so the first audio
     * gets 1.
     */
    private int lastAudioId = 0;

    @Inject
    public KaraokePlayerServiceImpl(Context context){
        this.context = context;
    }

    @Override
    public void onCreate() {
        // Starting the service before binding with flags 0 keeps it running after unbinding until
        // stopService. Without BIND_AUTO_CREATE, the bind only connects to the service that
        // startService launches.
        if(playerBinder == null){
            Intent intent = new Intent(context, KaraokePlayerAndroidService.class);
            context.startService(intent);
            context.bindService(intent, serviceConnection, 0);
            bound = true;
        }
    }

    @Override
    public void onDestroy() {
        // Stop is sent while the binder is still set, so the STOP message still reaches the
        // handler before the binder is dropped below.
        stop();
        setTextureView(null);
        // Queued work belongs to the caller that is going away, so none of it runs later.
        afterCreatedRunnables.clear();
        // Released even before the connection came, so it no longer comes to this instance.
        if(bound){
            bound = false;
            if(playerBinder != null){
                playerBinder.getEventBus().unregister(this);
            }
            playerBinder = null;
            Intent intent = new Intent(context, KaraokePlayerAndroidService.class);
            context.unbindService(serviceConnection);
            context.stopService(intent);
        }
    }

    @Override
    public void runAfterCreated(Runnable runnable) {
        // Once bound, the runnable runs at once on the calling thread; otherwise it waits for
        // onServiceConnected.
        if(playerBinder != null){
            runnable.run();
        }else{
            afterCreatedRunnables.add(runnable);
        }
    }

    @Override
    public void setTextureView(TextureView textureView) {
        // Detaches the old view so its later texture callbacks no longer send surfaces for a view
        // this object has let go.
        if(lastTextureView != null){
            lastTextureView.setSurfaceTextureListener(null);
        }

        sendSurfaceOnBind = false;
        lastTextureView = null;
        if(textureView != null){
            lastTextureView = textureView;
            lastTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // While unbound, the surface is left for onServiceConnected. When bound, it is
                    // sent only if the service has no texture of its own yet.
                    if(playerBinder == null || playerBinder.getHandler() == null){
                        sendSurfaceOnBind = true;
                    }else if(playerBinder.getSurfaceTexture() == null){
                        Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.SET_SURFACE_MSG_ID, surface).sendToTarget();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning false keeps the SurfaceTexture alive after the view goes, so the
                    // service's texture can be put into the next view.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });

            // Without a bound service texture, the surface is sent on bind; otherwise the existing
            // texture is attached straight to the new view.
            if(playerBinder == null || playerBinder.getSurfaceTexture() == null){
                sendSurfaceOnBind = true;
            }else{
                textureView.setSurfaceTexture(playerBinder.getSurfaceTexture());
            }
            // Replays the last sticky size so a view attached after the video size was known is
            // fitted at once.
            if(playerBinder != null){
                KaraokePlayerAndroidService.SizeEvent event = playerBinder.getEventBus().getStickyEvent(KaraokePlayerAndroidService.SizeEvent.class);
                if(event != null){
                    onEventMainThread(event);
                }
            }
        }
    }

    @Override
    public void reset() {
        stop();
    }

    @Override
    public int setVideo(String path, boolean isAudio, float volume) {
        if(playerBinder == null){
            return -1;
        }
        // Only audio-bearing videos get a new id; -1 is returned both for silent video and when
        // unbound. The id goes in arg1 and arg2.
        int audioId = isAudio ? getNextAudioId() : -1;
        Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.SET_VIDEO_MSG_ID, audioId, audioId, new KaraokePlayerAndroidService.PathData(path, volume)).sendToTarget();
        return audioId;
    }

    @Override
    public void setSubtitles(String subtitles) {
        if(playerBinder == null){
            return ;
        }
        Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.SET_SUBS_MSG_ID, subtitles).sendToTarget();
    }

    @Override
    public void setRecording(KaraokeTrack track) {
        if(playerBinder == null){
            return ;
        }
        Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.SET_RECORDING_MSG_ID, track).sendToTarget();
    }

    @Override
    public int addAudio(String file, float volume) {
        if(playerBinder == null){
            return -1;
        }
        int audioId = getNextAudioId();
        Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.ADD_AUDIO_MSG_ID, audioId, audioId, new KaraokePlayerAndroidService.PathData(file, volume)).sendToTarget();
        return audioId;
    }

    @Override
    public void removeAudio(int id) {
        if(playerBinder == null){
            return ;
        }
        Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.REMOVE_AUDIO_MSG_ID, id, id).sendToTarget();
    }

    @Override
    public float getAudioVolume(int id) {
        if(playerBinder == null){
            return 0;
        }
        // Read directly from the binder while setAudioVolume goes through the handler queue, so a
        // read right after a set may still return the old volume.
        return playerBinder.getAudioVolume(id);
    }

    @Override
    public void setAudioVolume(int id, float volume) {
        if(playerBinder == null){
            return ;
        }
        Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.SET_AUDIO_VOLUME_MSG_ID, id, id, volume).sendToTarget();
    }

    @Override
    public void start(Object startObject) {
        if(playerBinder == null){
            return ;
        }
        // Kept only when the start message is actually sent; StateEvent handling attaches it to
        // each state it re-posts.
        lastStartObject = startObject;
        Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.START_MSG_ID).sendToTarget();
    }

    @Override
    public void stop() {
        // Cleared even while unbound, so no subscriber later receives a stale playing state.
        EventBus.getDefault().removeStickyEvent(StateEvent.class);
        if(playerBinder == null){
            return ;
        }
        Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.STOP_MSG_ID).sendToTarget();
    }

    @Override
    public boolean isStarted() {
        return playerBinder != null && playerBinder.isStarted();
    }

    @Override
    public Object getLastStartObject() {
        return lastStartObject;
    }

    @Override
    public boolean isPaused() {
        return playerBinder != null && playerBinder.isPaused();
    }

    @Override
    public void setPaused(boolean pause) {
        if(playerBinder == null){
            return ;
        }
        Message.obtain(playerBinder.getHandler(), KaraokePlayerAndroidService.PAUSE_MSG_ID, pause).sendToTarget();
    }

    @Override
    public int getDuration() {
        if(playerBinder == null){
            return 0;
        }
        return playerBinder.getDuration();
    }

    @Override
    public float getProgress() {
        if(playerBinder == null){
            return 0;
        }
        return playerBinder.getProgress();
    }

    public void onEventMainThread(StateEvent event){
        // Re-posting as sticky lets subscribers registered later still get the latest state
        // together with this service and its start object.
        event.setKaraokePlayerService(this);
        event.setStartObject(lastStartObject);
        EventBus.getDefault().postSticky(event);
    }

    public void onEventMainThread(final KaraokePlayerAndroidService.SizeEvent event){
        if(lastTextureView == null){
            return ;
        }
        final int videoWidth = event.getWidth();
        final int videoHeight = event.getHeight();
        // Example: 1920x1080 gives 1.7777778. In a 1080x1920 parent, whose proportion is 0.5625,
        // the wider video takes width 1080 and height (int)(1080 / 1.7777778) = 607.
        final float videoProportion = (float) videoWidth / videoHeight;
        lastTextureView.post(new Runnable() {
            @Override
            public void run() {
                // The view may have been detached or replaced between posting and running, so the
                // parent is checked on the UI thread.
                if(lastTextureView == null || !(lastTextureView.getParent() instanceof View)){
                    return ;
                }
                final int screenWidth = ((View)lastTextureView.getParent()).getMeasuredWidth();
                final int screenHeight = ((View) lastTextureView.getParent()).getMeasuredHeight();
                // A video without a size has nothing to fit; an unmeasured parent is measured soon.
                if(videoWidth <= 0 || videoHeight <= 0){
                    return ;
                }
                if(screenWidth <= 0 || screenHeight <= 0){
                    lastTextureView.postDelayed(this, 10);
                    return ;
                }

                final float screenProportion = (float) screenWidth / screenHeight;

                ViewGroup.LayoutParams lp = lastTextureView.getLayoutParams();
                // Aspect fit: a video wider than the parent fills its width; otherwise it fills
                // its height. For example, 640x480 (1.333) in 2000x1000 (2.0) becomes 1333x1000.
                if (videoProportion > screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int) ((float) screenWidth / videoProportion);
                } else {
                    lp.width = (int) (videoProportion * (float) screenHeight);
                    lp.height = screenHeight;
                }
                lastTextureView.setLayoutParams(lp);
            }
        });
    }

    /**
     * Pre-increment, so the ids are 1, 2, 3… and never collide with the -1 returned for no audio.
     */
    private int getNextAudioId(){
        return ++lastAudioId;
    }
}
