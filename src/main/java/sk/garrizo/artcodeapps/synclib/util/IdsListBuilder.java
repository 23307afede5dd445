package sk.garrizo.artcodeapps.synclib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds a comma-separated id list in ascending order, so the same ids give the same string
 * whatever the input order: (3, 1, 2) gives "1,2,3". No ids give "".
 */
public class IdsListBuilder {

    private final List<Integer> ids;

    public IdsListBuilder(List<Integer> ids) {
        // A sorted copy; the caller's list is not reordered.
        this.ids = new ArrayList<>();

        this.ids.addAll(ids);
        Collections.sort(this.ids);
    }

    public IdsListBuilder(Integer... ids) {
        this(Arrays.asList(ids));
    }

    public String build() {
        StringBuilder builder = new StringBuilder();
        for (Integer id : ids) {
            builder.append(id);
            builder.append(',');
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }
}
