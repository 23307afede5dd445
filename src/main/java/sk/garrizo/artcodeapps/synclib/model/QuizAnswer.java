/*
 * Quiz answer with per-language content and a list of results. Each localization holds the answer
 * text plus image, audio and video files, and each result pairs a result ID with points.
 */
package sk.garrizo.artcodeapps.synclib.model;

import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;

public class QuizAnswer extends IdentityModel {

    private Localizations<Localization> localizations;

    /**
     * This list is not initialized here, so it stays null until filled from outside, and each
     * entry carries one result ID and its points.
     */
    private List<QuizAnswerResult> results;

    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    public List<QuizAnswerResult> getResults() {
        return results;
    }

    public static class Localization extends AbstractLocalization {

        private String answer;

        private BasicFile image;

        private BasicFile audio;

        private BasicFile video;

        public String getAnswer() {
            return answer;
        }

        public BasicFile getImage() {
            return image;
        }

        public BasicFile getAudio() {
            return audio;
        }

        public BasicFile getVideo() {
            return video;
        }

    }

}
