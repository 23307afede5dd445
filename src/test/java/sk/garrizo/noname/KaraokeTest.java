/*
 * Drives the karaoke screens through the host as a user would. openKaraoke logs in, creates a
 * coupon purchase on the "bg" request executor and waits for its event, then restarts so the next
 * login reports a coupon buyer. enterKaraoke then opens the first album's track list, and
 * openPlayer downloads the first track and passes the headset hint into the player. One list view
 * with the id "list" shows the albums, the tracks (wrapped in a HeaderViewListAdapter), the
 * player's streams and the recordings dialog in turn, so helpers check which adapter it holds.
 * Player state comes from sticky events on the default EventBus and from the app's
 * KaraokePlayerService, and every wait is a runUntil bounded by WAIT that must succeed.
 */
package sk.garrizo.noname;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.codejargon.feather.Key;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import de.greenrobot.event.EventBus;
import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.model.KaraokeRecording;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.FilesPathService;
import sk.garrizo.artcodeapps.synclib.service.KaraokePlayerService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.android.KaraokePlayerAndroidService;
import sk.garrizo.artcodeapps.synclib.service.event.CouponPurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.CreateCouponPurchaseRequest;
import sk.garrizo.artcodeapps.synclib.service.request.SaveKaraokeRecordingRequest;
import sk.garrizo.noname.adapter.KaraokePlayerAdapter;
import sk.garrizo.noname.adapter.KaraokeTracksAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Karaoke (album 5: tracks 401 and 402), entered past its gate as a coupon buyer that the server
 * knows.
 */
public class KaraokeTest extends AppTest {

    /**
     * Upper bound in milliseconds for each runUntil; a wait that times out returns false and fails
     * its assertTrue.
     */
    private static final long WAIT = 20000;

    /**
     * Registered on the "bg" executor's bus while openKaraoke waits; onEvent is public because
     * EventBus finds subscriber methods by that name.
     */
    public static class CouponBought {
        /**
         * Volatile, so a write made on the thread that posts the event is seen by the polling
         * condition.
         */
        volatile boolean bought;

        public void onEvent(CouponPurchaseCreatedEvent event) {
            bought = true;
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return (ListView) host.find("list");
    }

    /** The shown track list's adapter, or null. */
    private KaraokeTracksAdapter tracks() {
        // Only the tracks screen wraps its adapter in a HeaderViewListAdapter, so any other
        // screen, or no list at all, yields null.
        Object adapter = list() != null && list().getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter() : null;
        return adapter instanceof KaraokeTracksAdapter ? (KaraokeTracksAdapter) adapter : null;
    }

    private boolean tracksListed() {
        // Both tracks of the first album must be listed before a test clicks rows.
        return tracks() != null && tracks().getCount() == 2;
    }

    private KaraokePlayerAdapter streams() {
        // Valid only while the player shows; on other screens the cast fails or list() is null.
        return (KaraokePlayerAdapter) list().getAdapter();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void phoneRings() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Puts the shadow telephony into the ringing state; the player pauses on it while playing,
        // but not while recording.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
    }

    /** Logs in, buys with a coupon, restarts (the new login brings the coupon buyer) and enters karaoke. */
    private void openKaraoke() {
        login();
        RequestExecutorService bg = SynclibInjector.get().instance(Key.of(RequestExecutorService.class, "bg"));
        CouponBought coupon = new CouponBought();
        bg.getEventBus().register(coupon);
        bg.execute(new CreateCouponPurchaseRequest("COUPON-ALPHA"));
        // The coupon purchase must finish before the restart, so that the new login's user info
        // marks the user a coupon buyer.
        assertTrue(host.runUntil(() -> coupon.bought, WAIT));
        host.restartApp();
        // Entering karaoke depends on this flag, which only the login after the restart brings.
        assertTrue(host.runUntil(() -> instance(AppUserService.class).getAppUserInfo().isCouponStoreBuyer(), WAIT));
        enterKaraoke();
    }

    /** From the main menu to the tracks of the first album (5). */
    private void enterKaraoke() {
        // Gives the main menu time to settle before the karaoke button is clicked.
        host.run(500);
        host.click("btn_karaoke");
        assertTrue(host.runUntil(() -> list() != null && list().getCount() == 3, WAIT)); // two albums and the footer
        // Position 0 of the album list is the first album.
        host.clickItem(0);
        assertTrue(host.runUntil(this::tracksListed, WAIT));
    }

    /** Downloads the first track (401) and opens the player past its headset hint. */
    private KaraokeTrack openPlayer() {
        openKaraoke();
        KaraokeTrack track = tracks().getItem(0);
        // Position 1 is track 401 because the header takes position 0; the first click only starts
        // the download.
        host.clickItem(1);
        assertTrue(host.runUntil(() -> tracks().isItemDownloaded(track), WAIT));
        // Once the track is downloaded, the same click opens the headset hint instead.
        host.clickItem(1);
        assertTrue(host.runUntil(() -> host.find("btn_buy") != null, WAIT));
        host.click("btn_buy");
        host.run(100);
        // The player is ready once its stream list holds five rows.
        assertTrue(host.runUntil(() -> streams().getCount() == 5, WAIT));
        return track;
    }

    /** Taps play and waits until the track plays. */
    private void play() {
        host.click("btn_play");
        assertTrue(host.runUntil(this::playing, WAIT));
    }

    /** Whether the player's last streams event lists that audio stream. */
    private static boolean streamAvailable(int audioId) {
        // Reads the sticky streams event and fails with a NullPointerException if none was posted
        // yet.
        return EventBus.getDefault().getStickyEvent(KaraokePlayerService.StreamsEvent.class).isAudioAvailable(audioId);
    }

    private boolean playing() {
        KaraokePlayerService.StateEvent state = EventBus.getDefault().getStickyEvent(KaraokePlayerService.StateEvent.class);
        // Progress above 0 ensures the first progress report has arrived, not just the start
        // request.
        return state != null && state.isStarted() && !state.isPaused() && state.getProgress() > 0;
    }

    @Test
    public void albumsListTheirTracksAndATrackDownloadsThenOpensThePlayer() {
        openKaraoke();
        // Child 0 is the header, so child 1 is the first track; its duration is shown as minutes
        // and seconds.
        assertEquals("1. Karaoke One", text(list().getChildAt(1), R.id.text_label));
        assertEquals("00:07", text(list().getChildAt(1), R.id.text_duration));
        KaraokeTrack track = tracks().getItem(0);
        assertFalse(tracks().isItemDownloaded(track));

        host.clickItem(1);
        assertTrue(host.runUntil(() -> tracks().isItemDownloaded(track), WAIT));
        assertTrue(new File(track.getVideo().get("medium").getLocalPath()).exists());
        // The download also fetched the medium video and all three medium audio files.
        assertEquals(3, track.getAudio("medium").size());
        host.clickItem(1);
        assertTrue(host.runUntil(() -> host.find("btn_buy") != null, WAIT)); // the headset hint
        host.back();
        // The first back closes the hint and leaves the player showing with the track's title.
        assertTrue(host.runUntil(() -> "Karaoke One".equals(text("title")), WAIT));
        host.back();
        // The second back returns to the tracks screen.
        assertTrue(host.runUntil(() -> host.find("btn_action1") != null && tracks() != null, WAIT));
        host.run(500); // the screen slides in
        host.back();
        assertTrue(host.runUntil(() -> tracks() == null && list().getCount() == 3, WAIT));
        // The back button and action button each return from the tracks to the albums, just as the
        // system back does.
        for (String back : new String[]{"btn_back", "btn_action1"}) {
            host.clickItem(0);
            assertTrue(host.runUntil(this::tracksListed, WAIT));
            host.click(back);
            assertTrue(host.runUntil(() -> tracks() == null && list().getCount() == 3, WAIT));
        }
        assertEquals("Karaoke album One", text(list().getChildAt(0), R.id.text_name));
        assertEquals("Karaoke album Two", text(list().getChildAt(1), R.id.text_name));
    }

    @Test
    public void trackOptionsDeleteDownloadAllAndStart() {
        openKaraoke();
        KaraokeTrack first = tracks().getItem(0);
        KaraokeTrack second = tracks().getItem(1);
        list().getChildAt(1).findViewById(R.id.btn_options).performClick();
        host.run(100);
        // The first track is not downloaded yet, so the second option offers to download all
        // tracks.
        assertEquals(string(R.string.btn_download_all), text("btn_option2"));
        host.click("btn_option2");
        assertTrue(host.runUntil(() -> tracks().isItemDownloaded(first) && tracks().isItemDownloaded(second), WAIT));

        list().getChildAt(1).findViewById(R.id.btn_options).performClick();
        host.run(100);
        // After downloading, the same option becomes delete, which asks for confirmation first.
        assertEquals(string(R.string.btn_delete), text("btn_option2"));
        host.click("btn_option2");
        host.run(100);
        assertEquals(string(R.string.msg_delete_download), text("text_confirmation"));
        host.click("btn_yes");
        host.run(100);
        assertFalse(tracks().isItemDownloaded(first));
        // Deleting removes the track's subtitles file along with its other files.
        assertFalse(new File(first.getSubtitles().getLocalPath()).exists());

        list().getChildAt(2).findViewById(R.id.btn_options).performClick();
        host.run(100);
        // Child 2 is the second track; its first option starts karaoke through the same headset
        // hint.
        assertEquals(string(R.string.btn_start_karaoke), text("btn_option1"));
        host.click("btn_option1");
        assertTrue(host.runUntil(() -> host.find("btn_buy") != null, WAIT)); // the headset hint
        host.back();
        assertTrue(host.runUntil(() -> "Karaoke Two (locked)".equals(text("title")), WAIT));
    }

    @Test
    public void playerPlaysTheVideoSubtitlesAndMixedStreamsUntilTheEnd() {
        openPlayer();
        KaraokePlayerAdapter streams = streams();
        assertEquals("1. Track", text(streams.getView(1, null, list()), R.id.text_name));
        assertEquals("2. Vocals", text(streams.getView(2, null, list()), R.id.text_name));
        assertEquals("4. Choir", text(streams.getView(4, null, list()), R.id.text_name));

        host.click("btn_play");
        // The first subtitle line appears once the video plays on the surface, with the cover
        // image drawn behind it.
        assertTrue(host.runUntil(() -> "Line one of the first song".equals(text("text_subtitles")), WAIT));
        assertEquals(string(R.string.text_playing), text("subtitle"));
        assertEquals(View.VISIBLE, host.getActivity().findViewById(R.id.surface).getVisibility());
        ImageView cover = host.getActivity().findViewById(R.id.image); // behind the video
        assertTrue(host.runUntil(() -> cover.getDrawable() != null, WAIT));
        assertTrue(((SeekBar) host.find("progress")).getProgress() > 0);

        SeekBar music = streams.getView(3, null, list()).findViewById(R.id.volume);
        // Calls the listener as a user drag would; a quarter of the bar's max sets that stream's
        // volume to 0.25.
        shadowOf(music).getOnSeekBarChangeListener().onProgressChanged(music, music.getMax() / 4, true);
        KaraokePlayerService player = instance(KaraokePlayerService.class);
        int musicId = streams.getAudioIdByTag("music");
        assertTrue(host.runUntil(() -> player.getAudioVolume(musicId) == 0.25f, WAIT));

        phoneRings();
        // A ringing phone pauses the player; the tap on play below resumes it, and the subtitles
        // move on to the second line.
        assertTrue(host.runUntil(player::isPaused, WAIT));
        host.click("btn_play");
        assertTrue(host.runUntil(() -> "Line two of the first song".equals(text("text_subtitles")), WAIT));

        // At the track's end the player reports not playing, the progress bar returns to 0 and the
        // subtitles view is gone.
        assertTrue(host.runUntil(() -> string(R.string.text_not_playing).equals(text("subtitle")), WAIT));
        assertEquals(0, ((SeekBar) host.find("progress")).getProgress());
        assertNull(text("text_subtitles"));
    }

    @Test
    public void recordingIsSavedAndChosenForTheMix() {
        KaraokeTrack track = openPlayer();
        host.click("btn_record");
        assertTrue(host.runUntil(() -> string(R.string.text_recording).equals(text("subtitle")), WAIT));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO));
        // The play button is hidden while recording.
        assertNull(host.find("btn_play"));
        KaraokePlayerService player = instance(KaraokePlayerService.class);
        phoneRings();
        host.run(1500);
        // Ringing does not pause the player while it records, even after 1.5 seconds.
        assertFalse(player.isPaused());

        host.click("btn_record");
        // On stop the recording is saved, chosen for the mix and offered as an audio stream.
        assertTrue(host.runUntil(() -> streams().getKaraokeRecording() != null && streams().getCount() == 5
                && streamAvailable(streams().getKaraokeRecordingAudioId()), WAIT));
        KaraokeRecording recording = streams().getKaraokeRecording();
        assertTrue(recording.isLocalFilePresent());
        // The recorder ran for at least the 1.5 seconds waited above, so more than 1000 ms were
        // captured.
        assertTrue(recording.getDuration() > 1000);
        assertEquals(1, track.getData("RecordingsKey", KaraokeRecording.List.class, null).size());

        play();
        KaraokePlayerAdapter streams = streams();
        // With a recording chosen, the mix silences the "sing" stream and halves the "music"
        // stream.
        assertEquals(0f, player.getAudioVolume(streams.getAudioIdByTag("sing")), 0);
        assertEquals(0.5f, player.getAudioVolume(streams.getAudioIdByTag("music")), 0);
        assertTrue(streamAvailable(streams.getKaraokeRecordingAudioId()));
    }

    @Test
    public void aRecordingStoppedBeforeItsRecorderStartedStopsThePlayerAndSavesNothing() {
        KaraokeTrack track = openPlayer();
        host.click("btn_record");
        assertTrue(host.runUntil(() -> string(R.string.text_recording).equals(text("subtitle")), WAIT));
        KaraokePlayerService player = instance(KaraokePlayerService.class);
        host.click("btn_record"); // well within the 50 ms before the first render pass starts the recorder
        assertTrue(host.runUntil(() -> string(R.string.text_not_playing).equals(text("subtitle")), WAIT));
        assertFalse(player.isStarted());
        host.run(500);
        assertNull(streams().getKaraokeRecording());
        // Stopping before the recorder starts leaves nothing under the track's recordings key.
        assertNull(track.getData("RecordingsKey", KaraokeRecording.List.class, null));
    }

    private KaraokeRecording saveRecording(KaraokeTrack track, Date recordedAt) throws Exception {
        // Copies the track's first medium audio file to a new local path, so the saved recording
        // has a real file.
        File file = new File(SynclibInjector.get().instance(Key.of(FilesPathService.class, "local")).getNewFilePath());
        Files.copy(new File(track.getAudio("medium").get(0).getLocalPath()).toPath(), file.toPath());
        // 7000 ms is later listed as "00:07".
        KaraokeRecording recording = new KaraokeRecording(file.getPath(), recordedAt, 7000);
        int saved = track.getData("RecordingsKey", KaraokeRecording.List.class, new KaraokeRecording.List()).size();
        // Saved through the app's default request executor; the wait ends once the track's stored
        // list grows past its size before the save.
        instance(RequestExecutorService.class).execute(new SaveKaraokeRecordingRequest(track, recording));
        assertTrue(host.runUntil(() -> track.getData("RecordingsKey", KaraokeRecording.List.class, new KaraokeRecording.List()).size() > saved, WAIT));
        return recording;
    }

    @Test
    public void recordingsDialogListsNewestFirstChoosesDeletesAndKeepsThemOverARestart() throws Exception {
        KaraokeTrack track = openPlayer();
        // Dated 24 hours earlier (86,400,000 ms), so the list order is certain.
        KaraokeRecording older = saveRecording(track, new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        KaraokeRecording newer = saveRecording(track, new Date());

        host.clickItem(0);
        // The dialog lists a "no recording" row first, then the recordings, newest first.
        assertTrue(host.runUntil(() -> list().getCount() == 3, WAIT));
        assertEquals(string(R.string.text_no_recording), text(list().getChildAt(0), R.id.text_label));
        assertEquals("00:07", text(list().getChildAt(1), R.id.text_duration));
        assertEquals(newer.getRecordedAt(), ((KaraokeRecording) list().getItemAtPosition(1)).getRecordedAt());
        // Choosing the older recording makes it the mix's recording and its audio becomes
        // available.
        host.clickItem(2);
        assertTrue(host.runUntil(() -> streams().getKaraokeRecording() != null, WAIT));
        assertEquals(older.getRecordedAt(), streams().getKaraokeRecording().getRecordedAt());
        int recordingId = streams().getKaraokeRecordingAudioId();
        assertTrue(host.runUntil(() -> streamAvailable(recordingId), WAIT));

        host.clickItem(0);
        assertTrue(host.runUntil(() -> list().getCount() == 3, WAIT));
        host.click("btn_delete");
        host.run(100);
        host.click("btn_yes");
        // After the deletion the newer file is gone and only the older recording is listed.
        assertTrue(host.runUntil(() -> list().getCount() == 2, WAIT));
        assertFalse(newer.isLocalFilePresent());
        assertEquals(older.getRecordedAt(), ((KaraokeRecording) list().getItemAtPosition(1)).getRecordedAt());

        // The restart shows the recordings are kept on the track, not just in memory.
        host.restartApp();
        enterKaraoke();
        // The track is already downloaded, so one click opens the player without a hint.
        host.clickItem(1);
        assertTrue(host.runUntil(() -> host.find("btn_record") != null && streams().getCount() == 5, WAIT));
        host.clickItem(0);
        assertTrue(host.runUntil(() -> list().getCount() == 2, WAIT));
        assertEquals(older.getRecordedAt(), ((KaraokeRecording) list().getItemAtPosition(1)).getRecordedAt());
    }

    @Test
    public void aPlayerDestroyedBeforeItsServiceConnectedReleasesTheService() {
        KaraokePlayerService player = instance(KaraokePlayerService.class);
        // Creates and destroys the player before its service can connect; the helper checks that
        // the service is unbound and stopped.
        assertReleasedWhenDestroyedBeforeConnected(player::onCreate, player::onDestroy, KaraokePlayerAndroidService.class);
    }

    @Test
    public void aRecordingWithoutADateIsChosenAndListedWithAnEmptyName() throws Exception {
        KaraokeTrack track = openPlayer();
        saveRecording(track, null); // the player chooses it for the mix
        assertTrue(host.runUntil(() -> streams().getKaraokeRecording() != null, WAIT));
        // A recording without a date gets an empty name in the player's recording row and in the
        // dialog.
        assertEquals("", text(list().getChildAt(0), R.id.text_subtitle));
        host.clickItem(0);
        assertTrue(host.runUntil(() -> list().getCount() == 2, WAIT));
        assertEquals("", text(list().getChildAt(1), R.id.text_label));
    }

    @Test
    public void leavingThePlayerStopsItsServiceAndReopeningItBindsANewOneWithoutTheHint() {
        openPlayer();
        play();
        KaraokePlayerAndroidService service = host.getService(KaraokePlayerAndroidService.class);

        host.back();
        // Leaving the player stops the service, so the host hands out a new instance.
        assertTrue(host.runUntil(() -> host.getService(KaraokePlayerAndroidService.class) != service, WAIT));
        assertFalse(instance(KaraokePlayerService.class).isStarted());
        assertTrue(host.runUntil(() -> tracks() != null, WAIT));
        host.clickItem(1);
        assertTrue(host.runUntil(() -> host.find("btn_record") != null && streams().getCount() == 5, WAIT));
        // The hint was already shown once, so reopening the player skips it.
        assertNull(host.find("btn_buy"));
        play();
        KaraokePlayerAndroidService second = host.getService(KaraokePlayerAndroidService.class);
        assertNotSame(service, second);

        // Leaving the app from the player (its activity finishes) stops the service too.
        host.getActivity().finish();
        host.stopApp();
        assertFalse(instance(KaraokePlayerService.class).isStarted());
        assertNotSame(second, host.getService(KaraokePlayerAndroidService.class));
    }

    @Test
    public void theServiceDestroyedWhilePlayingEndsItsPlayerThreadThoughMessagesWereDue() {
        openPlayer();
        play();
        KaraokePlayerAndroidService service = host.getService(KaraokePlayerAndroidService.class);
        Looper looper = ((KaraokePlayerAndroidService.LocalBinder) service.onBind(null)).getHandler().getLooper();

        shadowOf(looper).pause(); // the player thread is busy while its decode, render and progress messages fall due
        host.restartApp(); // destroys the service, which queues its quit behind them
        shadowOf(looper).unPause();
        // Once unpaused, the player thread handles its pending messages and then quits, ending its
        // thread.
        assertTrue(host.runUntil(() -> !looper.getThread().isAlive(), WAIT));
    }
}
