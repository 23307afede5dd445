/*
 * Lighter game record that holds only the taggable, lockable base data and a localized title and
 * description, while the full game subclass adds files and cards.
 */
package sk.garrizo.artcodeapps.synclib.model;

import java.util.ArrayList;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;
import sk.garrizo.artcodeapps.synclib.model.base.TaggableLockableModel;

public class PexesoGameStub extends TaggableLockableModel {

    private Localizations<Localization> localizations;

    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    /**
     * Non-generic ArrayList subtype that gives a list of stubs one class which keeps its element
     * type at runtime.
     */
    public static class List extends ArrayList<PexesoGameStub> {

    }


    public static class Localization extends AbstractLocalization {

        private String title;

        private String description;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }

}
