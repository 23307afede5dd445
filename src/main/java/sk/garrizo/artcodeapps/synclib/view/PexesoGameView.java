package sk.garrizo.artcodeapps.synclib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import sk.garrizo.artcodeapps.synclib.model.PexesoCard;
import sk.garrizo.artcodeapps.synclib.model.PexesoGame;

/**
 * Lays out cards as square cells in rows. Face-down cells post CardClickEvent on the default
 * EventBus.
 */
public class PexesoGameView extends LinearLayout {

    private Bitmap backImage;
    private final Map<PexesoCard, Bitmap> cardImages;
    private final Map<Integer, ImageView> cardViews;

    public PexesoGameView(Context context) {
        super(context);
        this.cardImages = new HashMap<>();
        this.cardViews = new HashMap<>();
        init();
    }

    public PexesoGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.cardImages = new HashMap<>();
        this.cardViews = new HashMap<>();
        init();
    }

    public PexesoGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.cardImages = new HashMap<>();
        this.cardViews = new HashMap<>();
        init();
    }

    /**
     * Relies on getMeasuredWidth/Height, so it must run after this view has been measured, or both
     * are 0. Any earlier board, with its views and decoded images, is discarded.
     */
    public void initBoard(final int cardCount, PexesoGame game) {
        this.removeAllViews();
        this.cardViews.clear();
        this.cardImages.clear();
        this.backImage = BitmapFactory.decodeFile(game.getBackImage().getLocalPath());

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        SizeInfo sizeInfo = getMaxSize(width, height, cardCount);
        int size = sizeInfo.size;
        int maxHorizontalCount = sizeInfo.width;
        int maxVerticalCount = sizeInfo.height;

        int finalHorizontalCount = 0;
        int finalVerticalCount = 0;
        int currentVerticalCount = 0;
        int currentCard = 0;

        // Rows stop once every card is placed, so the last row can be partly filled.
        for (int y = 0; y < maxVerticalCount && currentCard < cardCount; ++y) {
            LinearLayout horizontalContainer = new LinearLayout(getContext());
            horizontalContainer.setLayoutParams(
                    new LinearLayout.LayoutParams(maxHorizontalCount * size, size));
            horizontalContainer.setOrientation(HORIZONTAL);
            addView(horizontalContainer);

            ++currentVerticalCount;
            int currentHorizontalCount = 0;

            for (int x = 0; x < maxHorizontalCount; ++x) {
                if (currentCard < cardCount) {
                    ImageView card = new ImageView(getContext());
                    cardViews.put(currentCard, card);
                    card.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                    // Padding is 3% of the cell size: a 200 px cell gets 6 px on each side.
                    int padding = (int)((float)size * 0.03);
                    card.setPadding(padding, padding, padding, padding);
                    horizontalContainer.addView(card);

                    // Every cell starts face-down, which also makes it clickable.
                    setCard(currentCard++, null);
                    ++currentHorizontalCount;
                }
            }

            finalHorizontalCount = Math.max(finalHorizontalCount, currentHorizontalCount);
        }

        finalVerticalCount = currentVerticalCount;

        // Centers the grid using the rows and columns actually filled. For example, width 1000
        // with four 200 px columns gives 100 px left and right.
        int innerHeight = (int) ((float) (height - size * finalVerticalCount) / 2.f);
        int innerWidth = (int) ((float) (width - size * finalHorizontalCount) / 2.f);

        setPadding(innerWidth, innerHeight, innerWidth, innerHeight);
    }

    /**
     * A null card shows the back image and posts a click event. A face-up card shows the card's
     * image, decoded from its local path, and ignores clicks.
     */
    public void setCard(final int position, PexesoCard card) {
        ImageView cardView = cardViews.get(position);

        Bitmap image = card == null ? backImage : cardImages.get(position);
        if (card != null) {
            image = BitmapFactory.decodeFile(card.getImage().getLocalPath());
            cardImages.put(card, image);
        }
        cardView.setImageBitmap(image);

        if (card == null) {
            cardView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new CardClickEvent(position));
                }
            });
        } else {
            cardView.setOnClickListener(null);
        }
    }

    private void init() {
        this.setOrientation(VERTICAL);
    }

    /**
     * Tries every column count from 1 to cardCount and keeps the layout with the largest square
     * cell. Ties go to more columns because of >=. Returns null when cardCount is below 1.
     */
    private SizeInfo getMaxSize(int maxWidth, int maxHeight, int cardCount) {
        SizeInfo maxSize = null;

        for (int horizontalCount = 1; horizontalCount <= cardCount; ++horizontalCount) {
            // The row count can be too small: 10 cards in 3 columns gives (1 + 10) / 3 = 3 rows,
            // which is only 9 cells. The horizontalCount * verticalCount >= cardCount check below
            // rejects such layouts.
            int verticalCount = (cardCount % horizontalCount + cardCount) / horizontalCount;

            // The cell size is limited by whichever of width per column or height per row is
            // smaller.
            int size = (int) Math.min(
                    (double) maxWidth / (double) horizontalCount,
                    (double) maxHeight / (double) verticalCount);

            SizeInfo sizeInfo = new SizeInfo(size, horizontalCount, verticalCount);
            // The first candidate, one column with cardCount rows, is always accepted and always
            // fits.
            if (maxSize == null || horizontalCount * verticalCount >= cardCount && sizeInfo.compareTo(maxSize) >= 0) {

                maxSize = new SizeInfo(size, horizontalCount, verticalCount);
            }
        }

        return maxSize;
    }

    private static class SizeInfo implements Comparable<SizeInfo> {

        public final int size;
        public final int width;
        public final int height;

        public SizeInfo(int size, int width, int height) {
            this.size = size;
            this.width = width;
            this.height = height;
        }

        @Override
        public int compareTo(SizeInfo another) {
            return size - another.size;
        }
    }

    /**
     * Carries the index of the clicked cell, the same position that setCard uses.
     */
    public class CardClickEvent {

        private final int index;

        public CardClickEvent(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
