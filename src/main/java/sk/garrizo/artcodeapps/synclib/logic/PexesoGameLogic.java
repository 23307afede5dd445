package sk.garrizo.artcodeapps.synclib.logic;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.PexesoCard;
import sk.garrizo.artcodeapps.synclib.model.PexesoGame;
import sk.garrizo.artcodeapps.synclib.view.PexesoGameView;

/**
 * Memory game logic. The board holds each chosen card twice at shuffled positions. Clicks arrive
 * through EventBus between onStart and onStop, and the whole game state can be saved in a Bundle
 * and restored.
 */
public class PexesoGameLogic implements Logic {
    private static final String STATE_KEY = "sk.garrizo.artcodeapps.PexesoGameLogic.State";
    private static final Random RANDOM = new Random();
    /**
     * Milliseconds an unmatched pair stays face up before the view turns it face down again.
     */
    private static final int CARD_FLIP_DELAY = 1500;
    private PexesoGameView pexesoGameView;
    // stav nacitanej hry
    private InternalState state;
    // nastavenia
    private boolean soundAllowed;

    private SoundPool soundPool;
    /**
     * Maps each card to its SoundPool sound id. The null key holds the game's default sound, which
     * HashMap permits.
     */
    private final Map<PexesoCard, Integer> cardSounds = new HashMap<>();


    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // predvolene je zvuk zapnuty
        soundAllowed = true;
        // ak bundle obsahuje ulozeny stav hry, je treba ho obnovit
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY)) {
            // flipRunnable is transient, so a restored state has no pending flip. onStart
            // schedules it again from hideIndexes.
            state = (InternalState) savedInstanceState.getSerializable(STATE_KEY);
        }
    }

    @Override
    public void onStart() {
        EventBus.getDefault().register(this);

        // ak uz hra bezi (napr. po obnoveni aktivity)
        if (isStarted()) {
            // Rebuilds the board and the sound pool for a game that is already running. The
            // delayed flip that was lost with the old view is posted again below.
            initView();

            // posli event, ze je PexesoGameLogic pripravene
            EventBus.getDefault().post(new StateEvent(this));

            // pozabalaj karty, ktore je treba pozabalat
            hideCardsDelayed();
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        // do bundlu zakoduj stav aktivity ak nejaky stav vobec existuje
        if (isStarted()) {
            outState.putSerializable(STATE_KEY, state);
        }
    }

    @Override
    public void onDestroy() {
        // no-op
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        // Cancels the pending flip but keeps hideIndexes, so those cards are still turned down on
        // the next click or when onStart reschedules.
        if (isStarted() && pexesoGameView != null && state.flipRunnable != null) {
            pexesoGameView.removeCallbacks(state.flipRunnable);
            state.flipRunnable = null;
        }
        // The sound pool is released on every stop. onStart rebuilds it through initView when a
        // game is running.
        cardSounds.clear();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    @Override
    public boolean isStarted() {
        return state != null;
    }

    public void setPexesoGameView(PexesoGameView pexesoGameView) {
        this.pexesoGameView = pexesoGameView;
    }

    /**
     * Odd limits round down to even, and the board never exceeds twice the number of distinct
     * cards. A limit of 7 with 5 cards in the game gives 6 (3 pairs); with 2 cards it gives 4.
     */
    public void start(final PexesoGame pexesoGame, int maxCardsCount) {
        // pocet budu maxCardsCount alebo najblizsie mensie parne cislo
        maxCardsCount = maxCardsCount - maxCardsCount % 2;

        // The pending flip of a previous game would read the new state, so it is cancelled.
        if (isStarted() && state.flipRunnable != null) {
            pexesoGameView.removeCallbacks(state.flipRunnable);
        }

        // nastav stav
        state = new InternalState();
        state.pexesoGame = pexesoGame;
        state.maxCardsCount = maxCardsCount;
        state.cardsCount = Math.min(pexesoGame.getCards().size() * 2, maxCardsCount);

        final List<PexesoCard> allCards = new ArrayList<>(state.pexesoGame.getCards());
        // Each pass draws a card not yet used and adds it twice, so every card occurs exactly
        // twice. cardsCount is at most twice the pool size, so the draw never hits an empty list.
        for (int i = 0; i < state.cardsCount; i += 2) {
            // vyber nahodnu kartu zo zostavajucich kariet
            final PexesoCard card = allCards.get(RANDOM.nextInt(allCards.size()));

            // vloz kartu dvakrat
            state.cards.add(card);
            state.cards.add(card);

            // odstran kartu zo zostavajucich kariet
            allCards.remove(card);

            // zamiesaj karty
            Collections.shuffle(state.cards, RANDOM);
        }

        // inicializuj view
        initView();

        // posli event, ze je PexesoGameLogic pripravene
        EventBus.getDefault().post(new StateEvent(this));
    }

    /**
     * Requires a started game. It draws a new random selection and resets the opened cards.
     */
    public void restart() {
        // nastartuj nanovo tu istu hru
        start(state.pexesoGame, state.maxCardsCount);
    }

    public boolean isSoundAllowed() {
        return soundAllowed;
    }

    public void setSoundAllowed(boolean allowSound) {
        soundAllowed = allowSound;
    }

    /**
     * Won once every board position is open. Unmatched cards leave openedCards before this can
     * hold.
     */
    public State getState() {
        if (state.openedCards.size() == state.cardsCount) {
            return State.Won;
        } else {
            return State.Playing;
        }
    }

    public PexesoGame getPexesoGame() {
        return state.pexesoGame;
    }

    public static class StateEvent {
        private final PexesoGameLogic pexesoGameLogic;

        public StateEvent(PexesoGameLogic pexesoGameLogic) {
            this.pexesoGameLogic = pexesoGameLogic;
        }

        public PexesoGameLogic getPexesoGameLogic() {
            return pexesoGameLogic;
        }
    }


    public enum State {
        Playing,
        Won
    }

    /**
     * EventBus delivers this on the main thread. The index must be a board position below
     * cardsCount.
     */
    public void onEventMainThread(final PexesoGameView.CardClickEvent event) {
        int cardIndex = event.getIndex();

        // ak je karta prave otocena ignoruj to
        if (state.openedCards.contains(cardIndex)) {
            return;
        }

        // vyber kartu a nastav view
        PexesoCard selectedCard = state.cards.get(cardIndex);

        // pridaj kartu medzi otocene karty
        state.openedCards.add(cardIndex);
        pexesoGameView.setCard(cardIndex, selectedCard);

        // ak je zvuk povoleny, prehraj zvuk karty
        if (soundAllowed) {
            Integer soundId = cardSounds.get(selectedCard);
            // A card without its own sound falls back to the default sound; with neither, nothing
            // plays.
            if (soundId == null) {
                soundId = cardSounds.get(null);
            }
            if (soundId != null) {
                soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }

        // schovaj karty, ktore sa maju schovat z predosleho kola
        for (int hideIndex : state.hideIndexes) {
            pexesoGameView.setCard(hideIndex, null);
            state.openedCards.remove(hideIndex);
        }
        state.hideIndexes.clear();

        // zisti ci je to vybrane rovnake cislo ako je predosle, ak nie, napln karty, ktore treba schovat
        if (state.openedCards.size() % 2 == 0) {
            final Map<PexesoCard, List<Integer>> cardIndexes = new HashMap<>();
            for (int openCardIndex : state.openedCards) {
                final PexesoCard card = state.cards.get(openCardIndex);
                List<Integer> pexesoCardIndexes = cardIndexes.get(card);
                if (pexesoCardIndexes == null) {
                    pexesoCardIndexes = new ArrayList<>();
                    cardIndexes.put(card, pexesoCardIndexes);
                }

                pexesoCardIndexes.add(openCardIndex);
            }

            // napln hideIndexes tymi kartami, ktore maju len jeden index
            state.hideIndexes.clear();
            for (List<Integer> pexesoCardIndexes : cardIndexes.values()) {
                if (pexesoCardIndexes.size() == 1) {
                    state.hideIndexes.add(pexesoCardIndexes.get(0));
                }
            }

            // inkrementuj hide generaciu
            state.hideGeneration++;

            // ak nie su ziadne karty na schovanie, potom posli event s novym stavom
            if (state.hideIndexes.isEmpty()) {
                // The win event fires only when the last pair matches.
                if (state.openedCards.size() == state.cardsCount) {
                    // vyhra
                    EventBus.getDefault().post(new StateEvent(this));
                }
            } else {
                // schovaj karty po uplynuti daneho casu
                hideCardsDelayed();
            }
        }
    }

    /**
     * Does nothing when there is nothing to hide. Otherwise it runs on the view's thread after
     * CARD_FLIP_DELAY.
     */
    private void hideCardsDelayed() {
        // ak su nejake karty na schovanie
        if (!state.hideIndexes.isEmpty()) {
            // zisti si generaciu schovavania aby si vedel kontrolovat pri neskorsom procesovani ci operacia nema byt zrusena
            final int currentHideGeneration = state.hideGeneration;

            // po danom case schovaj karty
            state.flipRunnable = new Runnable() {
                @Override
                public void run() {
                    // A newer pair was evaluated since this was scheduled, and hideIndexes now
                    // belong to that pair.
                    if (state.hideGeneration != currentHideGeneration) {
                        // uz nema zmysel spustat dany flip
                        return;
                    }

                    for (final int hideIndex : state.hideIndexes) {
                        pexesoGameView.setCard(hideIndex, null);
                        state.openedCards.remove(hideIndex);
                    }
                    state.hideIndexes.clear();
                }
            };
            pexesoGameView.postDelayed(state.flipRunnable, CARD_FLIP_DELAY);
        }
    }

    /**
     * Board setup is posted to the view's queue. The sound pool is built right away on the calling
     * thread and replaces any previous one.
     */
    private void initView() {
        // na hlavnom threade inicializuj view
        pexesoGameView.post(new Runnable() {
            @Override
            public void run() {
                pexesoGameView.initBoard(state.cardsCount, state.pexesoGame);

                // otocene karty ponastavuj podla modelu
                for (int openIndex : state.openedCards) {
                    pexesoGameView.setCard(openIndex, state.cards.get(openIndex));
                }
            }
        });

        // nastav sound pool, alebo v pripade ze uz existuje sound pool, tak ho treba recyklovat
        cardSounds.clear();
        if (soundPool != null) {
            soundPool.release();
        }
        // One stream per distinct card of the game.
        soundPool = new SoundPool(state.pexesoGame.getCards().size(), AudioManager.STREAM_MUSIC, 0);
        final BasicFile defaultSound = state.pexesoGame.getDefaultSound();
        if (defaultSound != null) {
            final int defaultCardSound = soundPool.load(defaultSound.getLocalPath(), 1);
            cardSounds.put(null, defaultCardSound);
        }
        // state.cards holds each card twice; the lookup keeps it to one load per card, and only
        // cards on the board are loaded.
        for (PexesoCard pexesoCard : state.cards) {
            Integer cardSound = cardSounds.get(pexesoCard);
            if (cardSound != null) {
                continue;
            }

            if (pexesoCard.getSound() != null) {
                cardSound = soundPool.load(pexesoCard.getSound().getLocalPath(), 1);
                cardSounds.put(pexesoCard, cardSound);
            }
        }
    }

    // stav hry, ktory sa da kodovat do Bundlu
    private static class InternalState implements Serializable {
        // stav hry
        private int maxCardsCount;
        private int cardsCount;
        /**
         * Board layout from position to card, with each card at two positions.
         */
        private final List<PexesoCard> cards = new ArrayList<>();
        private int hideGeneration = 0;
        /**
         * Positions currently face up, whether matched or waiting to be turned down. hideIndexes
         * is always a subset.
         */
        private final Set<Integer> openedCards = new HashSet<>();
        private final List<Integer> hideIndexes = new ArrayList<>();

        // hra
        private PexesoGame pexesoGame;

        // oneskorene schovanie kariet
        private transient Runnable flipRunnable;
    }
}
