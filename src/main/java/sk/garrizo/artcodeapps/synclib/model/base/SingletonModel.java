/*
 * Model with the fixed id 0, so all instances of one subclass are equal and hash alike.
 */
package sk.garrizo.artcodeapps.synclib.model.base;

public abstract class SingletonModel extends AbstractModel {

    @Override
    public int getId() {
        return 0;
    }

}
