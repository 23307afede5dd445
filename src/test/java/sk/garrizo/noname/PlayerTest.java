/*
 * Drives the app's player screens through the UI against the test server. The tests cover the
 * album pages, track downloads with progress, and playing along a list with pause, seek, previous
 * and next. They also cover the track options, a track that fails to prepare, failed downloads,
 * albums from the store without the server, video on a texture view and the teardown of the media
 * service. rows() turns each visible list row into its shown texts joined by |, and each wait uses
 * host.runUntil with WAIT as its limit. Tests that change a served file in content write it back
 * in finally.
 */
package sk.garrizo.noname;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.codejargon.feather.Key;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.service.MediaPlayerService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.android.MediaPlayerAndroidService;
import sk.garrizo.artcodeapps.synclib.service.event.RequestExecutorStateEvent;
import sk.garrizo.artcodeapps.synclib.service.request.FileDownloadRequest;
import sk.garrizo.noname.adapter.BasePlayerAdapter;

import standin.HostMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTest {

    /**
     * Time limit in milliseconds for each runUntil wait.
     */
    private static final int WAIT = 20000;

    private ListView list() {
        // Picks a ListView that is at least partly on screen. getGlobalVisibleRect is false for a
        // list on a pager page that is not shown.
        return host.find(ListView.class, v -> v instanceof ListView && v.getGlobalVisibleRect(new Rect()));
    }

    /** The shown texts of each row of the list on the screen, joined by "|". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        // A null list gives no rows, so a wait such as rows().size() > 1 keeps waiting instead of
        // failing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i), new StringBuilder()).toString());
        }
        return rows;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped with all its children, and empty texts add
        // nothing, so a row reads as, for example, Audio album One|2 tracks.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Taps a view a moment after the last tap (the app ignores a second tap in the same frame). */
    private void tap(String id) {
        host.run(100);
        host.click(id);
    }

    /** Opens the options of row n. */
    private void options(int row) {
        // Clicks the row's own options button rather than the row, so no item click runs.
        list().getChildAt(row).findViewById(R.id.btn_options).performClick();
        assertTrue(host.runUntil(() -> host.find("btn_option1") != null, WAIT));
    }

    private boolean downloaded(int row) {
        // A row counts as downloaded when its download icon is GONE.
        return list().getChildAt(row).findViewById(R.id.img_download).getVisibility() == View.GONE;
    }

    /** Taps the track in that row to download it, waits for its file and taps it again to play it. */
    private void downloadAndPlay(int row) {
        host.clickItem(row);
        assertTrue(host.runUntil(() -> downloaded(row), WAIT));
        host.clickItem(row);
    }

    private HostMediaPlayer player() {
        // Looked up on each call rather than kept, since the service may create a new player.
        return (HostMediaPlayer) shadowOf(host.getMediaPlayer());
    }

    private boolean playing(DataSource source) {
        // The data source tells tracks apart, as each track is set from its own file.
        return player().getState() == ShadowMediaPlayer.State.STARTED && player().getDataSource().equals(source);
    }

    /** Opens album n of the page (0 audio, 1 video) and waits for its tracks. */
    private void openAlbum(int page, int n, String firstTrack) {
        host.startApp();
        host.run(500);
        host.click("btn_player");
        assertTrue(host.runUntil(() -> rows().size() > 1, WAIT));
        // btn_action2 selects the audio page and btn_action3 the video page. Row 0 of an album is
        // a header, so its first track is row 1 and starts with 1. and the track title.
        host.click(page == 0 ? "btn_action2" : "btn_action3");
        host.run(1000);
        host.clickItem(n);
        assertTrue(host.runUntil(() -> rows().size() > 1 && rows().get(1).startsWith("1. " + firstTrack), WAIT));
    }

    /** Holds the download of the bg executor at each of its progress events. */
    public static class HoldAtProgress {
        private final RequestExecutorService executor;
        /**
         * volatile because onEvent may run on the executor's thread while the test thread reads
         * this field in runUntil.
         */
        private volatile FileDownloadRequest.ProgressEvent last;

        HoldAtProgress(RequestExecutorService executor) {
            this.executor = executor;
        }

        public void onEvent(FileDownloadRequest.ProgressEvent event) {
            last = event;
            // Pausing bg at each progress event holds the download at that point, so the test can
            // see the row show that percentage before it resumes the executor.
            executor.setPaused(true);
        }
    }

    @Test
    public void albumPagesListTheAudioAndVideoAlbumsAndOpenTheirPlayers() {
        host.startApp();
        host.run(500);
        host.click("btn_player");
        // The audio page comes first with btn_action2 selected, and album One is row 0.
        assertTrue(host.runUntil(() -> rows().contains("Audio album Two|2 tracks"), WAIT));
        assertEquals("Audio album One|2 tracks", rows().get(0));
        assertTrue(host.find("btn_action2").isSelected());

        host.click("btn_action3");
        assertTrue(host.runUntil(() -> rows().contains("Video album One|1 videos"), WAIT));
        assertTrue(rows().contains("Video album Two|2 videos"));
        assertTrue(host.find("btn_action3").isSelected());
        host.clickItem(1);
        // Video album Two opens with its first clip and a surface for the picture.
        assertTrue(host.runUntil(() -> rows().contains("1. Clip Two|00:04") && host.find("surface") != null, WAIT));
        assertEquals("Video album Two", text("title"));

        host.back();
        assertTrue(host.runUntil(() -> rows().contains("Video album Two|2 videos"), WAIT));
        // The page is changed through the pager itself, and the audio button must then be shown as
        // selected.
        host.find(ViewPager.class, v -> v instanceof ViewPager).setCurrentItem(0);
        assertTrue(host.runUntil(() -> rows().contains("Audio album One|2 tracks"), WAIT));
        assertTrue(host.find("btn_action2").isSelected());
        host.clickItem(0);
        // A locked track shows (locked) and its price, and the audio player shows an image view
        // where the video player has a surface.
        assertTrue(host.runUntil(() -> rows().contains("2. Song Two (locked)|€0.99|00:03") && host.find("image") != null, WAIT));
    }

    @Test
    public void aTrackDownloadsWithItsProgressThenPlaysAlongTheList() throws Exception {
        openAlbum(0, 1, "Song Three");
        // bg is the executor that runs downloads, fetched from the library's injector by its named
        // key.
        RequestExecutorService bg = SynclibInjector.get().instance(Key.of(RequestExecutorService.class, "bg"));
        MediaPlayerService service = instance(MediaPlayerService.class);
        // A file of several reads, so that the download reports its progress more than once.
        File song = new File(content, "files/audio-104-en.wav");
        byte[] original = Files.readAllBytes(song.toPath());
        // The zero bytes are written back to the original content in finally.
        Files.write(song.toPath(), new byte[300000]);
        HoldAtProgress hold = new HoldAtProgress(bg);
        bg.getEventBus().register(hold);
        try {
            host.clickItem(2);
            // The first progress event pauses bg, and row 2 must show 0% while it is held.
            assertTrue(host.runUntil(() -> hold.last != null && rows().get(2).equals("2. Song Four|0%|00:02"), WAIT));
            FileDownloadRequest.ProgressEvent shown;
            // Each round waits 50 ms so the row can redraw, resumes bg and waits for the next
            // event, which pauses it again. The loop ends at the first event with done * 100 >=
            // total. With done 4096 of 300000, for example, 409600 >= 300000 ends the loop.
            do {
                FileDownloadRequest.ProgressEvent before = hold.last;
                host.run(50);
                bg.setPaused(false);
                assertTrue(host.runUntil(() -> hold.last != before, WAIT));
                shown = hold.last;
            } while (shown.getDone() * 100 < shown.getTotal());
            // The percent is truncated as the row shows it: 4096 / 300000 * 100 is 1.365, shown as
            // 1%.
            String percent = (int) (((float) shown.getDone() / shown.getTotal()) * 100) + "%";
            assertTrue(host.runUntil(() -> rows().get(2).equals("2. Song Four|" + percent + "|00:02"), WAIT));
        } finally {
            // Unregistered before unpausing, so later progress events no longer pause bg and the
            // download can finish.
            bg.getEventBus().unregister(hold);
            bg.setPaused(false);
            Files.write(song.toPath(), original);
        }
        assertTrue(host.runUntil(() -> downloaded(2) && rows().get(2).equals("2. Song Four|00:02"), WAIT));
        // Only row 2 was downloaded, so row 1 still shows its download icon.
        assertFalse(downloaded(1));

        // Only the second track is downloaded: tapping it plays it.
        host.clickItem(2);
        assertTrue(host.runUntil(() -> "Song Four".equals(text("subtitle")) && service.isStarted(), WAIT));
        // Kept to tell later whether Song Four is the track playing.
        DataSource four = player().getDataSource();
        downloadAndPlay(1);
        assertTrue(host.runUntil(() -> "Song Three".equals(text("subtitle")) && !playing(four), WAIT));
        DataSource three = player().getDataSource();

        // btn_play toggles. The first click pauses, and after tap's 100 ms the second resumes the
        // same track.
        host.click("btn_play");
        assertTrue(host.runUntil(() -> service.isPaused() && player().getState() == ShadowMediaPlayer.State.PAUSED, WAIT));
        tap("btn_play");
        assertTrue(host.runUntil(() -> playing(three), WAIT));

        SeekBar seekBar = (SeekBar) host.find("progress");
        // x lies at 75% of the bar's width between its paddings, so a down and up there seeks to
        // three quarters of the track.
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x,
                    seekBar.getHeight() / 2f, 0));
        }
        // Waits until both the raw position of the host player and the bar's progress show the
        // seek took effect.
        assertTrue(host.runUntil(() -> player().getCurrentPositionRaw() >= 3500 && seekBar.getProgress() >= 700000, WAIT));
        // The end of the track starts the next one.
        assertTrue(host.runUntil(() -> playing(four) && "Song Four".equals(text("subtitle")), WAIT));

        // The controls may be hidden, and tapping the image shows them before previous and next
        // are used.
        if (host.find("player_controls") == null) {
            host.click("image");
        }
        tap("btn_previous");
        assertTrue(host.runUntil(() -> playing(three) && "Song Three".equals(text("subtitle")), WAIT));
        tap("btn_next");
        assertTrue(host.runUntil(() -> playing(four) && "Song Four".equals(text("subtitle")), WAIT));
        // The end of the last track ends the playing.
        assertTrue(host.runUntil(() -> !service.isStarted() && host.find("player_controls") == null, WAIT));
    }

    @Test
    public void trackOptionsDeleteWithConfirmationAndStartAndPlayingGoesOnAfterTheScreen() {
        openAlbum(0, 1, "Song Three");
        MediaPlayerService service = instance(MediaPlayerService.class);
        options(1);
        // With nothing downloaded, the options of row 1 offer Download and Download all, and
        // Download all fetches both tracks.
        assertEquals("Download", text("btn_option1"));
        assertEquals("Download all", text("btn_option2"));
        host.click("btn_option2");
        assertTrue(host.runUntil(() -> downloaded(1) && downloaded(2), WAIT));

        options(1);
        // Once the track is downloaded, option 2 becomes Delete, which asks for confirmation. Yes
        // deletes only row 1's file.
        assertEquals("Delete", text("btn_option2"));
        host.click("btn_option2");
        assertTrue(host.runUntil(() -> host.find("btn_yes") != null && host.find("btn_option2") == null, WAIT));
        assertEquals("Delete the downloaded file?", text("text_confirmation"));
        host.click("btn_yes");
        assertTrue(host.runUntil(() -> host.find("btn_yes") == null && !downloaded(1), WAIT));
        assertTrue(downloaded(2));

        options(2);
        assertEquals("Play", text("btn_option1"));
        // Play in the options of a downloaded track starts it as a tap would.
        host.click("btn_option1");
        assertTrue(host.runUntil(() -> "Song Four".equals(text("subtitle")) && service.isStarted(), WAIT));
        DataSource four = player().getDataSource();

        host.back();
        assertTrue(host.runUntil(() -> rows().contains("Audio album Two|2 tracks"), WAIT));
        // After the album screen is left, the service still plays Song Four.
        assertTrue(service.isStarted() && playing(four));
    }

    @Test
    public void aTrackThatFailsToPrepareLeavesThePlayerReadyForTheNextTrack() throws Exception {
        openAlbum(0, 1, "Song Three");
        File song = new File(content, "files/audio-103-en.wav");
        byte[] original = Files.readAllBytes(song.toPath());
        // Both tracks are downloaded while the file is damaged, and the original is written back
        // at once. The copy on the device keeps the damaged bytes.
        Files.write(song.toPath(), "damaged".getBytes()); // a download that holds no media
        try {
            options(1);
            host.click("btn_option2");
            assertTrue(host.runUntil(() -> downloaded(1) && downloaded(2), WAIT));
        } finally {
            Files.write(song.toPath(), original);
        }

        // Tapping the damaged track fails to prepare. The next track must still reach STARTED, so
        // the failure has left the player usable.
        host.clickItem(1);
        host.run(500);
        host.clickItem(2);
        assertTrue(host.runUntil(() -> "Song Four".equals(text("subtitle"))
                && player().getState() == ShadowMediaPlayer.State.STARTED, WAIT));
    }

    @Test
    public void theServiceDestroyedWhileATrackPlaysReleasesItsPlayerThoughAProgressMessageWasDue() {
        openAlbum(0, 1, "Song Three");
        MediaPlayerService service = instance(MediaPlayerService.class);
        downloadAndPlay(1);
        assertTrue(host.runUntil(() -> service.isStarted() && player().getState() == ShadowMediaPlayer.State.STARTED, WAIT));
        HostMediaPlayer playing = player();
        MediaPlayerAndroidService android = host.getService(MediaPlayerAndroidService.class);
        // The service's handler looper, reached through its local binder, is the player thread
        // whose messages are held below.
        Looper looper = ((MediaPlayerAndroidService.LocalBinder) android.onBind(null)).getHandler().getLooper();

        shadowOf(looper).pause(); // the player thread is busy while its progress message falls due
        host.run(200);
        host.restartApp(); // destroys the service, which queues its quit behind it
        shadowOf(looper).unPause();
        // END is the state the shadow player takes once it is released.
        assertTrue(host.runUntil(() -> playing.getState() == ShadowMediaPlayer.State.END, WAIT));
    }

    @Test
    public void aLockedTrackOffersOnlyItsPurchaseAndIsNeverPlayed() {
        openAlbum(0, 0, "Song One");
        // Row 0 is the header offering the whole album at its price, and the locked row shows its
        // own price.
        assertEquals("Buy all for €4.99", rows().get(0));
        assertEquals("2. Song Two (locked)|€0.99|00:03", rows().get(2));
        assertTrue(host.runUntil(() -> ((ImageView) host.find("image")).getDrawable() != null, WAIT));

        host.clickItem(2);
        assertTrue(host.runUntil(() -> host.find("btn_option1") != null, WAIT));
        assertEquals("Buy for €0.99", text("btn_option1"));
        // A locked track offers only Buy, with no second option.
        assertNull(host.find("btn_option2"));
        host.back();
        assertTrue(host.runUntil(() -> host.find("btn_option1") == null, WAIT));

        // Download all gets the free track and does not ask for the locked one (which the server
        // would refuse), so it ends without an error and playing ends with the free track.
        RequestExecutorService bg = SynclibInjector.get().instance(Key.of(RequestExecutorService.class, "bg"));
        // The list wraps its adapter for the header, so the player adapter is unwrapped to ask
        // whether a row is downloading.
        BasePlayerAdapter<?> tracks = (BasePlayerAdapter<?>) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
        options(1);
        host.click("btn_option2");
        assertFalse(tracks.isDownloadingItem(1)); // the locked track shows its price, not a progress
        assertTrue(host.runUntil(() -> host.find("btn_option2") == null && downloaded(1)
                && bg.getEventBus().getStickyEvent(RequestExecutorStateEvent.class).getState().isIdle(), WAIT));
        // Download all ends with bg idle, row 1 downloaded and no error state.
        assertFalse(bg.getEventBus().getStickyEvent(RequestExecutorStateEvent.class).getState().hasError());
        host.clickItem(1);
        MediaPlayerService service = instance(MediaPlayerService.class);
        assertTrue(host.runUntil(() -> "Song One".equals(text("subtitle")) && service.isStarted(), WAIT));
        // Song One plays to its end and playing stops there rather than going on to the locked
        // Song Two. The subtitle stays on Song One.
        assertTrue(host.runUntil(() -> !service.isStarted(), WAIT));
        host.run(1000);
        assertFalse(service.isStarted());
        assertEquals("Song One", text("subtitle"));
    }

    @Test
    public void aRestartWithoutTheServerShowsTheAudioAlbumFromTheCacheAndPlaysItsDownloadedTrack() throws Exception {
        openAlbum(0, 0, "Song One");
        host.clickItem(1);
        // Song One is downloaded while the server runs, so it is on the device for the restart
        // without the server.
        assertTrue(host.runUntil(() -> downloaded(1), WAIT));
        server.stop();
        try {
            host.restartApp();
            host.run(1000);
            host.click("btn_player");
            assertTrue(host.runUntil(() -> rows().contains("Audio album One|2 tracks"), WAIT));
            host.clickItem(0);
            // After the restart, the albums and tracks come from the store, and row 1 is still
            // shown as downloaded.
            assertTrue(host.runUntil(() -> rows().size() > 2 && rows().get(1).equals("1. Song One|00:02") && downloaded(1), WAIT));
            // The locked track keeps its stored price.
            assertEquals("2. Song Two (locked)|€0.99|00:03", rows().get(2));
            host.clickItem(1);
            assertTrue(host.runUntil(() -> "Song One".equals(text("subtitle"))
                    && player().getState() == ShadowMediaPlayer.State.STARTED, WAIT));
        } finally {
            server.start(server.getPort());
        }
    }

    @Test
    public void aVideoPlaysOnTheTextureViewAndStopsWhenTheScreenIsLeft() {
        openAlbum(1, 0, "Clip One");
        MediaPlayerService service = instance(MediaPlayerService.class);
        downloadAndPlay(1);
        assertTrue(host.runUntil(() -> "Clip One".equals(text("subtitle"))
                && player().getState() == ShadowMediaPlayer.State.STARTED, WAIT));
        TextureView surface = (TextureView) host.find("surface");
        assertTrue(host.runUntil(() -> player().getSurface() != null, WAIT));
        // The player draws into a Surface made from the screen's TextureView texture.
        assertSame(surface.getSurfaceTexture(), shadowOf(player().getSurface()).getSurfaceTexture());
        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // FLAG_KEEP_SCREEN_ON is set on the window while the video plays.
        assertEquals(keepScreenOn, host.getActivity().getWindow().getAttributes().flags & keepScreenOn);

        HostMediaPlayer video = player();
        assertTrue(service.isStarted());
        host.back();
        // Well before the end of the video (Host.MEDIA_DURATION).
        assertTrue(host.runUntil(() -> rows().contains("Video album One|1 videos"), WAIT));
        host.run(500);
        // Leaving the video screen stops the service and its player.
        assertFalse(service.isStarted());
        assertNotEquals(ShadowMediaPlayer.State.STARTED, video.getState());
        // The keep-screen-on flag is cleared once the video stops.
        assertEquals(0, host.getActivity().getWindow().getAttributes().flags & keepScreenOn);
    }

    @Test
    public void aPlayerDestroyedBeforeItsServiceConnectedReleasesTheService() {
        MediaPlayerService player = instance(MediaPlayerService.class);
        // Passes the player's create and destroy as the steps for the base helper, with the
        // service class it binds to.
        assertReleasedWhenDestroyedBeforeConnected(player::onCreate, player::onDestroy, MediaPlayerAndroidService.class);
    }

    @Test
    public void aVideoWithoutASizeLeavesTheLooperIdleWhenTheScreenIsRecreated() {
        openAlbum(1, 0, "Clip One");
        downloadAndPlay(1);
        assertTrue(host.runUntil(() -> player().getState() == ShadowMediaPlayer.State.STARTED && player().getSurface() != null, WAIT));
        tap("btn_play"); // paused, so no progress is due
        Surface first = player().getSurface();
        host.getActivity().recreate(); // as on a rotation; the host's player reports no video size
        // Recreating the activity gives the player a new surface from the new screen.
        assertTrue(host.runUntil(() -> player().getSurface() != null && player().getSurface() != first, WAIT));
        host.run(500);
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        // The next main-looper task must lie more than 100 ms ahead, or none may be scheduled (0).
        // A task that keeps rescheduling itself at once would be due sooner.
        assertTrue(next == 0 || next > SystemClock.uptimeMillis() + 100);
    }

    @Test
    @Config(qualifiers = "land")
    public void aPlayerLeftInLandscapeNoLongerFollowsTheSystemBars() {
        openAlbum(1, 0, "Clip One");
        View window = host.getActivity().getWindow().getDecorView();
        host.back();
        assertTrue(host.runUntil(() -> rows().contains("Video album One|1 videos"), WAIT));
        // A system UI change after the player is left must not bring the player back, so the album
        // list stays shown.
        window.dispatchSystemUiVisibilityChanged(0); // the system shows its bars again
        host.run(100);
        assertTrue(rows().contains("Video album One|1 videos"));
    }

    @Test
    public void aFailedDownloadShowsItsErrorAndTheTrackDownloadsOnTheNextTap() throws Exception {
        openAlbum(0, 1, "Song Three");
        server.stop();
        try {
            host.clickItem(1);
            // With the server stopped, the download fails and an error dialog shows. Its button
            // has id btn_buy and closes it.
            assertTrue(host.runUntil(() -> host.find("text_message") != null, WAIT));
            assertEquals("The download failed. Please try again.", text("text_message"));
        } finally {
            server.start(server.getPort());
        }
        host.click("btn_buy");
        host.run(500);
        // With the server back, a new tap on the same track downloads it.
        host.clickItem(1);
        assertTrue(host.runUntil(() -> downloaded(1), WAIT));
    }

    @Test
    public void aFailedDownloadAllShowsItsErrorAndEachTrackDownloadsOnTheNextTap() throws Exception {
        openAlbum(0, 1, "Song Three");
        server.stop();
        try {
            options(1);
            host.click("btn_option2");
            assertTrue(host.runUntil(() -> host.find("text_message") != null, WAIT));
        } finally {
            server.start(server.getPort());
        }
        host.click("btn_buy");
        // After the failed Download all, both rows show only their title and length, with no
        // progress or error left on them.
        assertTrue(host.runUntil(() -> rows().get(1).equals("1. Song Three|00:02")
                && rows().get(2).equals("2. Song Four|00:02"), WAIT));
        host.clickItem(1);
        assertTrue(host.runUntil(() -> downloaded(1), WAIT));
    }
}
