/*
 * Reads the recordings list stored in a karaoke track's data and publishes it, together with the
 * track, in a DataEvent. Nothing is fetched over the network. A track with no stored list yields
 * an empty KaraokeRecording.List, and a null track ends the request without sending an event.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.KaraokeRecording;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class KaraokeRecordingsRequest extends BaseRequest {

    /**
     * Shared with DeleteKaraokeRecordingRequest, which writes the shortened list back under this
     * key.
     */
    public static final String RECORDINGS_KEY = "RecordingsKey";

    private final KaraokeTrack karaokeTrack;

    public KaraokeRecordingsRequest(KaraokeTrack karaokeTrack) {
        this.karaokeTrack = karaokeTrack;
    }

    @Override
    public void perform(RequestExecutorService service) throws RequestException {
        if (karaokeTrack == null) {
            return;
        }

        List<KaraokeRecording> karaokeRecordings = karaokeTrack.getData(RECORDINGS_KEY, KaraokeRecording.List.class, new KaraokeRecording.List());
        sendEvent(service, new DataEvent(karaokeTrack, karaokeRecordings));
    }

    /**
     * Pairs a track with its recordings list; DeleteKaraokeRecordingRequest's DataEvent extends
     * this class.
     */
    public static class DataEvent extends AbstractDataEvent {

        private final KaraokeTrack karaokeTrack;
        private final List<KaraokeRecording> karaokeRecordings;

        public DataEvent(KaraokeTrack karaokeTrack, List<KaraokeRecording> karaokeRecordings) {
            this.karaokeTrack = karaokeTrack;
            this.karaokeRecordings = karaokeRecordings;
        }

        public KaraokeTrack getKaraokeTrack() {
            return karaokeTrack;
        }

        public List<KaraokeRecording> getKaraokeRecordings() {
            return karaokeRecordings;
        }
    }
}
