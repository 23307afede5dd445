/*
 * Adds or replaces a karaoke recording in the list stored on a karaoke track under
 * "RecordingsKey", then publishes the track, the saved recording and the full list. A recording
 * without a positive id first gets one from IdProviderService and is then matched by that id. When
 * the track or the recording is null, it returns with no event.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import java.util.List;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.KaraokeRecording;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.IdProviderService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class SaveKaraokeRecordingRequest extends BaseRequest {

    private final KaraokeTrack karaokeTrack;
    private final KaraokeRecording karaokeRecording;
    @Inject
    private transient IdProviderService idProviderService;

    public SaveKaraokeRecordingRequest(KaraokeTrack karaokeTrack, KaraokeRecording karaokeRecording) {
        this.karaokeTrack = karaokeTrack;
        this.karaokeRecording = karaokeRecording;
    }

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        if (karaokeTrack == null || karaokeRecording == null) return;

        if (karaokeRecording.getId() <= 0) {
            karaokeRecording.setId(idProviderService.getUniqueId(KaraokeRecording.class));
        }

        // An empty list is the default when the track has no stored recordings yet.
        KaraokeRecording.List recordings = karaokeTrack.getData("RecordingsKey", KaraokeRecording.List.class, new KaraokeRecording.List());
        boolean alreadyAdded = false;
        // The loop does not stop at the first match, so every entry with the same id is replaced
        // by this recording.
        for (int i = 0; i < recordings.size(); i++) {
            KaraokeRecording recording = recordings.get(i);
            if (recording.getId() == karaokeRecording.getId()) {
                recordings.set(i, karaokeRecording);
                alreadyAdded = true;
            }
        }
        if (!alreadyAdded) {
            recordings.add(karaokeRecording);
        }
        // The updated list is put back under the same key, so the track holds the change.
        karaokeTrack.putData("RecordingsKey", recordings);

        sendEvent(executorService, new DataEvent(karaokeTrack, karaokeRecording, recordings));
    }

    /**
     * Reuses KaraokeRecordingsRequest's event for the track and the full list, and adds the
     * recording that was just saved.
     */
    public static class DataEvent extends KaraokeRecordingsRequest.DataEvent {

        private final KaraokeRecording karaokeRecording;

        public DataEvent(KaraokeTrack karaokeTrack, KaraokeRecording karaokeRecording, List<KaraokeRecording> karaokeRecordings) {
            super(karaokeTrack, karaokeRecordings);
            this.karaokeRecording = karaokeRecording;
        }

        public KaraokeRecording getKaraokeRecording() {
            return karaokeRecording;
        }
    }
}
