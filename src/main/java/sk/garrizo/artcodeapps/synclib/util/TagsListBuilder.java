package sk.garrizo.artcodeapps.synclib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds a comma-separated tag list in natural string order, so the same tags give the same string
 * whatever the input order.
 */
public class TagsListBuilder {

    private final List<String> tags;

    public TagsListBuilder(List<String> tags) {
        this.tags = new ArrayList<>();

        this.tags.addAll(tags);
        Collections.sort(this.tags);
    }

    public TagsListBuilder(String... tags) {
        this(Arrays.asList(tags));
    }

    public String build() {
        StringBuilder builder = new StringBuilder();
        for (String tag : tags) {
            builder.append(tag);
            builder.append(',');
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * Null or empty tags leave the URL unchanged. Otherwise the parameter goes after '&' if the
     * URL already has a query: "a?x=1" gives "a?x=1&tags=t1,t2".
     */
    public static String appendTagsToUrl(String url, String tagsList) {
        return tagsList == null || tagsList.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + "tags=" + tagsList;
    }
}
