/*
 * A lockable media track for video. It holds an integer duration, a cover image with several file
 * versions, and per-language titles that each carry their own versioned video file.
 */
package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;
import sk.garrizo.artcodeapps.synclib.model.base.MediaTrack;
import sk.garrizo.artcodeapps.synclib.model.base.VersionedBasicFile;

public class VideoTrack extends MediaTrack {

    private int duration;
    /**
     * VersionedBasicFile maps version names to files; get() falls back to the first version when
     * no "default" entry exists.
     */
    private VersionedBasicFile coverImage;
    private Localizations<Localization> localizations;

    public int getDuration() {
        return duration;
    }

    public VersionedBasicFile getCoverImage() {
        return coverImage;
    }

    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    public static class Localization extends AbstractLocalization {

        private String title;
        /**
         * Video files vary by language and by version, so picking one takes a Localizations lookup
         * followed by a version lookup.
         */
        private VersionedBasicFile video;

        public String getTitle() {
            return title;
        }

        public VersionedBasicFile getVideo() {
            return video;
        }

    }

}
