/*
 * Downloads the media of one or more karaoke tracks for a given version and announces each track
 * once its files are done. perform takes the tracks in order and queues one FileDownloadRequest
 * each for the video entry, the subtitles and every audio file. It then runs the queued inner
 * requests and only after that sends a DataEvent with the track and version. The version string
 * chooses which video entry and which audio files are fetched.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public class KaraokeTrackRequest extends BaseRequest {

    private final List<KaraokeTrack> karaokeTracks;
    private final String version;

    public KaraokeTrackRequest(KaraokeTrack karaokeTrack, String version) {
        // Wraps the single track in a mutable ArrayList, so every constructor stores the same kind
        // of list.
        this.karaokeTracks = new ArrayList<>(Collections.singletonList(karaokeTrack));
        this.version = version;
    }

    public KaraokeTrackRequest(String version, List<KaraokeTrack> karaokeTracks) {
        // Copies the caller's list, so later changes to that list do not affect this request.
        this.karaokeTracks = new ArrayList<>(karaokeTracks);
        this.version = version;
    }

    public KaraokeTrackRequest(String version, KaraokeTrack... karaokeTracks) {
        this(version, Arrays.asList(karaokeTracks));
    }

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        for (KaraokeTrack karaokeTrack : karaokeTracks) {
            // Only the video entry for this request's version is downloaded.
            if (karaokeTrack.getVideo() != null) {
                addInnerRequest(new FileDownloadRequest(karaokeTrack.getVideo().get(version)));
            }

            if (karaokeTrack.getSubtitles() != null) {
                addInnerRequest(new FileDownloadRequest(karaokeTrack.getSubtitles()));
            }

            // getAudio is iterated without a null check, so it must return a collection for this
            // version.
            for (BasicFile basicFile : karaokeTrack.getAudio(version)) {
                addInnerRequest(new FileDownloadRequest(basicFile));
            }

            // Inner requests run once per track, so each track's event follows its own downloads
            // instead of waiting for all tracks.
            performInnerRequests(executorService);

            sendEvent(executorService, new DataEvent(karaokeTrack, version));
        }
    }

    public String getVersion() {
        return version;
    }

    public List<KaraokeTrack> getKaraokeTracks() {
        return karaokeTracks;
    }

    public KaraokeTrack getKaraokeTrack() {
        // First track, or null when the request was built from an empty list.
        return karaokeTracks.size() > 0 ? karaokeTracks.get(0) : null;
    }

    public static class DataEvent {
        private final KaraokeTrack karaokeTrack;
        private final String version;

        public DataEvent(KaraokeTrack karaokeTrack, String version) {
            this.karaokeTrack = karaokeTrack;
            this.version = version;
        }

        public KaraokeTrack getKaraokeTrack() {
            return karaokeTrack;
        }

        public String getVersion() {
            return version;
        }
    }
}
