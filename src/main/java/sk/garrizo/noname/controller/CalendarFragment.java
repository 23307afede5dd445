/*
 * Shows the events of the first calendar under the "main" key, with tapping an event opening its
 * URL in another app. onStart requests calendar stubs from the cache, and continues past it unless
 * the fragment returns from the back stack. A stub event requests the first stub's full calendar,
 * and the calendar event fills the adapter and hides the progress. An empty stub list only hides
 * the progress. The again button repeats the stub request.
 */
package sk.garrizo.noname.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.OnItemClick;

import sk.garrizo.artcodeapps.synclib.model.CalendarStub;
import sk.garrizo.artcodeapps.synclib.service.request.CalendarRequest;
import sk.garrizo.artcodeapps.synclib.service.request.CalendarStubsRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.CalendarEventsAdapter;
import sk.garrizo.noname.controller.base.BaseContentFragment;

public class CalendarFragment extends BaseContentFragment {

    private CalendarEventsAdapter adapter;

    @Bind(R.id.list)
    ListView list;

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    @Override
    protected int contentLayoutId() {
        return R.layout.fragment_content_list;
    }

    @Override
    protected int titleStringId() {
        return R.string.menu_calendar;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupActionButton(0, R.drawable.btn_calendar_pressed);

        // Added as non-selectable, so taps on the footer never reach onItemClick.
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_list, list, false);
        list.addFooterView(footer, null, false);

        adapter = new CalendarEventsAdapter();
        list.setAdapter(adapter);

        // Stays visible until calendar data, or an empty stub list, arrives.
        setProgressVisible(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the cache first, and continues beyond it only on a first display rather than a
        // return from the back stack.
        requestExecutorService.execute(new CalendarStubsRequest("main").useCache(true).continueAfterCache(!isFromBackStack()));
    }

    @Override
    protected void onAgainButtonClick() {
        // Relies on the request's default cache settings.
        requestExecutorService.execute(new CalendarStubsRequest("main"));
    }

    public void onEventMainThread(final CalendarStubsRequest.DataEvent dataEvent) {
        if (dataEvent.getStubsList().size() > 0) {
            CalendarStub stub = dataEvent.getStubsList().get(0);
            // Fresh stubs disable the cache for the calendar request; cached stubs allow it.
            // continueAfterCache(false) is set either way.
            requestExecutorService.execute(new CalendarRequest(stub.getId()).useCache(!dataEvent.isFresh()).continueAfterCache(false));
        } else {
            setProgressVisible(false);
        }
    }

    public void onEventMainThread(final CalendarRequest.DataEvent dataEvent) {
        adapter.setModels(dataEvent.getCalendar().getCalendarEvents());
        setProgressVisible(false);
    }

    @OnItemClick(R.id.list)
    public void onItemClick(final int position) {
        // Events with a null or empty URL are ignored, so tapping them does nothing.
        String ticket_url = adapter.getItem(position).getTicketUrl();
        if (ticket_url != null && !ticket_url.isEmpty()) {
            sendActionViewIntent(ticket_url);
        }
    }

    private void sendActionViewIntent(final String url) {
        Intent ticketIntent = new Intent(Intent.ACTION_VIEW);
        ticketIntent.setData(Uri.parse(url));
        try {
            startActivity(ticketIntent);
        } catch (ActivityNotFoundException e) {
            // No installed app can handle the URL (e.g. one without a scheme): the tap does nothing.
        }
    }
}
