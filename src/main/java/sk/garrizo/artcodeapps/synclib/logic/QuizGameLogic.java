package sk.garrizo.artcodeapps.synclib.logic;

import android.app.Activity;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import sk.garrizo.artcodeapps.synclib.model.QuizAnswer;
import sk.garrizo.artcodeapps.synclib.model.QuizAnswerResult;
import sk.garrizo.artcodeapps.synclib.model.QuizGame;
import sk.garrizo.artcodeapps.synclib.model.QuizQuestion;
import sk.garrizo.artcodeapps.synclib.model.QuizResult;

/**
 * Quiz logic for three game types that share one flow. Questions are picked per game, answers add
 * points per result id, and every change is announced as a StateEvent on EventBus.
 */
public class QuizGameLogic implements Logic {
    private static final String STATE_KEY = "sk.garrizo.artcodeapps.QuizGameLogic.State";
    private static final Random RANDOM = new Random();
    /**
     * Fixed for the lifetime of the logic. It decides how the quiz ends and whether hints are
     * available.
     */
    private final Type type;
    private InternalState state;

    public QuizGameLogic(Type type) {
        this.type = type;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // obnov stav z bundlu
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY)) {
            state = (InternalState) savedInstanceState.getSerializable(STATE_KEY);
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        // zapamataj si aktualny stav
        if (state != null) {
            outState.putSerializable(STATE_KEY, state);
        }
    }

    @Override
    public void onStart() {
        // updatni stav
        if (isStarted()) {
            // Announces the restored state again so subscribers registered after recreation
            // receive it.
            updateState();
        }
    }

    @Override
    public void onStop() {
        // no-op
    }

    @Override
    public void onDestroy() {
        // no-op
    }

    @Override
    public boolean isStarted() {
        return state != null;
    }

    /**
     * After this, isStarted and hasQuizGame return false, and the other getters need a new start
     * first.
     */
    public void stop() {
        state = null;
    }

    /**
     * The single game's limit serves both as the total limit and the per-game limit.
     */
    public void start(QuizGame game, String locale, int maxQuestionsCount) {
        // jedna hra
        final List<QuizGame> games = new ArrayList<>();
        games.add(game);

        start(games, locale, maxQuestionsCount, maxQuestionsCount);
    }

    /**
     * Questions are appended game by game, so each game's questions form one contiguous block, and
     * checkpoints rely on that order. A limit of 0 or less means no limit.
     */
    public void start(final List<QuizGame> games, String locale, int maxQuestionsCount, int maxQuestionsPerGameCount) {
        state = new InternalState();
        state.locale = locale;
        state.quizGames = games;
        state.maxQuestionsCount = maxQuestionsCount;
        state.maxQuestionsPerGameCount = maxQuestionsPerGameCount;

        final Set<QuizQuestion> requiredQuestions = new HashSet<>();

        // prehladaj vsetky hry
        for (QuizGame game : games) {
            final List<QuizQuestion> quizQuestions = new ArrayList<>();
            final List<QuizQuestion> mediaQuestions = new ArrayList<>();
            for (QuizQuestion quizQuestion : game.getQuizQuestions()) {
                // napln vsetky otazky a otazky, ktore vyzaduju media
                quizQuestions.add(quizQuestion);
                // Each question is expected to carry a localization for locale.
                final QuizQuestion.Localization quizQuestionLocalization = quizQuestion.getLocalizations().get(locale);
                if (quizQuestionLocalization.getImage() != null ||
                        quizQuestionLocalization.getAudio() != null ||
                        quizQuestionLocalization.getVideo() != null) {
                    mediaQuestions.add(quizQuestion);
                }
            }

            // kolko otazok kazdej hry sa prida
            // <= 0 => vsetky
            int gameQuestionsCount;
            if (maxQuestionsPerGameCount <= 0) {
                gameQuestionsCount = quizQuestions.size();
            } else {
                // With a per-game limit of 3, a game with 10 questions gives 3 and one with 2
                // questions gives 2.
                gameQuestionsCount = Math.min(maxQuestionsPerGameCount, quizQuestions.size());
            }

            // najskor pridaj nahodne aspon jednu otazku, na ktoru sa viaze audio, video, alebo obrazok
            if (mediaQuestions.size() > 0) {
                // The media question is drawn first and counts toward the game's quota. It is
                // marked required, so the trimming below never removes it.
                final QuizQuestion quizQuestion = mediaQuestions.get(RANDOM.nextInt(mediaQuestions.size()));
                state.questions.add(quizQuestion);
                state.questionToGameMap.put(quizQuestion, game);

                requiredQuestions.add(quizQuestion);

                quizQuestions.remove(quizQuestion);

                gameQuestionsCount--;
            }

            // Draws without replacement. After the media pick, both the count and the pool shrank
            // by one, so the pool never runs dry.
            for (int i = 0; i < gameQuestionsCount; i++) {
                final int questionIndex = RANDOM.nextInt(quizQuestions.size());
                final QuizQuestion quizQuestion = quizQuestions.get(questionIndex);
                quizQuestions.remove(questionIndex);
                state.questions.add(quizQuestion);
                state.questionToGameMap.put(quizQuestion, game);
            }
        }

        // ak nie su ziadne otazky, nic nerob
        if (state.questions.size() == 0) {
            // With no questions the state stays set but no event is posted, and getQuizQuestion
            // returns null.
            return;
        }

        // nahodne odstranuj nepovinne otazky, kym ich je viac ako maximum
        if (maxQuestionsCount > 0) {
            // Picks random positions and retries when it hits a required question. Removal keeps
            // the order, so game blocks stay contiguous. It stops at the required count even above
            // the limit: 3 games with a media question each and a limit of 2 leave the 3 required
            // questions.
            while (state.questions.size() > maxQuestionsCount && state.questions.size() > requiredQuestions.size()) {
                final int questionIndex = RANDOM.nextInt(state.questions.size());
                if (!requiredQuestions.contains(state.questions.get(questionIndex))) {
                    state.questions.remove(questionIndex);
                }
            }
        }

        // updatni stav
        updateState();
    }

    /**
     * Starts over with the same games, locale and limits. Questions are drawn again, and points,
     * hints and checkpoints reset.
     */
    public void restart() {
        // uloz si stary model a startni hernu logiku nanovo
        final String locale = state.locale;
        final List<QuizGame> quizGames = state.quizGames;
        final int maxQuestionsCount = state.maxQuestionsCount;
        final int maxQuestionsPerGameCount = state.maxQuestionsPerGameCount;
        start(quizGames, locale, maxQuestionsCount, maxQuestionsPerGameCount);
    }

    public void answerQuestion(QuizAnswer answer) {
        // Answers are ignored at a checkpoint, once the quiz is finished and once the index has
        // passed the last question.
        if (state.atCheckpoint || state.finished || state.questionIndex >= state.questions.size()) {
            // neda sa odpovedat pri checkpointe, alebo ak nie je ziadna otazka
            return;
        }

        // zisti ci je odpoved spravna
        boolean correctAnswer = false;

        // pripocitaj body k danym vysledkom
        for (QuizAnswerResult result : answer.getResults()) {
            // Points accumulate per result id across questions. An answer is correct when any of
            // its results gives positive points.
            Integer currentPoints = state.resultsPoints.get(result.getResultId());
            if (currentPoints == null) {
                currentPoints = result.getPoints();
            } else {
                currentPoints = currentPoints + result.getPoints();
            }

            state.resultsPoints.put(result.getResultId(), currentPoints);

            // ak aspon jeden vysledok ma body, potom je to spravna odpoved
            if (result.getPoints() > 0) {
                correctAnswer = true;
            }
        }

        // pri novej otazke vyprazdni vylucene odpovede
        state.removedAnswers.clear();

        // je to posledna otazka?
        boolean lastQuestion = (state.questionIndex + 1 == state.questions.size());

        // podla typu zisti koniec kvizu
        if (type == Type.Profile || type == Type.Test) {
            // posledna otazka automaticky ukonci hru
            if (lastQuestion) {
                state.finished = true;
                // Profile takes the result with the highest total; Test only marks the end.
                if (type == Type.Profile) {
                    // ak je profil, priradi vysledok
                    state.result = state.getMaxQuizResult();
                }
            }
        } else if (type == Type.Millionaire) {
            // Millionaire marks the failure and still advances. getState reports Failed ahead of
            // Finished.
            if (!correctAnswer) {
                // ak odpoved nebola spravna, znamena to prehru
                state.failed = true;
            }

            // The extra checkpoint on the last question lets the display count the final step as
            // well.
            if (lastQuestion) {
                // posledna otazka ukonci hru
                state.finished = true;

                // kvoli zobrazeniu je tu pridany checkpoint
                state.checkpointsCount++;
            }
        }

        // ak nejde o poslednu otazku a dalsia otazka patri inej hre, potom je to checkpoint
        if (!lastQuestion) {
            // The game boundary is found by comparing the owners of this question and the next one
            // with equals.
            QuizGame currentGame = state.questionToGameMap.get(state.questions.get(state.questionIndex));
            QuizGame nextGame = state.questionToGameMap.get(state.questions.get(state.questionIndex + 1));
            state.atCheckpoint = !currentGame.equals(nextGame);
            if (state.atCheckpoint) {
                // kvoli zobrazeniu je tu pridany checkpoint
                state.checkpointsCount++;
            }

            // At a checkpoint the index stays on the answered question until continueWithNextGame.
            if (!state.atCheckpoint) {
                // index sa zvysi hned, ak nie sme na checkpointe
                state.questionIndex++;
            }
        }

        // updatni stav
        updateState();
    }

    /**
     * No-op unless the quiz is waiting at a checkpoint.
     */
    public void continueWithNextGame() {
        if (state.atCheckpoint) {
            state.atCheckpoint = false;
            state.questionIndex++;
            updateState();
        }
    }

    public boolean isAnswerRemoved(QuizAnswer quizAnswer) {
        return state.removedAnswers.contains(quizAnswer);
    }

    /**
     * Each of the three hints works once per start and never in Profile.
     */
    public boolean canRemoveThreeAnswers() {
        // napovedu nie je mozne pouzit v profile
        return type != Type.Profile && !state.threeAnswersRemoved;
    }

    public void removeThreeAnswers() {
        if (canRemoveThreeAnswers()) {
            state.threeAnswersRemoved = true; // napoveda je odteraz pouzita
            removeNAnswers(3);

            // updatni stav
            updateState();
        }
    }

    public boolean canRemoveTwoAnswers() {
        // napovedu nie je mozne pouzit v profile
        return type != Type.Profile && !state.twoAnswersRemoved;
    }

    public void removeTwoAnswers() {
        if (canRemoveTwoAnswers()) {
            state.twoAnswersRemoved = true; // napoveda je odteraz pouzita
            removeNAnswers(2);

            // updatni stav
            updateState();
        }
    }

    public boolean canRemoveOneAnswer() {
        // napovedu nie je mozne pouzit v profile
        return type != Type.Profile && !state.oneAnswerRemoved;
    }

    public void removeOneAnswer() {
        if (canRemoveOneAnswer()) {
            state.oneAnswerRemoved = true; // napoveda je odteraz pouzita
            removeNAnswers(1);

            // updatni stav
            updateState();
        }
    }

    public String getLocale() {
        return state.locale;
    }

    /**
     * Posts an event so the views redraw in the new language.
     */
    public void setLocale(String locale) {
        state.locale = locale;
        updateState();
    }

    public Type getType() {
        return type;
    }

    /**
     * Precedence is Failed, then Finished, then Checkpoint, then Playing.
     */
    public State getState() {
        if (state.failed) {
            return State.Failed;
        } else if (state.finished) {
            return State.Finished;
        } else if (state.atCheckpoint) {
            return State.Checkpoint;
        } else {
            return State.Playing;
        }
    }

    public boolean hasQuizGame(QuizGame quizGame) {
        if (state == null) {
            return false;
        }

        for (QuizGame game : state.quizGames) {
            if (game.equals(quizGame)) {
                return true;
            }
        }

        return false;
    }

    public QuizResult getQuizResult() {
        return state.result;
    }

    /**
     * Sum over all result ids.
     */
    public int getQuizResultPoints() {
        int points = 0;
        for (Integer pointsCount : state.resultsPoints.values()) {
            points += pointsCount;
        }

        return points;
    }

    public int getCheckpointsCount() {
        return state.checkpointsCount;
    }

    public List<QuizGame> getQuizGames() {
        return state.quizGames;
    }

    /**
     * Null once the index is past the list, including a quiz started with no questions.
     */
    public QuizQuestion getQuizQuestion() {
        return state.questionIndex >= state.questions.size() ? null : state.questions.get(state.questionIndex);
    }

    public QuizGame getQuizQuestionGame() {
        return state.questionToGameMap.get(getQuizQuestion());
    }

    public boolean isLastQuizGame() {
        // Expects at least one game.
        return state.quizGames.get(state.quizGames.size() - 1).equals(getQuizQuestionGame());
    }

    public QuizGame getNextQuizQuestionGame() {
        return state.questionIndex + 1 >= state.questions.size() ? null : state.questionToGameMap.get(state.questions.get(state.questionIndex + 1));
    }

    public int getQuizQuestionIndex() {
        return state.questionIndex;
    }

    public int getQuizQuestionsCount() {
        return state.questions.size();
    }

    public enum State {
        Playing,
        Finished,
        Checkpoint,
        Failed,
    }

    public enum Type {
        Profile,
        Millionaire,
        Test
    }

    public static class StateEvent {
        private final QuizGameLogic quizGameLogic;

        public StateEvent(QuizGameLogic quizGameLogic) {
            this.quizGameLogic = quizGameLogic;
        }

        public QuizGameLogic getQuizGameLogic() {
            return quizGameLogic;
        }
    }

    private void updateState() {
        // oznam ostatnym, ze je novy stav
        EventBus.getDefault().post(new StateEvent(this));
    }

    /**
     * Candidates are answers not yet removed whose first result has no positive points; it removes
     * min(n, candidates) at random. With 4 answers and 1 correct, removing 3 leaves only the
     * correct one, and a later hint on that question removes nothing. A current question is
     * required.
     */
    private void removeNAnswers(int n) {
        final List<QuizAnswer> quizAnswers = new ArrayList<>();
        for (QuizAnswer quizAnswer : getQuizQuestion().getQuizAnswers()) {
            // nechaj v zozname iba tie, ktore nie su spravne a zaroven nie su este vylucene
            if ((quizAnswer.getResults() == null ||
                    quizAnswer.getResults().isEmpty() ||
                    !(quizAnswer.getResults().get(0).getPoints() > 0)) &&
                    // vylucena nesmie byt
                    !state.removedAnswers.contains(quizAnswer)) {
                quizAnswers.add(quizAnswer);
            }
        }

        // postupne vylucuj moznosti
        final int limitedN = Math.min(quizAnswers.size(), n);
        for (int i = 0; i < limitedN; i++) {
            final QuizAnswer randomAnswer = quizAnswers.remove(RANDOM.nextInt(quizAnswers.size()));
            state.removedAnswers.add(randomAnswer);
        }
    }

    /**
     * Everything the quiz needs to resume. It goes into a Bundle through Java serialization, so
     * the model objects it holds must be Serializable too.
     */
    private static class InternalState implements Serializable {
        // vybrane otazky
        private final List<QuizQuestion> questions = new ArrayList<>();
        // ku ktorej hre patri otazka
        private final Map<QuizQuestion, QuizGame> questionToGameMap = new HashMap<>();
        // hry v kvize
        private List<QuizGame> quizGames;
        // maximalny pocet otazok v kvize
        private int maxQuestionsCount;
        // maximalny pocet otazok z jednej hry
        private int maxQuestionsPerGameCount;
        // jazykova lokalizacia hry
        private String locale;
        // pocet ziskanych bodov pre vysledky
        private final Map<Integer, Integer> resultsPoints = new HashMap<>();
        // vysledok profil hry
        private QuizResult result = null;
        // stav hry
        private int questionIndex = 0;
        /**
         * Checkpoints passed so far, used for display.
         */
        private int checkpointsCount = 0;
        private boolean atCheckpoint = false;
        private boolean finished = false;
        // v milionarovi bola zla odpoved
        private boolean failed = false;
        // pouzite napovedy
        private boolean threeAnswersRemoved = false;
        private boolean twoAnswersRemoved = false;
        private boolean oneAnswerRemoved = false;
        // odpovede vylucene napovedou
        private final Set<QuizAnswer> removedAnswers = new HashSet<>();

        /**
         * The highest total wins; on a tie, the first entry met in HashMap order stays. The result
         * is looked up by id across all games. With no points, or with an id found nowhere, the
         * first result of the first game is returned.
         */
        private QuizResult getMaxQuizResult() {
            int resultId = -1;
            int resultPoints = -1;
            for (Map.Entry<Integer, Integer> resultPointEntry : resultsPoints.entrySet()) {
                if (resultId == -1) {
                    resultId = resultPointEntry.getKey();
                    resultPoints = resultPointEntry.getValue();
                } else {
                    int points = resultPointEntry.getValue();
                    if (points > resultPoints) {
                        resultId = resultPointEntry.getKey();
                        resultPoints = points;
                    }
                }
            }

            for (QuizGame quizGame : quizGames) {
                for (QuizResult quizResult : quizGame.getQuizResults()) {
                    if (quizResult.getId() == resultId) {
                        return quizResult;
                    }
                }
            }

            // return defaultny
            return quizGames.get(0).getQuizResults().get(0);
        }
    }
}
