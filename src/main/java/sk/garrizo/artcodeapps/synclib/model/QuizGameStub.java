/*
 * Base quiz data: a lockable, taggable model with one image and per-language texts. The nested
 * localization holds a quiz's title, description, intro and two conclusion texts, and a named list
 * type is provided for collections of stubs.
 */
package sk.garrizo.artcodeapps.synclib.model;

import java.util.ArrayList;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;
import sk.garrizo.artcodeapps.synclib.model.base.TaggableLockableModel;

public class QuizGameStub extends TaggableLockableModel {

    private Localizations<Localization> localizations;
    private BasicFile image;

    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    public BasicFile getImage() {
        return image;
    }

    /**
     * Named list type, so the element type QuizGameStub is fixed in the class itself rather than
     * only in a generic parameter.
     */
    public static class List extends ArrayList<QuizGameStub> {}

    /**
     * Per-language texts, picked through Localizations, which also sets the locale on the instance
     * it returns.
     */
    public static class Localization extends AbstractLocalization {

        private String title;
        private String description;
        private String intro;
        private String conclusion;
        private String failedConclusion;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getIntro() {
            return intro;
        }

        public String getConclusion() {
            return conclusion;
        }

        public String getFailedConclusion() {
            return failedConclusion;
        }

    }

}
