/*
 * Wraps MediaPlayerAndroidService, a bound Android service, as a player of a playlist of paths,
 * talking to it through messages posted to its handler. The display is either a SurfaceView or a
 * TextureView; setting one clears the other, and the chosen surface is sent to the service when it
 * appears and unset when it goes. start, startNext and startPrevious keep playingIndex and the
 * copied path and object lists in step with the path last sent. State events arriving on the
 * service bus are re-posted sticky on the default EventBus, and when an item ends the next one is
 * started automatically. Size events resize whichever view is current.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.service.MediaPlayerService;
import sk.garrizo.artcodeapps.synclib.service.android.MediaPlayerAndroidService;

public class MediaPlayerServiceImpl implements MediaPlayerService {

    private final Context context;
    private MediaPlayerAndroidService.LocalBinder playerBinder;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerBinder = (MediaPlayerAndroidService.LocalBinder)service;
            // A plain register, so sticky size or state events posted before binding are not
            // replayed here.
            playerBinder.getEventBus().register(MediaPlayerServiceImpl.this);
            // The surface was created before the binder existed, so it is sent now from whichever
            // view is current; at most one of the two is set.
            if(sendSurfaceOnBind){
                if(lastSurfaceView != null){
                    Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.SET_SURFACE_MSG_ID, lastSurfaceView.getHolder().getSurface()).sendToTarget();
                }else if(lastTextureView != null){
                    Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.SET_SURFACE_MSG_ID, new Surface(lastTextureView.getSurfaceTexture())).sendToTarget();
                }
            }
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
     * Work queued by runAfterCreated while unbound; it runs once on connection and is cleared in
     * onDestroy.
     */
    private final List<Runnable> afterCreatedRunnables = new ArrayList<>();
    private SurfaceView lastSurfaceView;
    private TextureView lastTextureView;
    private SurfaceHolder.Callback lastSurfaceCallback;
    /**
     * True when a surface appeared before the service was ready; onServiceConnected sends it and
     * setSurfaceView or setTextureView reset it.
     */
    private boolean sendSurfaceOnBind;
    private boolean bound;

    private String lastStartPath;
    private Object lastStartObject;

    /**
     * Index into startPathsList of the item last sent to the service, or -1 when no playlist is
     * active; stop and the end of a playlist reset it.
     */
    private int playingIndex = -1;
    /**
     * Copies of the caller's lists, of equal length after start, so an index is valid in both.
     */
    private final List<String> startPathsList = new ArrayList<>();
    private final List<Object> startObjectsList = new ArrayList<>();

    @Inject
    public MediaPlayerServiceImpl(Context context){
        this.context = context;
    }

    @Override
    public void onCreate() {
        // startService keeps the service alive independently of the binding, and flags 0 mean the
        // bind connects to the started instance rather than creating one.
        if(playerBinder == null){
            Intent intent = new Intent(context, MediaPlayerAndroidService.class);
            context.startService(intent);
            context.bindService(intent, serviceConnection, 0);
            bound = true;
        }
    }

    @Override
    public void onDestroy() {
        // The views are released after stop and before unbinding, so UNSET_SURFACE still reaches
        // the handler.
        stop();
        setSurfaceView(null);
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
            Intent intent = new Intent(context, MediaPlayerAndroidService.class);
            context.unbindService(serviceConnection);
            context.stopService(intent);
        }
    }

    @Override
    public void runAfterCreated(Runnable runnable) {
        if(playerBinder != null){
            runnable.run();
        }else{
            afterCreatedRunnables.add(runnable);
        }
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        // The callback has to be removed from the holder, or it would keep sending surfaces for a
        // view no longer in use.
        if(lastSurfaceView != null && lastSurfaceCallback != null){
            lastSurfaceView.getHolder().removeCallback(lastSurfaceCallback);
        }

        // Both view fields are cleared, so after this call at most the new surface view is
        // current.
        lastTextureView = null;
        lastSurfaceView = null;
        lastSurfaceCallback = null;
        sendSurfaceOnBind = false;
        // A null view tells a bound service to drop its surface; while unbound there is nothing to
        // tell.
        if(surfaceView == null){
            if(playerBinder == null){
                return;
            }
            Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.UNSET_SURFACE_MSG_ID).sendToTarget();
            return;
        }
        lastSurfaceView = surfaceView;
        lastSurfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Called when the holder's surface exists. If the service is not yet bound, the
                // surface is left for onServiceConnected.
                if(playerBinder == null || playerBinder.getHandler() == null){
                    sendSurfaceOnBind = true;
                }else{
                    Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.SET_SURFACE_MSG_ID, surfaceHolder.getSurface()).sendToTarget();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The service must stop drawing into the surface before it goes away; while
                // unbound, no surface was ever handed over.
                if(playerBinder == null || playerBinder.getHandler() == null){
                    return;
                }
                Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.UNSET_SURFACE_MSG_ID).sendToTarget();
            }
        };
        surfaceView.getHolder().addCallback(lastSurfaceCallback);
    }

    @Override
    public void setTextureView(TextureView textureView) {
        // Mirrors setSurfaceView: any surface-view callback is detached first, so only the texture
        // view remains current.
        if(lastSurfaceView != null && lastSurfaceCallback != null){
            lastSurfaceView.getHolder().removeCallback(lastSurfaceCallback);
        }

        lastSurfaceView = null;
        lastTextureView = null;
        lastSurfaceCallback = null;
        sendSurfaceOnBind = false;
        if(textureView == null){
            if(playerBinder == null){
                return;
            }
            Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.UNSET_SURFACE_MSG_ID).sendToTarget();
            return;
        }
        lastTextureView = textureView;
        // Each available SurfaceTexture is wrapped in a new Surface for the service, both here and
        // in onServiceConnected.
        lastTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if(playerBinder == null || playerBinder.getHandler() == null){
                    sendSurfaceOnBind = true;
                }else{
                    Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.SET_SURFACE_MSG_ID, new Surface(surface)).sendToTarget();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture, so the service
                // drops its surface first, as for the surface view.
                if(playerBinder != null && playerBinder.getHandler() != null){
                    Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.UNSET_SURFACE_MSG_ID).sendToTarget();
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    @Override
    public void start(int startIndex, List<String> startPaths, List<Object> startObjects) {
        if(playerBinder == null){
            return;
        }
        // The lists are replaced only when bound, since the early return above leaves the previous
        // playlist untouched.
        startPathsList.clear();
        startPathsList.addAll(startPaths);
        startObjectsList.clear();
        // Start objects are aligned to the paths: missing ones become null and extras are dropped.
        // Example: 3 paths with 1 object give [o0, null, null].
        for (int i = 0; i < startPathsList.size(); i++) {
            if (i < startObjects.size()) {
                startObjectsList.add(startObjects.get(i));
            } else {
                startObjectsList.add(null);
            }
        }
        // startIndex must be non-negative. An index past the end stores the lists but sends
        // nothing and leaves playingIndex unchanged.
        if(startIndex < startPathsList.size()){
            playingIndex = startIndex;
            lastStartPath = startPathsList.get(startIndex);
            lastStartObject = startObjectsList.get(startIndex);
            Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.START_MSG_ID, lastStartPath).sendToTarget();
        }
    }

    @Override
    public void start(String path, Object startObject) {
        // A one-item playlist, so startNext and startPrevious do nothing afterwards.
        start(0, Collections.singletonList(path), Collections.singletonList(startObject));
    }

    @Override
    public void startNext() {
        // Does nothing without an active playlist or on its last item. Example: with 3 paths at
        // index 2, 2 + 1 >= 3 returns.
        if(playingIndex < 0 || playingIndex + 1 >= startPathsList.size() || playerBinder == null){
            return;
        }
        playingIndex++;
        lastStartPath = startPathsList.get(playingIndex);
        lastStartObject = startObjectsList.get(playingIndex);
        Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.START_MSG_ID, lastStartPath).sendToTarget();
    }

    @Override
    public void startPrevious() {
        // At index 0, or with no playlist (-1), there is no previous item.
        if(playingIndex <= 0 || playerBinder == null){
            return;
        }
        playingIndex--;
        lastStartPath = startPathsList.get(playingIndex);
        lastStartObject = startObjectsList.get(playingIndex);
        Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.START_MSG_ID, lastStartPath).sendToTarget();
    }

    @Override
    public void stop() {
        // The playlist is cleared even while unbound, so a late item-changed state cannot start a
        // following track.
        EventBus.getDefault().removeStickyEvent(StateEvent.class);
        playingIndex = -1;
        startPathsList.clear();
        startObjectsList.clear();
        if(playerBinder == null){
            return ;
        }
        Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.STOP_MSG_ID).sendToTarget();
    }

    @Override
    public boolean isStarted() {
        return playerBinder != null && playerBinder.isStarted();
    }

    @Override
    public String getLastStartPath() {
        return lastStartPath;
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
        Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.PAUSE_MSG_ID, pause).sendToTarget();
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

    @Override
    public void setProgress(float progress) {
        if(playerBinder == null){
            return;
        }
        Message.obtain(playerBinder.getHandler(), MediaPlayerAndroidService.SEEK_MSG_ID, progress).sendToTarget();
    }

    /**
     * Called on the main thread for states posted on the service bus. Each one is re-posted sticky
     * with this service and the current start object.
     */
    public void onEventMainThread(StateEvent event){
        event.setMediaPlayerService(this);
        event.setStartObject(lastStartObject);
        EventBus.getDefault().postSticky(event);
        // An item that ended (not started, item changed) advances the playlist. Past the last
        // item, the playlist state is reset as in stop, without sending STOP.
        if(!event.isStarted() && event.isItemChanged()){
            if(playingIndex + 1 < startPathsList.size()) {
                startNext();
            } else {
                playingIndex = -1;
                startPathsList.clear();
                startObjectsList.clear();
            }
        }
    }

    /**
     * Only the view that is current when the event arrives gets resized; with no view the size is
     * ignored.
     */
    public void onEventMainThread(MediaPlayerAndroidService.SizeEvent event){
        if(lastSurfaceView != null){
            resizeVideoView(lastSurfaceView, event.getWidth(), event.getHeight());
        }else if(lastTextureView != null){
            resizeVideoView(lastTextureView, event.getWidth(), event.getHeight());
        }
    }

    private static void resizeVideoView(final View view, final int videoWidth, final int videoHeight) {
        // Computed before the size checks below; a zero height yields a non-finite proportion, but
        // it is only used after those checks pass.
        final float videoProportion = (float) videoWidth / videoHeight;
        view.post(new Runnable() {
            @Override
            public void run() {
                if(view == null || !(view.getParent() instanceof View)){
                    return ;
                }
                final int screenWidth = ((View) view.getParent()).getMeasuredWidth();
                final int screenHeight = ((View) view.getParent()).getMeasuredHeight();
                // A media without a video size (audio only) has nothing to fit; an unmeasured
                // parent is measured soon.
                if(videoWidth <= 0 || videoHeight <= 0){
                    return;
                }
                if(screenWidth <= 0 || screenHeight <= 0){
                    view.postDelayed(this, 10);
                    return;
                }
                final float screenProportion = (float) screenWidth / screenHeight;

                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Fits the video inside the parent keeping its proportion. Example: 1280x720
                // (1.778) in 1000x1000 (1.0) becomes 1000x562.
                if (videoProportion > screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int) ((float) screenWidth / videoProportion);
                } else {
                    lp.width = (int) (videoProportion * (float) screenHeight);
                    lp.height = screenHeight;
                }
                view.setLayoutParams(lp);
            }
        });
    }
}
