package sk.garrizo.artcodeapps.synclib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractModel;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiRequest;

/**
 * Builds ':'-separated keys from ordered components. build(Foo.class, 5, "a") compiles to
 * "Foo:5:a", and as a prefix to "Foo:5:a:".
 */
public class StoreKey {

    /**
     * Has no components, so it compiles to "" and its prefix "" matches every key.
     */
    public static final StoreKey ALL = new StoreKey();

    private final List<String> components;

    public StoreKey(List<String> components) {
        // The list is copied, so later changes to the caller's list do not alter the key.
        this.components = new ArrayList<>(components);
    }

    public StoreKey(String... components) {
        this(Arrays.asList(components));
    }

    /**
     * Only the simple class name is used, so same-named classes in different packages give the
     * same first component. A null args array is treated like an empty one.
     */
    public static StoreKey build(Class clazz, String... args) {
        List<String> components = new ArrayList<>();
        components.add(clazz.getSimpleName());

        if (args != null) {
            components.addAll(Arrays.asList(args));
        }

        return new StoreKey(components);
    }

    public static StoreKey build(Class clazz, int id, String... args) {
        List<String> components = new ArrayList<>();
        components.add(clazz.getSimpleName());
        components.add(Integer.toString(id));

        if (args != null) {
            components.addAll(Arrays.asList(args));
        }

        return new StoreKey(components);
    }

    public static StoreKey build(BaseRestApiRequest request) {
        return request.buildStoreKey();
    }

    public static StoreKey build(AbstractModel model, String... args) {
        return build(model.getClass(), model.getId(), args);
    }

    /**
     * Returns a new key; this one is not changed.
     */
    public StoreKey prepend(String component) {
        List<String> components = new LinkedList<>(this.components);
        components.add(0, component);

        return new StoreKey(components.toArray(new String[components.size()]));
    }

    public StoreKey append(String component) {
        List<String> components = new ArrayList<>(this.components);
        components.add(component);

        return new StoreKey(components.toArray(new String[components.size()]));
    }

    public String compile() {
        String prefix = compileAsPrefix();
        // Drops the trailing ':' from the prefix form. An empty key stays "".
        return prefix.length() == 0 ? "" : prefix.substring(0, prefix.length() - 1);
    }

    /**
     * Every component, including the last, is followed by ':'. So "Foo:5:" is not a prefix of
     * "Foo:50:".
     */
    public String compileAsPrefix() {
        StringBuilder builder = new StringBuilder();
        for (String component : components) {
            builder.append(component);
            builder.append(':');
        }

        return builder.toString();
    }
}
