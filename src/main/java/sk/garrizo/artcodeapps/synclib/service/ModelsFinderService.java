/*
 * Finds objects of a given class for a model and returns them as a set.
 */
package sk.garrizo.artcodeapps.synclib.service;

import java.util.Set;

public interface ModelsFinderService {

    <T> Set<T> find(Object model, Class<T> clazz);

}
