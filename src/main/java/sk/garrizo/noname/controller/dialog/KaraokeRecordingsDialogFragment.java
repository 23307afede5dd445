/*
 * Lets the user pick one recording of a karaoke track from a list. The track arrives as a
 * serialized argument, and the list adapter is built for it when the view is created. Each start
 * activates the adapter, subscribes to the request service's bus and requests the track's
 * recordings, and the resulting data event replaces the adapter's rows. A click posts the chosen
 * recording on the default event bus and closes the dialog, so whoever wants the choice must
 * listen there for ChosenEvent.
 */
package sk.garrizo.noname.controller.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import butterknife.Bind;
import butterknife.OnItemClick;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.model.KaraokeRecording;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.KaraokeRecordingsRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.KaraokeRecordingsAdapter;
import sk.garrizo.noname.controller.base.BaseDialogFragment;

public class KaraokeRecordingsDialogFragment extends BaseDialogFragment {

    private static final String TRACK_ARG = "sk.garrizo.noname.TrackArg";

    public static KaraokeRecordingsDialogFragment newInstance(KaraokeTrack karaokeTrack) {
        final KaraokeRecordingsDialogFragment fragment = new KaraokeRecordingsDialogFragment();
        final Bundle args = new Bundle();
        args.putSerializable(TRACK_ARG, karaokeTrack);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds and shows the dialog in one step under a fixed tag. It does not check for an existing
     * instance, so each call adds a new dialog.
     */
    public static void showDialog(FragmentManager fragmentManager, KaraokeTrack karaokeTrack) {
        KaraokeRecordingsDialogFragment dialogFragment = newInstance(karaokeTrack);
        dialogFragment.show(fragmentManager, "sk.garrizo.nonname.KaraokeRecordingDialogFragment");
    }

    @Inject
    private RequestExecutorService requestExecutorService;

    @Bind(R.id.list)
    ListView list;

    private KaraokeTrack karaokeTrack;

    private KaraokeRecordingsAdapter adapter;

    public KaraokeRecordingsDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SynclibInjector.inject(this);
        super.onCreate(savedInstanceState);
        this.karaokeTrack = (KaraokeTrack) getArguments().getSerializable(TRACK_ARG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_karaoke_recordings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created anew with each view; onStart and the handlers rely on it being
        // set here.
        list.setAdapter(adapter = new KaraokeRecordingsAdapter(getActivity(), karaokeTrack));
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.start();
        // Registration comes before the request. Sticky registration also hands over any
        // recordings event already posted sticky, so the list can fill before the new response
        // arrives.
        requestExecutorService.getEventBus().registerSticky(this);
        requestExecutorService.execute(new KaraokeRecordingsRequest(karaokeTrack));
    }

    @Override
    public void onStop() {
        // Teardown runs in the reverse order of onStart: stop listening, then stop the adapter.
        requestExecutorService.getEventBus().unregister(this);
        adapter.stop();
        super.onStop();
    }

    public void onEventMainThread(KaraokeRecordingsRequest.DataEvent event) {
        adapter.setModels(event.getKaraokeRecordings());
    }

    @OnItemClick(R.id.list)
    public void onRecordingClick(int position) {
        // The event goes to EventBus.getDefault(), not to the service's bus that delivered the
        // data.
        EventBus.getDefault().post(new ChosenEvent(adapter.getItem(position)));
        dismiss();
    }

    /**
     * Carries the picked recording to subscribers on the default bus.
     */
    public static class ChosenEvent {
        private final KaraokeRecording karaokeRecording;

        public ChosenEvent(KaraokeRecording karaokeRecording) {
            this.karaokeRecording = karaokeRecording;
        }

        public KaraokeRecording getKaraokeRecording() {
            return karaokeRecording;
        }
    }
}
