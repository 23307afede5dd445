package sk.garrizo.artcodeapps.synclib.model;

/**
 * This model represents a book and extends {@link BasicFile}.
 *
 * @see BasicFile
 */
public class BookFile extends BasicFile {

    private static final String BOOK_PROGRESS_KEY = "BookProgress";
    private static final String BOOK_TEXT_SIZE_MULTIPLIER_KEY = "BookTextSizeMultiplier";

    /**
     * Gets book progress. This is a number from range (0, 1). It is saved locally.
     *
     * @return The current book progress.
     */
    public double getBookProgress() {
        // Falls back to 0.0 when no progress has been saved.
        return getData(BOOK_PROGRESS_KEY, Double.class, 0.0);
    }

    /**
     * Sets current book progress. This is a number from range (0, 1). It is saved locally.
     *
     * @param progress
     */
    public void setBookProgress(double progress) {
        // Stored as given; the (0, 1) range is not enforced here.
        putData(BOOK_PROGRESS_KEY, progress);
    }

    /**
     * Gets text size multiplier. This is number by which should be multiplied base text size for
     * reading the book. It is intended just for "HTML" books. It is saved locally.
     *
     * @return The text size multiplier.
     */
    public double getBookTextSizeMultiplier() {
        // Falls back to 1.0, the base text size, when nothing has been saved.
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

}
