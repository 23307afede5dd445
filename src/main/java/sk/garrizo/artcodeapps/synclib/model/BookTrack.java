package sk.garrizo.artcodeapps.synclib.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;
import sk.garrizo.artcodeapps.synclib.model.base.MediaTrack;

/**
 * This model represents a book and extends {@link MediaTrack}.
 *
 * @see MediaTrack
 */
public class BookTrack extends MediaTrack {

    /**
     * Locked and unlocked progress use separate keys, while the text size multiplier is shared by
     * both states.
     */
    private static final String BOOK_PROGRESS_KEY = "BookProgress";
    private static final String BOOK_LOCKED_PROGRESS_KEY = "BookLockedProgress";
    private static final String BOOK_TEXT_SIZE_MULTIPLIER_KEY = "BookTextSizeMultiplier";

    /**
     * Book images. These images are used inside of HTML based books for formatting purposes.
     *
     * @see BookTrackImage
     */
    private List<BookTrackImage> bookTrackImages;

    /**
     * Transient, so this lookup index is never serialized; it is rebuilt lazily on the first
     * lookup.
     */
    private transient Map<Integer, BookTrackImage> bookTrackImagesMap;

    /**
     * Book localizations.
     *
     * @see Localization
     */
    private Localizations<Localization> localizations;

    /**
     * Gets book progress. This is a number from range (0, 1). It is saved locally.
     *
     * @return The current book progress.
     */
    public double getBookProgress() {
        // The key is picked by the lock state at call time, so after unlocking, progress saved
        // while locked is no longer returned. Both fall back to 0.0.
        if (isLocked()) {
            return getData(BOOK_LOCKED_PROGRESS_KEY, Double.class, 0.0);
        } else {
            return getData(BOOK_PROGRESS_KEY, Double.class, 0.0);
        }
    }

    /**
     * Sets current book progress. This is a number from range (0, 1). It is saved locally.
     *
     * @param progress
     */
    public void setBookProgress(double progress) {
        // Must choose keys exactly as getBookProgress does, or progress would be written under one
        // key and read from the other.
        if (isLocked()) {
            putData(BOOK_LOCKED_PROGRESS_KEY, progress);

        } else {
            putData(BOOK_PROGRESS_KEY, progress);
        }
    }

    /**
     * Gets text size multiplier. This is number by which should be multiplied base text size for
     * reading the book. It is intended just for "HTML" books. It is saved locally.
     *
     * @return The text size multiplier.
     */
    public double getBookTextSizeMultiplier() {
        return getData(BOOK_TEXT_SIZE_MULTIPLIER_KEY, Double.class, 1.0);
    }

    /**
     * Sets text size multiplier. This is number by which should be multiplied base text size for
     * reading the book. It is intended just for "HTML" books. It is saved locally.
     *
     * @param multiplier
     */
    public void setBookTextSizeMultiplier(double multiplier) {
        putData(BOOK_TEXT_SIZE_MULTIPLIER_KEY, multiplier);
    }

    /**
     * Gets book image by its ID.
     *
     * @param id The ID.
     * @return The book image or null.
     */
    public BookTrackImage getBookTrackImage(int id) {
        // The index is built only once, so later changes to bookTrackImages are not picked up.
        // With duplicate IDs, the last image in the list wins.
        if (bookTrackImagesMap == null) {
            bookTrackImagesMap = new HashMap<>();

            for (BookTrackImage bookTrackImage : bookTrackImages) {
                bookTrackImagesMap.put(bookTrackImage.getId(), bookTrackImage);
            }
        }
        // Null for an ID that no image has.
        return bookTrackImagesMap.get(id);
    }

    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    /**
     * Gets book images.
     *
     * @return The book images.
     */
    public List<BookTrackImage> getBookTrackImages() {
        return bookTrackImages;
    }

    /**
     * Book localization.
     *
     * @see AbstractLocalization
     */
    public static class Localization extends AbstractLocalization {

        /**
         * Localized book.
         *
         * @see BookFile
         */
        private BookFile body;

        /**
         * Localized book title.
         */
        private String title;

        /**
         * Localized book Description.
         */
        private String description;

        /**
         * Gets localized book title.
         *
         * @return The book title.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Get localized book description.
         *
         * @return The book Description.
         */
        public String getDescription() {
            return description;
        }

        /**
         * Get localized book.
         *
         * @return The book.
         * @see BookFile
         */
        public BookFile getBody() {
            return body;
        }

    }

}
