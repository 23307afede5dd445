/*
 * Plays a pexeso game from the library on a real view in an activity. It loads game 31 with all
 * its files, deals it, and plays it to a win with a player that remembers every card it has seen.
 * Cards are read only through the view: a face-down card has a click listener, and the file a card
 * shows is the path its bitmap was decoded from. The second test saves a game with one open pair,
 * restores it through a parcel into a new logic and view, restarts it and plays again.
 */
package sk.garrizo.noname;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.garrizo.artcodeapps.synclib.logic.PexesoGameLogic;
import sk.garrizo.artcodeapps.synclib.logic.PexesoGameLogic.State;
import sk.garrizo.artcodeapps.synclib.model.PexesoCard;
import sk.garrizo.artcodeapps.synclib.model.PexesoGame;
import sk.garrizo.artcodeapps.synclib.service.request.PexesoGameRequest;
import sk.garrizo.artcodeapps.synclib.service.request.PexesoGameStubsRequest;
import sk.garrizo.artcodeapps.synclib.view.PexesoGameView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PexesoTest extends LibraryTest {

    /**
     * The board of the latest logic() call. cards() reads this board, so each logic() call
     * replaces the one the test works on.
     */
    private PexesoGameView view;

    /**
     * Local path of the game's back image, which every face-down card shows, set by game().
     */
    private String back;

    /** Pexeso 31: 3 cards. */
    private PexesoGame game() {
        PexesoGame game = call(new PexesoGameRequest(31), PexesoGameRequest.DataEvent.class).getPexesoGame();
        back = game.getBackImage().getLocalPath();
        return game;
    }

    /** A logic whose board is the content of an activity on screen. */
    private PexesoGameLogic logic(Bundle state) {
        Activity activity = activity();
        view = new PexesoGameView(activity);
        activity.setContentView(view);
        PexesoGameLogic logic = new PexesoGameLogic();
        // The calls follow an activity's lifecycle: onCreate with the saved state, then the view,
        // then onStart. host.run then lets posted work draw the board.
        logic.onCreate(activity, state);
        logic.setPexesoGameView(view);
        logic.onStart();
        host.run(100);
        return logic;
    }

    private List<ImageView> cards() {
        List<ImageView> cards = new ArrayList<>();
        // The view holds one group per row and one ImageView per cell. Cards are listed row by
        // row, so an index names the same card for as long as the board stays.
        for (int row = 0; row < view.getChildCount(); row++) {
            for (int cell = 0; cell < ((ViewGroup) view.getChildAt(row)).getChildCount(); cell++) {
                cards.add((ImageView) ((ViewGroup) view.getChildAt(row)).getChildAt(cell));
            }
        }
        return cards;
    }

    /** The file that a card shows. */
    private static String image(ImageView card) {
        // Robolectric records the path a bitmap was created from, so images are compared by file
        // rather than by pixels.
        return shadowOf(((BitmapDrawable) card.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    private static boolean faceDown(ImageView card) {
        // This check assumes a face-up card has no click listener.
        return card.hasOnClickListeners();
    }

    private static String turn(ImageView card) {
        // performClick runs the listener at once, so image reads the card after it has been
        // turned.
        card.performClick();
        return image(card);
    }

    /** A face-down card: one seen with that image, else one not seen yet, else any. */
    private static int pick(List<ImageView> cards, Map<Integer, String> seen, String image) {
        // Returns the first face-down card whose seen image equals image. Otherwise it returns a
        // face-down card, preferring an unseen one, or -1 if none is face down. Example: cards 0
        // and 1 are seen and card 2 is not, and no image matches. pick becomes 0, card 1 does not
        // replace it, card 2 does, and 2 is returned.
        int pick = -1;
        for (int i = 0; i < cards.size(); i++) {
            if (faceDown(cards.get(i))) {
                // image is null when picking the first card of a turn, so only the second pick
                // looks for a known partner.
                if (image != null && image.equals(seen.get(i))) {
                    return i;
                }
                if (pick < 0 || seen.containsKey(pick) && !seen.containsKey(i)) {
                    pick = i;
                }
            }
        }
        return pick;
    }

    /** Plays with a perfect memory until won: a pair stays open, other cards turn back. */
    private void play(PexesoGameLogic logic) {
        List<ImageView> cards = cards();
        Map<Integer, String> seen = new HashMap<>();
        // Each pass turns two cards. The second is picked with the first card's image, so a
        // partner already seen and still face down is taken.
        while (logic.getState() == State.Playing) {
            int first = pick(cards, seen, null);
            seen.put(first, turn(cards.get(first)));
            int second = pick(cards, seen, seen.get(first));
            seen.put(second, turn(cards.get(second)));
            // 1600 ms gives the logic time to leave a pair open or turn both cards back before
            // they are checked.
            host.run(1600);
            boolean pair = seen.get(first).equals(seen.get(second));
            for (int card : new int[]{first, second}) {
                // A pair stays face up and shows its image. A mismatch is face down again and
                // shows the back.
                assertEquals(!pair, faceDown(cards.get(card)));
                assertEquals(pair ? seen.get(card) : back, image(cards.get(card)));
            }
        }
    }

    @Test
    public void aPexesoGameLoadsWithItsFilesAndIsPlayedUntilWon() {
        login();
        assertEquals(Arrays.asList(31, 32), ids(call(new PexesoGameStubsRequest("pexeso"),
                PexesoGameStubsRequest.DataEvent.class).getStubsList()));
        PexesoGame game = game();
        assertTrue(game.getDefaultSound().isLocalFilePresent());
        for (PexesoCard card : game.getCards()) {
            assertTrue(card.getImage().isLocalFilePresent() && card.getSound().isLocalFilePresent());
        }

        PexesoGameLogic logic = logic(null);
        logic.start(game, 7);
        host.run(100);
        // Game 31's 3 cards give 6 cards on the board, each face down and showing the back image.
        assertEquals(6, cards().size());
        for (ImageView card : cards()) {
            assertTrue(faceDown(card) && back.equals(image(card)));
        }
        play(logic);
        assertEquals(State.Won, logic.getState());
        // posted has listened on the default bus since the test began, so the count covers every
        // state event the logic posted in this test.
        assertEquals(2, posted.count(PexesoGameLogic.StateEvent.class));
    }

    @Test
    public void aSavedGameComesBackWithItsOpenPairAndARestartDealsAgain() {
        login();
        PexesoGameLogic logic = logic(null);
        logic.start(game(), 6);
        host.run(100);
        List<ImageView> cards = cards();
        int partner = 1;
        // Turns card 0 and one candidate at a time. After a mismatch, 1600 ms turns both cards
        // back, so card 0 can be clicked again. The loop stops with card 0 and its partner face
        // up.
        while (!turn(cards.get(0)).equals(turn(cards.get(partner)))) {
            host.run(1600);
            partner++;
        }
        Bundle state = new Bundle();
        // Saved while the pair is open, then stopped and destroyed, as an activity is before it is
        // recreated.
        logic.onSaveState(state);
        logic.onStop();
        logic.onDestroy();

        // parceled writes the bundle to a parcel and reads it back, so everything the logic saved
        // must survive parceling.
        PexesoGameLogic restored = logic(parceled(state));
        cards = cards();
        for (int i = 0; i < cards.size(); i++) {
            // Only card 0 and its partner are face up after the restore, so the deal comes back
            // with the same positions.
            assertEquals(i != 0 && i != partner, faceDown(cards.get(i)));
        }
        assertEquals(image(cards.get(0)), image(cards.get(partner)));
        assertEquals(State.Playing, restored.getState());

        // restart deals again, so every card is face down before the second game is played.
        restored.restart();
        host.run(100);
        for (ImageView card : cards()) {
            assertTrue(faceDown(card));
        }
        play(restored);
        assertEquals(State.Won, restored.getState());
    }
}
