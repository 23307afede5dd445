/*
 * Checks the main menu flow against the test server. The tests cover login storing credentials and
 * user info and a restart reusing them, the login dialog's error and retry, and the file cleanup
 * that a login runs once the last cleanup date is old enough. They also cover the models finder
 * walking a graph with a back reference, the update prompt from an edited version file, the
 * settings help and the link buttons. Tests that stop the server or edit a served file restore it
 * in finally, so later tests see it as before.
 */
package sk.garrizo.noname;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.AppUserInfo;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.Calendar;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbum;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.DataStoreService;
import sk.garrizo.artcodeapps.synclib.service.FilesPathService;
import sk.garrizo.artcodeapps.synclib.service.ModelsFinderService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.CalendarRequest;
import sk.garrizo.artcodeapps.synclib.service.request.FileDownloadRequest;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumRequest;
import sk.garrizo.artcodeapps.synclib.util.StoreKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppTest {

    /**
     * Must equal the tag under which the app adds its login dialog, or loginDialogShown never sees
     * the dialog.
     */
    private static final String LOGIN_DIALOG = "sk.garrizo.noname.LoginDialogTag";

    /**
     * restartApp creates a new activity, so tests reassign this field after a restart.
     */
    private MainActivity activity;

    private boolean loginDialogShown() {
        return activity.getSupportFragmentManager().findFragmentByTag(LOGIN_DIALOG) != null;
    }

    @Test
    public void loginStoresTheUserAndARestartReusesIt() {
        activity = host.startApp();
        AppUserService users = instance(AppUserService.class);
        DataStoreService store = instance(DataStoreService.class);
        // Waits for all three together, so the restart below begins with the credentials and the
        // AppUserInfo/0 entry both stored and the dialog closed.
        assertTrue(host.runUntil(() -> users.getCredentials() != null && !loginDialogShown()
                && store.getData(new StoreKey("AppUserInfo", "0"), AppUserInfo.class) != null, 20000));
        String token = users.getCredentials().getToken();

        host.restartApp();
        activity = (MainActivity) host.getActivity();
        host.run(500);
        assertFalse(loginDialogShown());
        // The token after the restart equals the one from the first login, and no dialog appeared,
        // so the stored credentials were reused.
        assertEquals(token, instance(AppUserService.class).getCredentials().getToken());
    }

    @Test
    public void loginDialogShowsItsErrorAndRetriesWhenTheServerIsBack() throws Exception {
        // Stopping the server before the start makes the first login fail, so the dialog shows its
        // error and its retry button, whose id is btn_buy.
        server.stop();
        try {
            activity = host.startApp();
            assertTrue(host.runUntil(() -> loginDialogShown() && host.find("btn_buy") != null, 20000));
            assertEquals(activity.getString(R.string.msg_login_error), text("text_message"));
        } finally {
            // Restarted on the same port before the retry tap, so the retry reaches the server and
            // the dialog closes with new credentials.
            server.start(server.getPort());
        }
        host.click("btn_buy");
        assertTrue(host.runUntil(() -> !loginDialogShown(), 5000));
        assertNotNull(instance(AppUserService.class).getCredentials());
    }

    @Test
    public void cleanupAfterLoginDeletesOnlyFilesThatNoStoredModelUses() throws Exception {
        DataStoreService store = instance(DataStoreService.class);
        StoreKey lastClean = new StoreKey("FilesCleanerService", "LastCleanDate");
        // The cleaner keeps its last run date in the store, and setting it to now before this
        // login keeps the cleanup from running yet.
        store.putData(lastClean, new Date());
        activity = login();
        RequestExecutorService executor = instance(RequestExecutorService.class);
        executor.execute(new CalendarRequest(11));
        // The calendar and the image tracks of album 7 give the store models that refer to files.
        executor.execute(new MediaAlbumRequest(7, MediaAlbumRequest.TrackTypeFilter.Image));
        // The result is stored under the album id joined with the name of the filtered list, here
        // 7/image_tracks.
        StoreKey albumKey = new StoreKey("MediaAlbumRequest", "7/image_tracks");
        assertTrue(host.runUntil(() -> store.getData(albumKey, MediaAlbum.class) != null
                && store.getData(new StoreKey("CalendarRequest", "11"), Calendar.class) != null, 5000));
        FileDownloadRequest download = new FileDownloadRequest(
                store.getData(albumKey, MediaAlbum.class).getImageTracks().get(0).getImage().get("thumbnail"));
        executor.execute(download);
        assertTrue(host.runUntil(() -> download.getBasicFile().isLocalFilePresent(), 5000));
        File kept = new File(download.getBasicFile().getLocalPath());
        // A file at a new path from the files service, which no model refers to, so the cleanup
        // must delete it.
        File stray = new File(instance(FilesPathService.class).getNewFilePath());
        Files.write(stray.toPath(), new byte[]{1, 2, 3});
        // Sets the last clean date 5 days back (5 * 24 * 3600 * 1000 = 432000000 ms), so the login
        // after the restart finds the cleanup due.
        store.putData(lastClean, new Date(new Date().getTime() - 5 * 24 * 3600 * 1000L));

        // The restart logs in again, which runs the cleanup.
        host.restartApp();

        assertTrue(host.runUntil(() -> !stray.exists(), 5000));
        assertTrue(kept.exists());
    }

    /** A caller's own model: a node that knows its parent and may hold a file. */
    public static class Node {
        Node parent;
        final List<Node> children = new ArrayList<>();
        BasicFile file;
    }

    @Test
    public void theCleanupsModelsFinderWalksAGraphWithABackReferenceOnce() {
        Node album = new Node();
        Node track = new Node();
        track.parent = album;
        track.file = new BasicFile();
        album.children.add(track);
        // find collects the objects of that class reachable from album. The single BasicFile comes
        // back once, although the track links back to album.
        assertEquals(Collections.singleton(track.file), instance(ModelsFinderService.class).find(album, BasicFile.class));
    }

    @Test
    public void aNewerVersionOnTheServerAsksToUpdateAndYesOpensIt() throws Exception {
        // content is the directory the test server serves files from, and this file is edited in
        // place and restored in finally.
        File version = new File(content, "app_version.json");
        String original = new String(Files.readAllBytes(version.toPath()), "UTF-8");
        // Raises version_code from 16 to 17, with any whitespace around the colon. If the file
        // lacks that exact text, nothing changes and the wait for btn_yes times out.
        Files.write(version.toPath(), original.replaceAll("\"version_code\"\\s*:\\s*16", "\"version_code\": 17").getBytes("UTF-8"));
        try {
            activity = host.startApp();
            assertTrue(host.runUntil(() -> host.find("btn_yes") != null, 5000));
            assertEquals(activity.getString(R.string.msg_update_available), text("text_message"));
            host.click("btn_yes");
            host.run(100);
            Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            // The opened URL must appear in the unedited version file, so the intent carries the
            // link the server sent.
            assertTrue(original.contains(update.getDataString()));
        } finally {
            Files.write(version.toPath(), original.getBytes("UTF-8"));
        }
    }

    @Test
    public void settingsShowItsHelp() {
        activity = host.startApp();
        host.run(500);
        host.click("btn_settings");
        host.run(100);
        // The help view exists only after btn_help is clicked, and then it replaces the button.
        assertTrue(host.find("scroll_help") == null);
        host.click("btn_help");
        host.run(100);
        assertNotNull(host.find("scroll_help"));
        assertTrue(host.find("btn_help") == null);
    }

    @Test
    public void linksOpenTheirPages() {
        activity = host.startApp();
        host.run(500);
        List<String> opened = new ArrayList<>();
        for (String link : new String[]{"btn_shop", "btn_youtube", "btn_facebook", "btn_twitter"}) {
            // getNextStartedActivity takes each started intent off Robolectric's queue, so each
            // click is checked against its own intent and the hosts come in button order.
            host.click(link);
            host.run(50);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            opened.add(intent.getData().getHost());
        }
        assertEquals(Arrays.asList("eshop.band.example", "www.youtube.com", "www.facebook.com", "twitter.com"), opened);
    }
}
