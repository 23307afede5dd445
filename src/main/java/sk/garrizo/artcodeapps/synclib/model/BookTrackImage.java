package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;

/**
 * This model represents a book image. This is used inside of HTML based books.
 *
 * @see IdentityModel
 */
public class BookTrackImage extends IdentityModel {

    /**
     * Basic file.
     *
     * @see BasicFile
     */
    private BasicFile file;

    /**
     * Gets inner file object.
     *
     * @return The basic file.
     */
    public BasicFile getFile() {
        // Wraps a BasicFile so the image has its own ID for BookTrack.getBookTrackImage.
        return file;
    }

}
