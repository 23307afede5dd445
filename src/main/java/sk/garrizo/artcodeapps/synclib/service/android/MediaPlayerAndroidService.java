/*
 * Runs one MediaPlayer on a dedicated looper thread and drives it only through messages handled by
 * PlayerHandler, while clients bound through LocalBinder get a private EventBus that carries
 * StateEvent and SizeEvent updates. onCreate starts that thread and blocks until the handler
 * exists, then registers a call-state listener that sends a pause when the phone rings. Messages
 * are handled one at a time in queue order, so the player, the wake lock and the handler's flags
 * change on that thread, while the binder getters read the cached flags from the caller's thread.
 * onDestroy queues QUIT; once the loop returns, the thread releases the wake lock and the player
 * and calls stopSelf.
 */
package sk.garrizo.artcodeapps.synclib.service.android;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import sk.garrizo.artcodeapps.synclib.service.MediaPlayerService;

public class MediaPlayerAndroidService extends Service {
    private static final String TAG = "MediaPlayerService";


    /**
     * Message codes for handleMessage; the payload in obj is a String data source for START, a
     * Float fraction of the duration for SEEK, a Boolean for PAUSE and a Surface for SET_SURFACE.
     */
    public static final int QUIT_MSG_ID = 1;
    public static final int START_MSG_ID = 2;
    public static final int STOP_MSG_ID = 3;
    public static final int SEEK_MSG_ID = 4;
    public static final int PAUSE_MSG_ID = 5;
    public static final int PROGRESS_MSG_ID = 6;
    public static final int SET_SURFACE_MSG_ID = 7;
    public static final int UNSET_SURFACE_MSG_ID = 8;

    /**
     * Monitor that onCreate waits on until HandlerThread has assigned its handler.
     */
    private final Object handlerLock = new Object();
    private HandlerThread handlerThread;
    /**
     * A private bus rather than the shared default one, so only clients holding this binder
     * receive the player's events.
     */
    private final EventBus eventBus = new EventBus();
    private final LocalBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder, which hands out direct object references and so
        // serves callers in the same process.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler must exist before the phone listener is registered and before clients bind,
        // because both dereference handlerThread.handler.
        handlerThread = new HandlerThread();
        handlerThread.start();
        try {
            synchronized (handlerLock) {
                // wait until the handler thread has created its handler
                while (handlerThread.handler == null)
                    handlerLock.wait();
            }
        } catch (InterruptedException e) {
            // ignore
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // QUIT is queued behind any pending commands, so those still run; player cleanup happens
        // on the handler thread after Looper.loop returns.
        handlerThread.handler.sendEmptyMessage(QUIT_MSG_ID);
        super.onDestroy();
    }

    private class HandlerThread extends Thread {
        private PlayerHandler handler;

        @Override
        public void run() {
            // prepare must come first: the PlayerHandler built below binds to this thread's
            // looper, and the player's listener callbacks are delivered on the looper of the
            // thread that created it.
            Looper.prepare();

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    eventBus.post(new SizeEvent(width, height));
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The completion listener is set before handler is assigned, hence the null
                    // check; completion reuses the STOP path, so the player is reset and the same
                    // stopped state is posted as for an explicit stop.
                    if (handler != null)
                        Message.obtain(handler, STOP_MSG_ID).sendToTarget();
                }
            });

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running during playback; it is acquired on start
            // or resume and released on pause, stop and quit.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaPlayer");

            handler = new PlayerHandler();
            // notifyAll is called under the lock after handler is set, and onCreate re-checks the
            // field in its while loop.
            synchronized (handlerLock) {
                handlerLock.notifyAll();
            }

            // Blocks here, dispatching messages, until QUIT calls looper.quit().
            Looper.loop();

            if (wakeLock.isHeld())
                wakeLock.release();
            mediaPlayer.release();
            stopSelf();
        }
    }

    /**
     * initialized, paused, lastDuration and lastProgress are written only in handleMessage and
     * stopPlayer, and are read by LocalBinder from other threads without a lock.
     */
    public class PlayerHandler extends Handler {
        private boolean initialized = false;
        private boolean paused = true;
        private int lastDuration = 0;
        private float lastProgress = 0;

        private PlayerHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == QUIT_MSG_ID) {
                Looper looper = Looper.myLooper();
                if (looper != null)
                    looper.quit();

            } else if (msg.what == START_MSG_ID) {
                // Resetting first returns the player to idle, which setDataSource requires, and
                // ends any item that was playing.
                stopPlayer();

                try {
                    String dataSource = (String) msg.obj;
                    mediaPlayer.setDataSource(dataSource);
                    // prepare is synchronous, so later messages wait until the source is ready or
                    // fails.
                    mediaPlayer.prepare();
                    // Set only after prepare succeeds, so a failed source leaves the handler
                    // uninitialized and SEEK and PAUSE are then ignored.
                    initialized = true;
                    mediaPlayer.start();
                    paused = false;
                    if (!wakeLock.isHeld())
                        wakeLock.acquire();
                    lastDuration = mediaPlayer.getDuration();
                    eventBus.post(new MediaPlayerService.StateEvent(true, false, true,
                            0));
                    // Starts the 100 ms progress poll; each PROGRESS message schedules the next
                    // while the player is initialized and not paused.
                    sendMessageDelayed(Message.obtain(this, PROGRESS_MSG_ID), 100);

                } catch (IOException e) {
                    Log.e(TAG, "Unable to start media player: " + e.getMessage());
                    // Reported as a stopped item, as at its end.
                    eventBus.post(new MediaPlayerService.StateEvent(false, true, true, 0));
                }

            } else if (msg.what == STOP_MSG_ID) {
                stopPlayer();
                eventBus.post(new MediaPlayerService.StateEvent(false, true, true, 0));

            } else if (msg.what == SEEK_MSG_ID) {
                if (initialized) {
                    float pos = (float) msg.obj;
                    int duration = mediaPlayer.getDuration();
                    // For example, pos 0.25 with a duration of 200000 ms gives seekTo(50000);
                    // lastProgress takes the requested fraction rather than a reading from the
                    // player.
                    int seekPos = (int) (duration * pos);
                    mediaPlayer.seekTo(seekPos);
                    lastProgress = pos;
                    eventBus.post(new MediaPlayerService.StateEvent(true, paused, false,
                            lastProgress));
                }

            } else if (msg.what == PAUSE_MSG_ID) {
                if (initialized) {
                    boolean pause = (Boolean) msg.obj;
                    if (pause) {
                        mediaPlayer.pause();
                        paused = true;
                        if (wakeLock.isHeld())
                            wakeLock.release();
                    } else {
                        if (!wakeLock.isHeld())
                            wakeLock.acquire();
                        mediaPlayer.start();
                        paused = false;
                    }

                    eventBus.post(new MediaPlayerService.StateEvent(true, paused, false,
                            lastProgress));
                    // While paused, this message finds paused set and ends the poll chain; after a
                    // resume it restarts polling.
                    sendMessageDelayed(Message.obtain(this, PROGRESS_MSG_ID), 100);
                }

            } else if (msg.what == PROGRESS_MSG_ID) {
                if (initialized && !paused) {
                    // The float cast comes before the division, so 30000 ms of 120000 ms gives
                    // 0.25 instead of the integer result 0.
                    lastProgress = ((float)mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
                    eventBus.post(new MediaPlayerService.StateEvent(true, paused, false,
                            lastProgress));
                    sendMessageDelayed(Message.obtain(this, PROGRESS_MSG_ID), 100);
                }

            } else if (msg.what == SET_SURFACE_MSG_ID) {
                Surface surface = (Surface) msg.obj;
                mediaPlayer.setSurface(surface);
                // A newly attached surface gets the current video size at once, because
                // onVideoSizeChanged may already have fired for this item.
                if (initialized) {
                    eventBus.post(new SizeEvent(mediaPlayer.getVideoWidth(),
                            mediaPlayer.getVideoHeight()));
                }

            } else if (msg.what == UNSET_SURFACE_MSG_ID) {
                mediaPlayer.setSurface(null);
            }
        }

        private void stopPlayer() {
            // stop is called only on a prepared player. reset always runs, so a source that was
            // set but failed to prepare is dropped too. The flags are cleared either way.
            if (initialized) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            // stopPlayer leaves lastDuration and lastProgress as they were, so the binder keeps
            // reporting the last item's values.
            if (wakeLock.isHeld())
                wakeLock.release();
            initialized = false;
            paused = true;
        }
    }

    /**
     * Every getter returns zero or false until handlerThread and its handler exist.
     */
    public class LocalBinder extends Binder {

        public EventBus getEventBus() {
            return eventBus;
        }

        public PlayerHandler getHandler() {
            return handlerThread == null ? null : handlerThread.handler;
        }

        public boolean isStarted() {
            return getHandler() != null && getHandler().initialized;
        }

        public boolean isPaused() {
            return getHandler() != null && getHandler().paused;
        }

        public int getDuration() {
            if (getHandler() == null)
                return 0;

            return getHandler().lastDuration;
        }

        public float getProgress() {
            if (getHandler() == null)
                return 0;

            return getHandler().lastProgress;
        }
    }

    /**
     * Carries the video width and height from onVideoSizeChanged, or from the player when a
     * surface is set on a prepared item.
     */
    public static class SizeEvent {
        private final int width;
        private final int height;

        public SizeEvent(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only the ringing state sends a message; an answered or ended call sends nothing, so
            // playback stays paused until a client resumes it.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Message.obtain(handlerThread.handler, PAUSE_MSG_ID, true).sendToTarget();
            }
        }
    };

}
