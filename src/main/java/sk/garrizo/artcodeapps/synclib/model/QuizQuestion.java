/*
 * A quiz question with an id, an integer difficulty, a list of answers and per-language content.
 * Each localization holds the question text, an explanation and image, audio and video files.
 */
package sk.garrizo.artcodeapps.synclib.model;

import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;

public class QuizQuestion extends IdentityModel {

    private int difficulty;
    private Localizations<Localization> localizations;
    /**
     * Answers are kept in a plain list; no order or count is enforced here.
     */
    private List<QuizAnswer> quizAnswers;

    public int getDifficulty() {
        return difficulty;
    }

    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    public List<QuizAnswer> getQuizAnswers() {
        return quizAnswers;
    }

    /**
     * Media files sit inside the localization, so each language can carry its own image, audio and
     * video.
     */
    public static class Localization extends AbstractLocalization {

        private String question;
        private BasicFile image;
        private String explanation;
        private BasicFile audio;
        private BasicFile video;

        public String getQuestion() {
            return question;
        }

        public String getExplanation() {
            return explanation;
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
