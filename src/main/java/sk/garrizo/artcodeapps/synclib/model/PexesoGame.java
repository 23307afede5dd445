/*
 * Full game on top of the stub, adding a back image, a default sound and the list of cards.
 */
package sk.garrizo.artcodeapps.synclib.model;

public class PexesoGame extends PexesoGameStub {

    private BasicFile backImage;

    private BasicFile defaultSound;

    private java.util.List<PexesoCard> cards;

    public BasicFile getBackImage() {
        return backImage;
    }

    public BasicFile getDefaultSound() {
        return defaultSound;
    }

    public java.util.List<PexesoCard> getCards() {
        return cards;
    }
}
