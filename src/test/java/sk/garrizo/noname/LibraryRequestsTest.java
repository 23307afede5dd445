/*
 * Runs library requests that the app itself does not issue against the test server after a login,
 * and checks what they return. The tests cover notification and advert texts, restoring purchases,
 * product prices, a refused fresh login, the executor's state after a mixed batch, connection
 * reuse, track filters per album and game lists served from the store while the server is down.
 * call is used where a request must succeed, and run where the test reads the error events itself.
 * billing() makes the purchase query report one owned product, which the server learns of only
 * when purchases are restored.
 */
package sk.garrizo.noname;

import android.os.Bundle;

import com.squareup.okhttp.ConnectionPool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.Advert;
import sk.garrizo.artcodeapps.synclib.model.BookTrack;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbum;
import sk.garrizo.artcodeapps.synclib.model.Notification;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.RequestExecutorState;
import sk.garrizo.artcodeapps.synclib.service.event.RequestExecutorStateEvent;
import sk.garrizo.artcodeapps.synclib.service.event.PurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestErrorEvent;
import sk.garrizo.artcodeapps.synclib.service.request.AdvertRequest;
import sk.garrizo.artcodeapps.synclib.service.request.AuthenticationRequest;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumRequest;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumRequest.TrackTypeFilter;
import sk.garrizo.artcodeapps.synclib.service.request.NotificationRequest;
import sk.garrizo.artcodeapps.synclib.service.request.PexesoGameStubsRequest;
import sk.garrizo.artcodeapps.synclib.service.request.PlayStoreProductsRequest;
import sk.garrizo.artcodeapps.synclib.service.request.QuizGameStubsRequest;
import sk.garrizo.artcodeapps.synclib.service.request.QuizGamesRequest;
import sk.garrizo.artcodeapps.synclib.service.request.RestorePlayStorePurchasesRequest;
import sk.garrizo.artcodeapps.synclib.service.request.SilentNonFatalErrorRequest;
import standin.BillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LibraryRequestsTest extends LibraryTest {

    /** The Play Store owns sku.book.502 for this user; the server learns of it only by a restore. */
    @Override
    protected BillingStandIn billing() {
        return new BillingStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Starts from the bundle the base object returns, so any other keys it carries are
                // kept, and replaces only the purchase data list and the signature list.
                Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(
                        "{\"productId\":\"sku.book.502\",\"purchaseToken\":\"token-502\",\"purchaseState\":0}")));
                // The signature list is matched to the data list by index, so it has exactly one
                // entry for the single owned purchase.
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("signature-502")));
                return owned;
            }
        };
    }

    /**
     * call fails the test if any error event came, so a failed album load stops the test here
     * rather than giving a null album.
     */
    private MediaAlbum album(int id, TrackTypeFilter filter) {
        return call(new MediaAlbumRequest(id, filter), MediaAlbumRequest.DataEvent.class).getMediaAlbum();
    }

    @Test
    public void notificationsAndTheAdvertComeWithTheirTexts() {
        login();
        Notification album = call(new NotificationRequest(51), NotificationRequest.DataEvent.class).getNotification();
        assertEquals("media_album", album.getType());
        assertEquals(1, album.getTargetId());
        assertEquals("New album", album.getLocalizations().get("en").getTitle());
        Notification concert = call(new NotificationRequest(52), NotificationRequest.DataEvent.class).getNotification();
        assertEquals(11, concert.getTargetId());
        assertEquals("Pozri kalendar koncertov.", concert.getLocalizations().get("sk").getMessage());

        // The advert request takes no id. Its image map is keyed by size name, and only the end of
        // the thumbnail URL is compared, so the check does not depend on the scheme or host.
        Advert advert = call(new AdvertRequest(), AdvertRequest.DataEvent.class).getAdvert();
        assertEquals("Try our other app", advert.getTitle());
        assertEquals("http://ads.example/apps/other-app", advert.getAndroidLink());
        assertTrue(advert.getImage().get("thumbnail").getUrl().endsWith("/files/advert-thumbnail.png"));
    }

    @Test
    public void restoringPurchasesUnlocksWhatThePlayStoreOwns() {
        login();
        // Before the restore, the second book track of album 9 is still locked, because the
        // purchase exists only on the billing side.
        assertTrue(album(9, TrackTypeFilter.Book).getBookTracks().get(1).isLocked());
        // The restore sends the purchase that billing() reports and answers with a
        // PurchaseCreatedEvent naming that product id.
        PurchaseCreatedEvent restored = call(new RestorePlayStorePurchasesRequest(), PurchaseCreatedEvent.class);
        assertTrue(restored.hasProductId("sku.book.502"));
        // The reload uses the All filter, so this request is not equal to the Book request made
        // before the restore, and the same track now comes back unlocked.
        assertFalse(album(9, TrackTypeFilter.All).getBookTracks().get(1).isLocked());
    }

    @Test
    public void aProductLookupWithAFreeBooksMissingLockerStillPricesTheLockedBook() {
        login();
        List<BookTrack> books = album(9, TrackTypeFilter.Book).getBookTracks();
        // Book 0's locker goes first and book 1's second, yet product 0 of the result is
        // sku.book.502 at €1.99, so the result holds only the priced locked book.
        PlayStoreProductsRequest.DataEvent products = call(new PlayStoreProductsRequest(
                books.get(0).getContentLocker(), books.get(1).getContentLocker()), PlayStoreProductsRequest.DataEvent.class);
        assertEquals("sku.book.502", products.getProducts().get(0).getProductId());
        assertEquals("€1.99", products.getProducts().get(0).getPrice());
    }

    @Test
    public void aFreshLoginThatTheServerRefusesForgetsTheStoredCredentials() {
        login();
        // useCache(false) sends this login to the server again. The refused key gives a forbidden
        // error, and the credentials stored by login() must then be cleared.
        Events events = run(new AuthenticationRequest("RETIRED_API_KEY").useCache(false));
        assertTrue(events.last(RequestErrorEvent.class).getException().isForbidden());
        assertNull(instance(AppUserService.class).getCredentials());
    }

    @Test
    public void aBatchOfRequestsEndsInTheWorstStateOfItsRequests() {
        login();
        RequestExecutorService executor = instance(RequestExecutorService.class);
        AdvertRequest held = new AdvertRequest();
        // The advert is paused before it is queued, so it stays held on the executor while the two
        // notification requests run to their end, and the executor cannot go idle until it is
        // unpaused below.
        held.setPaused(true);
        executor.execute(held);
        // A fatal error is the worst outcome of the batch, and the final state must reflect it
        // even though other requests end later.
        assertTrue(run(new NotificationRequest(99)).last(RequestErrorEvent.class).getException().isFatal()); // no such id
        NotificationRequest canceled = new NotificationRequest(51);
        // A request canceled before it runs still ends with an error event, and run returns once
        // its finished event arrives.
        canceled.cancel();
        assertNotNull(run(canceled).last(RequestErrorEvent.class));
        held.setPaused(false);
        // The state is sticky, so it can be read at any time. Idle comes only after the held
        // advert finishes, and the state kept is IdleAfterFatalError rather than a state for the
        // cancel or the success.
        assertTrue(host.runUntil(() -> executor.getEventBus().getStickyEvent(RequestExecutorStateEvent.class).getState().isIdle(), 20000));
        assertEquals(RequestExecutorState.IdleAfterFatalError,
                executor.getEventBus().getStickyEvent(RequestExecutorStateEvent.class).getState());
    }

    @Test
    public void postsAndFailedRequestsGiveTheirConnectionBack() {
        login();
        ConnectionPool pool = ConnectionPool.getDefault();
        // Lets pending work settle for 500 ms, then counts the connections of OkHttp's shared pool
        // that are not idle, as the baseline.
        host.run(500);
        int inUse = pool.getConnectionCount() - pool.getIdleConnectionCount();
        call(new RestorePlayStorePurchasesRequest(), PurchaseCreatedEvent.class); // posts the owned purchase
        run(new NotificationRequest(99)); // no such id
        // After a POST and a failed GET, the busy count must drop back to the baseline or below
        // within 5 s. A response left unclosed would keep its connection out of the pool.
        assertTrue(host.runUntil(() -> pool.getConnectionCount() - pool.getIdleConnectionCount() <= inUse, 5000));
    }

    @Test
    public void anAlbumSubListHoldsOnlyItsKindOfTrack() {
        login();
        // getAllTracks is checked rather than the list for one kind, so a track of another kind in
        // the album would show up in these ids.
        assertEquals(Arrays.asList(101, 102), ids(album(1, TrackTypeFilter.Audio).getAllTracks()));
        assertEquals(Arrays.asList(201), ids(album(3, TrackTypeFilter.Video).getAllTracks()));
        assertEquals(Arrays.asList(401, 402), ids(album(5, TrackTypeFilter.Karaoke).getAllTracks()));
        assertEquals(Arrays.asList(501, 502), ids(album(9, TrackTypeFilter.Book).getAllTracks()));
    }

    @Test
    public void gameListsComeFromTheCacheWhenTheServerIsDown() throws IOException {
        login();
        // Each list is loaded once while the server runs, so the store holds it for the requests
        // made after the server stops.
        call(new QuizGameStubsRequest("quiz"), QuizGameStubsRequest.DataEvent.class);
        call(new QuizGamesRequest("en", 41, 42), QuizGamesRequest.DataEvent.class);
        call(new PexesoGameStubsRequest("pexeso"), PexesoGameStubsRequest.DataEvent.class);
        server.stop();
        try {
            QuizGameStubsRequest.DataEvent quizzes =
                    run(new QuizGameStubsRequest("quiz")).last(QuizGameStubsRequest.DataEvent.class);
            // isFresh is false for data answered from the store rather than from the server.
            assertFalse(quizzes.isFresh());
            assertEquals(Arrays.asList(41, 42), ids(quizzes.getStubsList()));
            assertEquals(Arrays.asList(41, 42), ids(run(new QuizGamesRequest("en", 41, 42))
                    .last(QuizGamesRequest.DataEvent.class).getQuizGames()));
            assertEquals(Arrays.asList(31, 32), ids(run(new PexesoGameStubsRequest("pexeso"))
                    .last(PexesoGameStubsRequest.DataEvent.class).getStubsList()));

            // Together in a silent request, each of them comes once.
            Events both = run(new SilentNonFatalErrorRequest(new QuizGameStubsRequest("quiz"), new PexesoGameStubsRequest("pexeso")));
            // In the silent wrapper, the failed network fetch posts no RequestErrorEvent, and
            // count rather than last proves that each cached result is posted exactly once.
            assertNull(both.last(RequestErrorEvent.class));
            assertEquals(1, both.count(QuizGameStubsRequest.DataEvent.class));
            assertEquals(1, both.count(PexesoGameStubsRequest.DataEvent.class));
        } finally {
            // Starts the server again on the same port in finally, so later tests find it even if
            // an assertion above failed.
            server.start(server.getPort());
        }
    }
}
