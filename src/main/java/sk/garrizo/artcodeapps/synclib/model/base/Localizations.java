/*
 * Maps language codes to localizations in insertion order and picks one for a language, falling
 * back to the first entry.
 */
package sk.garrizo.artcodeapps.synclib.model.base;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Localizations<T extends AbstractLocalization> extends LinkedHashMap<String, T> {

    public T get() {
        return get(null);
    }

    public T get(String locale) {
        // Null means the device language, e.g. "en" for an English default locale.
        if (locale == null) locale = Locale.getDefault().getLanguage();

        T l = super.get(locale);

        if (l != null) {
            // The locale is stamped on the returned object because the localization does not
            // serialize it.
            l.setLocale(locale);
            return l;
        }

        // fall back to the first localization
        Iterator<Map.Entry<String, T>> it = entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry<String, T> e = it.next();
            l = e.getValue();
            // Only the first entry is tried; if its value is null, null is returned even when
            // later entries exist.
            if (l != null) {
                l.setLocale(e.getKey());
                return l;
            }
        }

        return null;
    }

    public Set<String> languages() {
        return keySet();
    }

}
