/*
 * Runs BookReaderLogic against Robolectric's WebView shadow. book() logs in and fetches the book
 * through the request executor, and open() puts a new reader into a FrameLayout in the current
 * activity. open() also keeps the WebView, its shadow and the object registered as its
 * "BookReader" JavaScript interface. page() calls that object's methods by reflection, the way the
 * loaded page's script would, then lets the host run so the reader can react. Assertions read the
 * last HTML loaded with a base URL, the last javascript: URL, the book's stored progress and the
 * events recorded in posted. open() must run before page(), because page() uses the interface
 * object that open() captures.
 */
package sk.garrizo.noname;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.garrizo.artcodeapps.synclib.logic.BookReaderLogic;
import sk.garrizo.artcodeapps.synclib.model.BookTrack;
import sk.garrizo.artcodeapps.synclib.service.request.BookTrackRequest;
import sk.garrizo.artcodeapps.synclib.service.request.MediaAlbumRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookReaderTest extends LibraryTest {

    private BookReaderLogic reader;

    private WebView webView;

    private ShadowWebView web;

    /**
     * The object behind the page's BookReader calls; both page() and bridgeMethod() depend on
     * open() having set it.
     */
    private Object bridge;

    /** Book 501 (en, sk; images 601, 602) with its files. */
    private BookTrack book() {
        login();
        // Takes the first book track of the album the request returns; the asserts below expect it
        // to have "en" and "sk" localizations and images 601 and 602.
        BookTrack book = call(new MediaAlbumRequest(9, MediaAlbumRequest.TrackTypeFilter.Book),
                MediaAlbumRequest.DataEvent.class).getMediaAlbum().getBookTracks().get(0);
        // The English track request must hand back an equal track; the first test then relies on
        // the localized bodies and images being present on disk.
        assertEquals(book, call(new BookTrackRequest(book, "en"), BookTrackRequest.DataEvent.class).getBookTrack());
        return book;
    }

    private void open(BookTrack book, String locale) {
        Activity activity = activity();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Goes through onCreate, setContainerView and onStart before start(), so the reader
        // already has the container into which it adds its WebView as the first child.
        reader = new BookReaderLogic();
        reader.onCreate(activity, null);
        reader.setContainerView(container);
        reader.onStart();
        reader.start(book, locale);
        // Lets the reader's queued work run, so the WebView exists and has loaded the page before
        // the container and shadow are read.
        host.run(100);
        webView = (WebView) container.getChildAt(0);
        web = shadowOf(webView);
        bridge = web.getJavascriptInterface("BookReader");
    }

    /** A call of the page into the BookReader interface, as the WebView makes it. */
    private void page(String name, Object... args) throws Exception {
        Method method = bridgeMethod(name);
        // Needed because the interface object's class may not be public, and reflective calls on
        // its methods would then throw IllegalAccessException.
        method.setAccessible(true);
        method.invoke(bridge, args);
        host.run(100);
    }

    /** The method of the BookReader interface that the page may call, or null. */
    private Method bridgeMethod(String name) {
        // getMethods lists public methods, inherited ones too, but only those marked
        // @JavascriptInterface count, since the WebView exposes only those to the page.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                return method;
            }
        }
        // Returning null lets the caller report a script call with no matching method through
        // assertNotNull; page() would instead fail with a NullPointerException.
        return null;
    }

    @Test
    public void aBookLoadsIntoTheReaderWithItsAssetsAndARestartReloadsItWhereTheReaderWas() throws Exception {
        BookTrack book = book();
        assertTrue(book.getLocalizations().get("sk").getBody().isLocalFilePresent());
        assertTrue(book.getBookTrackImage(602).getFile().isLocalFilePresent());
        open(book, "en");

        ShadowWebView.LoadDataWithBaseURL loaded = web.getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", loaded.baseUrl);
        String page = loaded.data;
        // The page carries the styles and scripts inline, a 13px font for multiplier 1.0, the
        // chapter body inside a column div, and image tags that point to garrizo_asset:/ ids.
        for (String part : new String[]{"Bootstrap v3", ".container-fluid{", "font-size: 13px;", "max-width: 100%;",
                "echo.js v1", "<div class=\"col-xs-12\">\n<h1>Chapter One</h1>", "<img src=\"garrizo_asset:/602\""}) {
            assertTrue(part, page.contains(part));
        }
        for (String function : new String[]{"findClosestAnchor", "scrollToAnchor", "scrollToProgress", "resizeText"}) {
            assertTrue(function, page.contains("function " + function + "("));
        }
        // Every BookReader.name( call in the page's script must match an annotated bridge method,
        // or that call would fail in the WebView.
        Matcher calls = Pattern.compile("BookReader\\.(\\w+)\\(").matcher(page);
        while (calls.find()) {
            assertNotNull(calls.group(1), bridgeMethod(calls.group(1)));
        }

        page("onPageLoaded");
        // Once the page reports it has loaded, the reader scrolls to the stored progress, which is
        // 0.0 for a book opened for the first time.
        assertEquals("javascript:scrollToProgress(0.0);", web.getLastLoadedUrl());
        assertNotNull(posted.last(BookReaderLogic.LoadingFinishedEvent.class));
        page("showImageAsset", "garrizo_asset:/602");
        assertEquals(602, posted.last(BookReaderLogic.BookTrackImageClickedEvent.class).getBookTrackImage().getId());
        // A request for an asset id under the base URL is served by the WebViewClient with the
        // bytes of that image's local file.
        assertArrayEquals(Files.readAllBytes(new File(book.getBookTrackImage(601).getFile().getLocalPath()).toPath()),
                web.getWebViewClient().shouldInterceptRequest(webView, "file:///android_asset/garrizo_asset:/601")
                        .getData().readAllBytes());
        // The page reports half the text as read; the reader keeps 0.5 and restores it after the
        // restart below.
        page("setCurrentScrollProgress", 0.5);
        reader.setTextSizeMultiplier(1.5);
        host.run(100);
        assertEquals("javascript:resizeText(1.5);", web.getLastLoadedUrl());
        // The page confirms the new multiplier, so the reader stores 1.5 as the current size.
        page("setCurrentTextSizeMultiplier", 1.5);

        reader.restart("h1 { color: red; }");
        host.run(100);
        page = web.getLastLoadDataWithBaseURL().data;
        // 13 px times 1.5 is 19.5, and the rebuilt page carries 19px together with the extra CSS
        // passed to restart.
        assertTrue(page.contains("font-size: 19px;") && page.contains("h1 { color: red; }"));
        assertTrue(page.contains("Chapter One"));
        page("onPageLoaded");
        assertEquals("javascript:scrollToProgress(0.5);", web.getLastLoadedUrl());
        // onStop writes the current progress and multiplier into the English body, where the
        // asserts read them.
        reader.onStop();
        assertEquals(0.5, book.getLocalizations().get("en").getBody().getBookProgress(), 0);
        assertEquals(1.5, book.getLocalizations().get("en").getBody().getBookTextSizeMultiplier(), 0);
    }

    @Test
    public void sharedProgressFollowsTheClosestAnchorIntoAnotherLanguage() throws Exception {
        BookTrack book = book();
        open(book, "en");
        // With sharing on, a language switch keeps the reading place through the closest anchor
        // instead of each body's own progress.
        reader.setSharingLocalizedBookProgress(true);
        page("onPageLoaded");
        page("setCurrentScrollProgress", 0.4);

        reader.start(book, "sk");
        host.run(100);
        // Before leaving English, the reader asks the page for the anchor closest to the current
        // position.
        assertEquals("javascript:findClosestAnchor();", web.getLastLoadedUrl());
        page("setClosestAnchor", "p2");
        // The page's answer makes the reader load the Slovak body.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Druhy odsek."));
        page("onPageLoaded");
        assertEquals("javascript:scrollToAnchor('p2');", web.getLastLoadedUrl());
        // Shared progress is kept on the book itself, so the English body keeps its 0.
        assertEquals(0.4, book.getBookProgress(), 0);
        assertEquals(0, book.getLocalizations().get("en").getBody().getBookProgress(), 0);
    }
}
