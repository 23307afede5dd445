/*
 * Abstract fragment that shows a media album's tracks in a list, with a player controls bar that
 * hides itself. onCreate reads the album stub and any restored current track, gets the adapter
 * from the subclass and, in landscape, switches to fullscreen. onViewCreated inflates the subclass
 * content, adds a buy-all header and wires taps, touches and the seek bar. Controls stay hidden
 * until playback starts, and each show schedules a hide HIDE_DELAY ms later through
 * VisibilityHandler. onStart requests the full album. The onEventMainThread handlers then apply
 * album data, purchases and player state to the views.
 */
package sk.garrizo.noname.controller.base;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.MediaAlbum;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.model.PlayStoreProduct;
import sk.garrizo.artcodeapps.synclib.model.base.MediaTrack;
import sk.garrizo.artcodeapps.synclib.service.MediaPlayerService;
import sk.garrizo.artcodeapps.synclib.service.event.PurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumRequest;
import sk.garrizo.artcodeapps.synclib.service.request.StartPlayStorePurchaseRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.BasePlayerAdapter;

public abstract class BasePlayerFragment<TModel extends MediaTrack> extends BaseProgressFragment {

    /**
     * Arguments key for the MediaAlbumStub. onCreate requires it, and only the stub's id and
     * localized title are used here.
     */
    protected static final String MEDIA_ALBUM_ARG = "sk.garrizo.noname.MediaAlbumArg";

    /**
     * Saved-state key for currentTrack, so the track survives recreation, such as a rotation.
     */
    private static final String KEY_START_OBJECT = "sk.garrizo.noname.KEY_START_OBJECT";

    private static final long HIDE_DELAY = 3500; // The timeout until the player controllers are hidden

    /**
     * Hides the status and navigation bars while keeping the layout stable. Throughout the class,
     * a set HIDE_NAVIGATION bit is the test for bars being hidden.
     */
    private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Built by the subclass in onCreate, started in onStart and stopped in onStop.
     */
    protected BasePlayerAdapter<TModel> adapter;

    /**
     * The list, title and subtitle are nullable because the layout may omit them, and every use
     * checks for null first.
     */
    @Nullable
    @Bind(R.id.list)
    ListView list;

    @Nullable
    @Bind(R.id.title)
    TextView titleView;

    @Nullable
    @Bind(R.id.subtitle)
    TextView subtitleView;

    @Bind(R.id.player_controls)
    ViewGroup controlsLayout;

    @Bind(R.id.progress)
    SeekBar seekBar;

    @Bind(R.id.btn_play)
    ImageButton playButton;

    protected MediaAlbumStub mediaAlbumStub;

    /**
     * Null until the first MediaAlbumRequest.DataEvent arrives. The buy-all button is only made
     * visible after that, in the same handler.
     */
    protected MediaAlbum mediaAlbum;

    /**
     * Exists only when the list exists; it starts out GONE.
     */
    protected Button buyAllButton;

    @Inject
    protected MediaPlayerService mediaPlayerService;

    /**
     * The track the player is on. It is restored from saved state, replaced by each StateEvent and
     * null whenever playback has not started.
     */
    @Nullable
    protected TModel currentTrack;

    /**
     * A message with what 0 means "hide the controls". Callers remove any pending one before
     * sending, so at most one is pending.
     */
    private final VisibilityHandler controlsVisibilityHandler = new VisibilityHandler();

    /**
     * True only while playback has started. It decides whether controlsLayout may be shown and
     * whether taps and touches affect the hide timer.
     */
    private boolean controlsEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaPlayerService.onCreate();
        mediaAlbumStub = (MediaAlbumStub) getArguments().getSerializable(MEDIA_ALBUM_ARG);
        // Null on first creation. It is set only if onSaveInstanceState stored a track.
        currentTrack = savedInstanceState != null ? (TModel) savedInstanceState.getSerializable(KEY_START_OBJECT) : null;

        // The subclass gets the same saved bundle, so it can restore what adapter.saveState wrote.
        adapter = onCreateAdapter(savedInstanceState);

        // In landscape the fragment starts fullscreen, and the system bars' visibility then drives
        // the controls' visibility.
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            View decorView = getActivity().getWindow().getDecorView();
            decorView.setSystemUiVisibility(FULLSCREEN_FLAGS);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Bars showing again means controls shown. For example, visibility 0 gives (0
                    // & HIDE_NAVIGATION) == 0, so the controls appear and a hide is queued for
                    // 3500 ms later.
                    setControlsVisible((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);

                    // Cancelling first keeps a single pending hide, so each bar change restarts
                    // the full delay.
                    controlsVisibilityHandler.removeMessages(0);
                    if (isControlsVisible()) {
                        controlsVisibilityHandler.sendEmptyMessageDelayed(0, HIDE_DELAY);
                    }
                }

            });
            // SYSTEM_UI_FLAG_FULLSCREEN has no effect before Jelly Bean, so older devices use the
            // window fullscreen flag instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewStub playerViewStub = ButterKnife.findById(view, R.id.content_player);
        if (playerViewStub != null) {
            // inflate replaces the stub with the subclass layout and returns its root, which
            // receives the tap listener.
            playerViewStub.setLayoutResource(getContentLayoutId());
            playerViewStub.inflate().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps do nothing while playback has not started.
                    if (controlsEnabled) {
                        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                            View decorView = getActivity().getWindow().getDecorView();
                            // In landscape a tap only hides visible bars. When the bars are
                            // hidden, the system shows them on touch, and the listener from
                            // onCreate then shows the controls.
                            if ((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                decorView.setSystemUiVisibility(FULLSCREEN_FLAGS);
                            }
                        } else {
                            // In portrait a tap toggles the controls. If they are now shown, the
                            // hide delay starts over.
                            setControlsVisible(!isControlsVisible());

                            controlsVisibilityHandler.removeMessages(0);
                            if (isControlsVisible()) {
                                controlsVisibilityHandler.sendEmptyMessageDelayed(0, HIDE_DELAY);
                            }
                        }
                    }
                }
            });
        }

        super.onViewCreated(view, savedInstanceState);
        // The loading overlay stays up until the album DataEvent hides it.
        setProgressVisible(true);

        // Pressing the controls cancels the pending hide, and lifting the finger queues a new one.
        // Returning false lets the buttons and seek bar still handle the touch.
        View.OnTouchListener controlsTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (controlsEnabled) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            controlsVisibilityHandler.removeMessages(0);
                            break;
                        case MotionEvent.ACTION_UP:
                            controlsVisibilityHandler.sendEmptyMessageDelayed(0, HIDE_DELAY);
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }

        };
        controlsLayout.setOnTouchListener(controlsTouchListener);
        // Touches on a button or the seek bar go to that child, not the parent layout, so every
        // descendant needs the listener.
        setTouchEventsForAllChildrenRecursively(controlsLayout, controlsTouchListener);

        if (list != null) {
            // Inflated against the list for layout params but not attached; addHeaderView attaches
            // it.
            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_player, list, false);
            buyAllButton = ButterKnife.findById(headerView, R.id.btn_buy_all);
            buyAllButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBuyAllClick();
                }

            });
            buyAllButton.setVisibility(View.GONE);
            // The header cannot be selected and shifts adapter positions by one. That is why
            // onTrackClick subtracts one and refreshListScroll adds one.
            list.addHeaderView(headerView, null, false);

            // The footer is added only on KitKat or later, and only on devices without a permanent
            // menu key.
            if (!ViewConfiguration.get(getActivity()).hasPermanentMenuKey() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_list, list, false);
                list.addFooterView(footerView, null, false);
            }

            // Headers and footers are added before setAdapter, which ListView requires before
            // KitKat.
            list.setAdapter(adapter);
        }
        if (titleView != null) {
            titleView.setText(mediaAlbumStub.getLocalizations().get().getTitle());
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            private boolean resumeOnSeek;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is sent as a fraction of max. With max 1000000 from the StateEvent
                    // handler, progress 250000 gives 0.25.
                    mediaPlayerService.setProgress(((float) progress) / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses while dragging, and onStopTrackingTouch resumes it only if it
                // was playing when the drag began.
                resumeOnSeek = !mediaPlayerService.isPaused();
                mediaPlayerService.setPaused(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (resumeOnSeek) {
                    mediaPlayerService.setPaused(false);
                }
            }

        });

        // Forcing the disabled, hidden state first matters because setControlsEnabled returns
        // early when nothing changes. A restored track therefore still shows the controls and
        // queues a hide.
        controlsEnabled = false;
        controlsLayout.setVisibility(View.GONE);
        controlsVisibilityHandler.removeMessages(0);
        setControlsEnabled(currentTrack != null);
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.start();
        // The album arrives in onEventMainThread(MediaAlbumRequest.DataEvent). Continuing after
        // the cache is turned off when isFromBackStack() is true.
        requestExecutorService.execute(new MediaAlbumRequest(mediaAlbumStub.getId())
                .useCache(true)
                .continueAfterCache(!isFromBackStack()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            adapter.saveState(outState);
        }
        // Stored only when set, so onCreate reads back null otherwise.
        if (currentTrack != null) {
            outState.putSerializable(KEY_START_OBJECT, currentTrack);
        }
    }

    @Override
    public int getOrientation() {
        // The sensor decides orientation, so rotating switches between the portrait toggle and
        // landscape fullscreen.
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    @Override
    public void onStop() {
        adapter.stop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Dropping the pending hide stops it from touching views once they are gone.
        controlsVisibilityHandler.removeMessages(0);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The system bars listener that onCreate set on the activity's window must not call into
        // this fragment once it is gone.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        super.onDestroy();
    }

    @Override
    protected void onAgainButtonClick() {
        // The retry request sets no cache options.
        requestExecutorService.execute(new MediaAlbumRequest(mediaAlbumStub.getId()));
    }

    public void onEventMainThread(MediaAlbumRequest.DataEvent event) {
        mediaAlbum = event.getMediaAlbum();
        if (buyAllButton != null) {
            // Hidden first, so an album that is no longer eligible drops a stale button.
            buyAllButton.setVisibility(View.GONE);
            // Shown only if the album is locked, the subclass reports some track still locked and
            // a Play Store product exists. The label is then formatted with the product's price.
            if (mediaAlbum.isLocked() && !areAllTracksUnlocked(this.mediaAlbum)) {
                PlayStoreProduct product = mediaAlbum.getContentLocker().getPlayStoreProduct();
                if (product != null) {
                    buyAllButton.setVisibility(View.VISIBLE);
                    buyAllButton.setText(getString(R.string.btn_buy_all, product.getPrice()));
                }
            }
        }
        // The current track is reapplied now that album data exists, and the loading overlay is
        // removed.
        adapter.setCurrentTrack(currentTrack);
        setProgressVisible(false);
    }

    public void onEventMainThread(PurchaseCreatedEvent event) {
        // Reloading the album after a purchase updates the lock states.
        requestExecutorService.execute(new MediaAlbumRequest(mediaAlbumStub.getId()));
    }

    @OnItemClick(R.id.list)
    @Nullable
    public void onTrackClick(int index) {
        // The list has a header view, so positions are shifted by one
        index--;
        // A locked track opens the options dialog and a downloaded one starts playing at this
        // index. Otherwise the track is downloaded.
        TModel selectedItem = adapter.getItem(index);
        if (selectedItem.isLocked()) {
            adapter.showOptionsDialog(selectedItem);
        } else if (adapter.isItemDownloaded(selectedItem)) {
            startPlayer(index);
        } else {
            adapter.downloadItem(selectedItem);
        }
    }

    @OnClick(R.id.btn_play)
    public void onPlayClick() {
        mediaPlayerService.setPaused(!mediaPlayerService.isPaused());
    }

    @OnClick(R.id.btn_previous)
    public void onPreviousClick() {
        mediaPlayerService.startPrevious();
    }

    @OnClick(R.id.btn_next)
    public void onNextClick() {
        mediaPlayerService.startNext();
    }

    public void onBuyAllClick() {
        // Does nothing once the album is unlocked.
        if (mediaAlbum.isLocked()) {
            requestExecutorService.execute(new StartPlayStorePurchaseRequest(mediaAlbum.getContentLocker()));
        }
    }

    public void onEventMainThread(BasePlayerAdapter.StartPlayingEvent event) {
        // The adapter asks for playback to start at this position.
        startPlayer(event.getPosition());
    }

    public void onEventMainThread(MediaPlayerService.StateEvent event) {
        if (seekBar != null) {
            // A large max lets the float progress map to an int with fine steps. For example,
            // progress 0.5 becomes 500000.
            seekBar.setMax(1000000);
            seekBar.setProgress((int) (event.getProgress() * seekBar.getMax()));
        }
        // The icon shows the action a tap will take: play while paused, pause while playing.
        playButton.setImageResource(event.isPaused()
                ? R.drawable.btn_play
                : R.drawable.btn_pause);
        if (!event.isStarted()) {
            setSubtitle(R.string.text_not_playing);
        }
        // Replaced by null when playback has not started, so stopping clears the adapter's current
        // track.
        currentTrack = (TModel) event.getStartObject();
        if (!event.isStarted()) {
            currentTrack = null;
        }
        adapter.setCurrentTrack(currentTrack);
        setControlsEnabled(event.isStarted());

        // The list scrolls only when the track changes, not on every progress update.
        if (event.isItemChanged()) {
            refreshListScroll();
        }
    }

    protected void refreshListScroll() {
        if (list != null) {
            // A negative index means no current track. Otherwise one is added for the header, so
            // track 2 scrolls to row 3.
            int startIndex = adapter.getCurrentTrackIndex();
            if (startIndex >= 0) {
                list.smoothScrollToPosition(startIndex + 1);
            }
        }
    }

    protected void setControlsEnabled(boolean enabled) {
        // The early return keeps repeated StateEvents from restarting the hide timer on each
        // update.
        if (enabled == controlsEnabled) {
            return;
        }
        controlsEnabled = enabled;
        if (!enabled) {
            controlsLayout.setVisibility(View.GONE);
            controlsVisibilityHandler.removeMessages(0);
        } else {
            controlsLayout.setVisibility(View.VISIBLE);
            controlsVisibilityHandler.sendEmptyMessageDelayed(0, HIDE_DELAY);
        }
    }

    protected boolean isControlsVisible() {
        return controlsLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * controlsLayout changes only while enabled, but the landscape bars are always synced. Setting
     * visibility 0 clears all flags, which shows the bars.
     */
    protected void setControlsVisible(boolean visible) {
        if (visible) {
            if (controlsEnabled) {
                controlsLayout.setVisibility(View.VISIBLE);
            }
            if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                View decorView = getActivity().getWindow().getDecorView();
                if ((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                    decorView.setSystemUiVisibility(0);
                }
            }
        } else {
            if (controlsEnabled) {
                controlsLayout.setVisibility(View.GONE);
            }
            if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                View decorView = getActivity().getWindow().getDecorView();
                if ((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    decorView.setSystemUiVisibility(FULLSCREEN_FLAGS);
                }
            }
        }
    }

    protected void setSubtitle(int resId) {
        if (subtitleView != null) {
            subtitleView.setText(resId);
        }
    }

    protected void setSubtitle(String subtitle) {
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
        }
    }

    /**
     * Walks every descendant depth-first, so nested groups get the listener too.
     */
    private void setTouchEventsForAllChildrenRecursively(ViewGroup parent, View.OnTouchListener listener) {
        int childrenCount = parent.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            View child = parent.getChildAt(i);
            child.setOnTouchListener(listener);
            if (child instanceof ViewGroup) {
                setTouchEventsForAllChildrenRecursively((ViewGroup) child, listener);
            }
        }
    }

    /**
     * Called once from onCreate with the saved state, before any view exists.
     */
    protected abstract BasePlayerAdapter<TModel> onCreateAdapter(Bundle savedInstanceState);

    /**
     * Layout inflated into the R.id.content_player stub.
     */
    protected abstract int getContentLayoutId();

    /**
     * startIndex is an adapter index with the header already removed.
     */
    protected abstract void startPlayer(int startIndex);

    /**
     * Together with the album's lock, this decides whether the buy-all button is shown.
     */
    protected abstract boolean areAllTracksUnlocked(MediaAlbum mediaAlbum);

    /**
     * Created with the field, so it posts to the looper of the thread that creates the fragment.
     */
    private class VisibilityHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Skipped once the fragment is detached, since hiding touches the activity window.
            if (getActivity() != null) {
                setControlsVisible(false);
            }
        }

    }

}
