/*
 * Hands out unique ids, scoped by a string tag or by a model class.
 */
package sk.garrizo.artcodeapps.synclib.service;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractModel;

public interface IdProviderService {

    int getUniqueId(String tag);
    <T extends AbstractModel> int getUniqueId(Class<T> modelClass);

}
