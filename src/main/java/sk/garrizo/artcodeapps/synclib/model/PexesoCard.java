/*
 * One card of the game, holding an image file and a sound file, both read-only.
 */
package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;

public class PexesoCard extends IdentityModel {

    private BasicFile image;

    private BasicFile sound;

    public BasicFile getImage() {return image;}
    public BasicFile getSound() {return sound;}

}
