/*
 * Removes one recording from a karaoke track's stored recordings list and deletes its local file.
 * When the deletion succeeds, it writes the shortened list back to the track and announces the
 * result. The list lives in the track's data under KaraokeRecordingsRequest.RECORDINGS_KEY, the
 * same key that request reads. The DataEvent here extends that request's DataEvent and adds the
 * recording that was removed.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.KaraokeRecording;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class DeleteKaraokeRecordingRequest extends BaseRequest {

    private final KaraokeTrack karaokeTrack;
    private final KaraokeRecording karaokeRecording;

    public DeleteKaraokeRecordingRequest(KaraokeTrack karaokeTrack, KaraokeRecording karaokeRecording) {
        this.karaokeTrack = karaokeTrack;
        this.karaokeRecording = karaokeRecording;
    }

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        // With either argument null there is nothing to delete, so the request ends quietly
        // without sending an event.
        if (karaokeTrack == null || karaokeRecording == null) {
            return;
        }

        // A new empty KaraokeRecording.List is the fallback when the track has no list stored yet.
        List<KaraokeRecording> recordings = karaokeTrack.getData(KaraokeRecordingsRequest.RECORDINGS_KEY, KaraokeRecording.List.class, new KaraokeRecording.List());
        recordings.remove(karaokeRecording);
        // If the local file cannot be deleted, the list is not put back into the track data and no
        // event is sent.
        if (!karaokeRecording.deleteLocalFile()) {
            return;
        }
        karaokeTrack.putData(KaraokeRecordingsRequest.RECORDINGS_KEY, recordings);

        sendEvent(executorService, new DataEvent(karaokeTrack, karaokeRecording, recordings));
    }

    /**
     * Carries the updated list through the parent event and also names the removed recording.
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
