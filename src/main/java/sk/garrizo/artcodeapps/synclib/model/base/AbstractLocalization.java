/*
 * Base for per-language holders; the locale field is transient, so it is not serialized and is set
 * by Localizations on each lookup.
 */
package sk.garrizo.artcodeapps.synclib.model.base;

import java.io.Serializable;

public abstract class AbstractLocalization implements Serializable {

    private transient String locale;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

}
