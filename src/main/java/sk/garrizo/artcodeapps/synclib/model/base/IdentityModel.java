/*
 * Supplies getId() from a plain int field, which is 0 until set.
 */
package sk.garrizo.artcodeapps.synclib.model.base;

public abstract class IdentityModel extends AbstractModel {

    protected int id;

    @Override
    public int getId() {
        return id;
    }

}
