/*
 * Lists the recordings of one karaoke track for picking, newest first, behind an extra first row
 * that stands for no recording. The delete button in each row opens a question dialog that carries
 * the recording. When the dialog's YesEvent comes back over the EventBus, a
 * DeleteKaraokeRecordingRequest is sent through the injected RequestExecutorService. deleteItem
 * sends the same request, and start and stop register and unregister the adapter.
 */
package sk.garrizo.noname.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder;
import sk.garrizo.artcodeapps.synclib.adapter.BaseModelDeleteAdapter;
import sk.garrizo.artcodeapps.synclib.model.KaraokeRecording;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.DeleteKaraokeRecordingRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.dialog.QuestionDialogFragment;

public class KaraokeRecordingsAdapter extends BaseModelDeleteAdapter<KaraokeRecording, KaraokeRecordingsAdapter.ViewHolder> {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd. MM. yyyy HH:mm");
    @Inject
    private RequestExecutorService requestExecutorService;
    private final FragmentActivity activity;
    private final KaraokeTrack karaokeTrack;

    public KaraokeRecordingsAdapter(FragmentActivity activity, KaraokeTrack karaokeTrack) {
        SynclibInjector.inject(this);
        this.activity = activity;
        this.karaokeTrack = karaokeTrack;
    }

    public void start() {
        // A plain, non-sticky register, so only dialog answers posted while the adapter is
        // registered are handled.
        EventBus.getDefault().register(this);
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(QuestionDialogFragment.YesEvent yesEvent) {
        KaraokeRecording karaokeRecording = yesEvent.getQuestionObject(KaraokeRecording.class);
        // Answers whose question object does not come back as a KaraokeRecording give null and are
        // ignored.
        if (karaokeRecording != null) {
            requestExecutorService.execute(new DeleteKaraokeRecordingRequest(karaokeTrack, karaokeRecording));
        }
    }

    @Override
    public void setModels(List<KaraokeRecording> models) {
        // The base class stores the models first, and the sort then reorders this.models in place,
        // with later recordedAt first.
        super.setModels(models);
        // newest recordings first
        Collections.sort(this.models, new Comparator<KaraokeRecording>() {
            @Override
            public int compare(KaraokeRecording lhs, KaraokeRecording rhs) {
                // A recording without a date compares equal to any other, so it stays wherever the
                // sort leaves it.
                if (rhs.getRecordedAt() == null || lhs.getRecordedAt() == null) return 0;
                return rhs.getRecordedAt().compareTo(lhs.getRecordedAt());
            }
        });
    }

    @Override
    public int getCount() {
        // first row is the "no recording" option
        return super.getCount() + 1;
    }

    @Override
    public KaraokeRecording getItem(int position) {
        // Row 0 is the no-recording entry and returns null, so every model sits one position lower
        // than in the base adapter.
        return position == 0 ? null : super.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Row 0 has id -1.
        return position == 0 ? -1 : super.getItemId(position - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate(R.layout.item_karaoke_recording, parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final KaraokeRecording model = getItem(position);
        // The no-recording row hides its duration and delete button; they are shown again whenever
        // a recording row is bound.
        holder.durationView.setVisibility(model == null ? View.GONE : View.VISIBLE);
        holder.deleteButton.setVisibility(model == null ? View.GONE : View.VISIBLE);
        if (model == null) {
            holder.nameView.setText(R.string.text_no_recording);
        } else {
            // A recording without a date shows an empty name.
            holder.nameView.setText(model.getRecordedAt() == null ? "" : DATE_FORMAT.format(model.getRecordedAt()));
            holder.durationView.setText(BasePlayerAdapter.getDurationString(model.getDuration()));
            // The click only asks for confirmation, and the delete itself waits for the YesEvent
            // carrying this model.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuestionDialogFragment.showDialog(activity.getSupportFragmentManager(), R.string.msg_delete_recording, model);
                }
            });
        }
    }

    @Override
    public void deleteItem(KaraokeRecording karaokeRecording) {
        requestExecutorService.execute(new DeleteKaraokeRecordingRequest(karaokeTrack, karaokeRecording));
    }

    @Override
    public boolean canDeleteItem(KaraokeRecording model) {
        // Only recordings whose local file is present are reported as deletable.
        return model.isLocalFilePresent();
    }

    static class ViewHolder extends AdapterViewHolder {

        @Bind(R.id.text_label)
        TextView nameView;
        @Bind(R.id.text_duration)
        TextView durationView;
        @Bind(R.id.btn_delete)
        ImageButton deleteButton;

        /**
         * Binding in the constructor fills the annotated fields before any onBindViewHolder call
         * uses them.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
