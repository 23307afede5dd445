/*
 * Robolectric UI tests that drive the app's calendar, band and gallery screens through the shared
 * `host` and the local `server` from `AppTest`. Each test starts the app and taps a main-menu
 * button via `open`, then polls with `host.runUntil` until the rows or bitmaps have loaded before
 * asserting. The private helpers read the single `AdapterView` on screen by adapter position and
 * check a loaded image by its bitmap width. The two server tests stop the server only inside a try
 * block and restart it on the same port in `finally`.
 */
package sk.garrizo.noname;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    private AdapterView<?> list() {
        return host.find(AdapterView.class, v -> v instanceof AdapterView);
    }

    /** The shown row (or cell) n of the list, or null. */
    private View row(int n) {
        AdapterView<?> list = list();
        // `getChildAt` takes an index among the attached children, not an adapter position, so the
        // first visible position is subtracted; with position 2 first visible, `row(3)` is child
        // 1, and a row scrolled out of view gives null.
        return list == null ? null : list.getChildAt(n - list.getFirstVisiblePosition());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The width tells which image has arrived: the tests expect 64 for list and grid thumbnails
     * and 256 for pager pages, so a placeholder or a thumbnail shown in the pager does not count
     * as loaded.
     */
    private boolean hasBitmap(View view, int width) {
        Drawable drawable = ((ImageView) view).getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
    }

    /** Taps a main-menu button once the login no longer covers the menu. */
    private void open(String button) {
        assertTrue(host.runUntil(() -> host.find(button) != null, 20000));
        host.click(button);
    }

    private boolean calendarShown() {
        // Row 2 with a non-empty location means at least three events are bound with data, not
        // just laid out empty.
        return row(2) != null && text(row(2), R.id.text_location).length() > 0;
    }

    @Test
    public void calendarListsTheMainEventsAndATapOpensItsTicket() {
        host.startApp();
        open("btn_calendar");
        assertTrue(host.runUntil(this::calendarShown, 20000));
        assertEquals(3 + 1, list().getCount());
        // Formatted with the JVM's default time zone and locale, so the expected text matches
        // whatever the app shows on the same machine.
        assertEquals(new SimpleDateFormat("dd. MM. yyyy HH:mm").format(new Date(1903892400000L)), text(row(0), R.id.text_date));
        assertEquals("Main Square 1, Bratislava", text(row(0), R.id.text_location));
        assertEquals("Open-air spring concert.", text(row(0), R.id.text_description));
        // no address: the title
        assertEquals("Summer festival", text(row(1), R.id.text_location));

        // Row 1 is the event whose ticket link is checked below; `run(100)` lets the click's work
        // reach the started-activity queue.
        host.clickItem(1);
        host.run(100);
        Intent ticket = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ticket.getAction());
        assertEquals("http://tickets.example/events/22", ticket.getDataString());
    }

    @Test
    public void aTicketThatNoInstalledAppOpensLeavesTheCalendarShown() {
        // With activity checking on, Robolectric throws `ActivityNotFoundException` when no
        // activity resolves an intent, so the tap must not close or break the calendar.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no browser installed
        host.startApp();
        open("btn_calendar");
        assertTrue(host.runUntil(this::calendarShown, 20000));
        host.clickItem(1);
        host.run(100);
        assertTrue(calendarShown());
    }

    @Test
    public void calendarShowsTheErrorAndLoadsAgainOnceTheServerIsBack() throws Exception {
        host.startApp();
        // Waiting for the user info first makes the stopped server hit the calendar load rather
        // than the login.
        assertTrue(host.runUntil(() -> instance(AppUserService.class).getAppUserInfo() != null
                && host.find("btn_calendar") != null, 20000));
        server.stop();
        try {
            open("btn_calendar");
            assertTrue(host.runUntil(() -> host.find("btn_again") != null, 20000));
            assertEquals(host.getActivity().getString(R.string.msg_loading_error),
                    ((TextView) host.find("text_progress")).getText().toString());
        } finally {
            // Restarting in `finally` keeps the same base URL for the rest of this test and for
            // later tests, even when an assertion above fails.
            server.start(server.getPort());
        }
        host.click("btn_again");
        // The progress layout must also be gone, so a retry that shows rows while still showing
        // the error does not pass.
        assertTrue(host.runUntil(() -> calendarShown() && host.find("layout_progress") == null, 20000));
    }

    @Test
    public void aLoadedCalendarComesBackFromTheCacheWithoutTheServer() throws Exception {
        host.startApp();
        open("btn_calendar");
        assertTrue(host.runUntil(this::calendarShown, 20000));
        // The restart plus the stopped server leaves the cache as the only possible source of the
        // rows.
        host.restartApp();
        server.stop();
        try {
            open("btn_calendar");
            assertTrue(host.runUntil(this::calendarShown, 20000));
            assertEquals("Castle Hill, Nitra", text(row(2), R.id.text_location));
        } finally {
            server.start(server.getPort());
        }
    }

    @Test
    public void bandListsTheMembersAndATapOpensOneTextAtATime() {
        host.startApp();
        open("btn_band");
        assertTrue(host.runUntil(() -> row(1) != null && hasBitmap(row(0).findViewById(R.id.image), 64)
                && hasBitmap(row(1).findViewById(R.id.image), 64), 20000));
        assertEquals("Singer", text(row(0), R.id.text_header));
        assertEquals("Description of Singer", text(row(0), R.id.text_description));

        host.clickItem(0);
        host.run(200);
        assertEquals("Info about Singer", text(row(0), R.id.text_info));
        assertTrue(row(0).findViewById(R.id.text_info).isShown());
        // Opening row 1 must close row 0, because only one info text is shown at a time.
        host.clickItem(1);
        host.run(200);
        assertTrue(!row(0).findViewById(R.id.text_info).isShown() && row(1).findViewById(R.id.text_info).isShown());
        // A second tap on the open row collapses it.
        host.clickItem(1);
        host.run(200);
        assertTrue(!row(1).findViewById(R.id.text_info).isShown());
    }

    @Test
    public void galleryOpensThePagerAtTheTappedImageAndSwipesToTheNext() {
        MainActivity activity = host.startApp();
        open("btn_gallery");
        assertTrue(host.runUntil(() -> row(2) != null && hasBitmap(row(0), 64) && hasBitmap(row(1), 64)
                && hasBitmap(row(2), 64), 20000));
        host.clickItem(1);
        assertTrue(host.runUntil(() -> host.find("view_pager") != null, 20000));
        ViewPager pager = (ViewPager) host.find("view_pager");
        assertEquals(1, pager.getCurrentItem());
        // The pager lets the screen rotate freely; going back must restore portrait, checked after
        // `run(500)`.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        assertTrue(host.runUntil(() -> hasBitmap(shownPage(pager), 256), 20000));

        // `setCurrentItem` may scroll smoothly, so the test polls until both the position and the
        // new page's full-size bitmap are there.
        pager.setCurrentItem(2);
        assertTrue(host.runUntil(() -> pager.getCurrentItem() == 2 && hasBitmap(shownPage(pager), 256), 20000));

        host.back();
        host.run(500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void aCellBoundAgainOrTwiceWhileItsThumbnailLoadsShowsIt() {
        host.startApp();
        open("btn_gallery");
        assertTrue(host.runUntil(() -> row(2) != null && hasBitmap(row(2), 64), 20000));
        GridView grid = (GridView) list();
        // Emptying the cache forces each `getView` below to start a fresh load instead of taking a
        // cached bitmap.
        NoNameApplication.IMAGES_CACHE.evictAll();
        // as a grid does: a cell measured, then laid out, and later a new cell measured
        View cell = grid.getAdapter().getView(0, null, grid);
        // Binding the same cell again while its load is in flight, then binding a second new cell
        // for the same position, must still leave a thumbnail in both.
        grid.getAdapter().getView(0, cell, grid);
        View measured = grid.getAdapter().getView(0, null, grid);
        assertTrue(host.runUntil(() -> hasBitmap(cell, 64) && hasBitmap(measured, 64), 20000));
    }

    /** The page that fills the pager. */
    private View shownPage(ViewPager pager) {
        // `ViewPager` keeps neighbouring pages attached as children, so the page that fills the
        // pager is the one whose left edge equals the current scroll offset.
        return host.find(PhotoView.class, v -> v instanceof PhotoView && v.getParent() == pager
                && v.getLeft() == pager.getScrollX());
    }
}
