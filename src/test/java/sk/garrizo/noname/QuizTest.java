/*
 * Checks the quiz logic against server quizzes 41 and 42: loading stubs and games with their
 * media, then playing Profile, Millionaire and Test games through QuizGameLogic. Each test builds
 * its logic with the logic helper, which calls onCreate and then onStart before start is used.
 * Questions are answered with answer, which picks an answer by the result it scores for. Progress
 * is read from the logic's state and from the StateEvents counted in posted, and one test saves
 * the state to a Bundle and rebuilds a new logic from it.
 */
package sk.garrizo.noname;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.logic.QuizGameLogic;
import sk.garrizo.artcodeapps.synclib.logic.QuizGameLogic.State;
import sk.garrizo.artcodeapps.synclib.logic.QuizGameLogic.Type;
import sk.garrizo.artcodeapps.synclib.model.QuizAnswer;
import sk.garrizo.artcodeapps.synclib.model.QuizAnswerResult;
import sk.garrizo.artcodeapps.synclib.model.QuizGame;
import sk.garrizo.artcodeapps.synclib.model.QuizQuestion;
import sk.garrizo.artcodeapps.synclib.service.request.QuizGameRequest;
import sk.garrizo.artcodeapps.synclib.service.request.QuizGameStubsRequest;
import sk.garrizo.artcodeapps.synclib.service.request.QuizGamesRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QuizTest extends LibraryTest {

    /** Quiz 41 (results 4101, 4102; 3 questions) and 42 (result 4201; 3 questions) in English. */
    private List<QuizGame> games() {
        // Logs in, then requests both games in English; the tests rely on them coming back in the
        // order 41, 42.
        login();
        return call(new QuizGamesRequest("en", 41, 42), QuizGamesRequest.DataEvent.class).getQuizGames();
    }

    private QuizGameLogic logic(Type type, Activity activity, Bundle state) {
        // onCreate receives the saved state, or null for a fresh game, and onStart follows it in
        // activity lifecycle order.
        QuizGameLogic logic = new QuizGameLogic(type);
        logic.onCreate(activity, state);
        logic.onStart();
        return logic;
    }

    /** The first answer that gives points to the result, or for result 0 the first that gives none. */
    private static QuizAnswer answer(QuizQuestion question, int resultId) {
        // Adds up an answer's points for the given result, or all of its points when the result is
        // 0.
        for (QuizAnswer answer : question.getQuizAnswers()) {
            int points = 0;
            for (QuizAnswerResult result : answer.getResults()) {
                points += resultId == 0 || result.getResultId() == resultId ? result.getPoints() : 0;
            }
            // A positive total must match whether a result was asked for: for 4102 an answer
            // giving it 1 point qualifies, while for 0 only an answer with no points at all does.
            if (points > 0 == (resultId != 0)) {
                return answer;
            }
        }
        // Fails the test when no answer on the question fits.
        throw new AssertionError("no such answer");
    }

    @Test
    public void quizGamesLoadWithTheirMediaAndAProfileQuizEndsWithItsResult() {
        login();
        assertEquals(Arrays.asList(41, 42), ids(call(new QuizGameStubsRequest("quiz"),
                QuizGameStubsRequest.DataEvent.class).getStubsList()));
        QuizGame game = call(new QuizGameRequest(41, "en"), QuizGameRequest.DataEvent.class).getQuizGame();
        // The game image, the second result's image and the first question's Slovak image are all
        // present as local files.
        assertTrue(game.getImage().isLocalFilePresent());
        assertTrue(game.getQuizResults().get(1).getImage().isLocalFilePresent());
        assertTrue(game.getQuizQuestions().get(0).getLocalizations().get("sk").getImage().isLocalFilePresent());
        assertEquals(Arrays.asList(41, 42), ids(call(new QuizGamesRequest("en", 41, 42),
                QuizGamesRequest.DataEvent.class).getQuizGames()));

        QuizGameLogic logic = logic(Type.Profile, activity(), null);
        logic.start(game, "en", 0);
        assertEquals(3, logic.getQuizQuestionsCount());
        // A Profile quiz offers none of the answer-removing hints.
        assertFalse(logic.canRemoveOneAnswer() || logic.canRemoveTwoAnswers() || logic.canRemoveThreeAnswers());
        while (logic.getState() == State.Playing) {
            // Always answering for 4102 ends after three questions with the Violin result at 6
            // points.
            logic.answerQuestion(answer(logic.getQuizQuestion(), 4102));
        }
        assertEquals(State.Finished, logic.getState());
        assertEquals("Violin", logic.getQuizResult().getLocalizations().get("en").getTitle());
        assertEquals(6, logic.getQuizResultPoints());
        // Exactly four StateEvents are posted for this game.
        assertEquals(4, posted.count(QuizGameLogic.StateEvent.class));
    }

    @Test
    public void millionaireFailsOnAWrongAnswerAndATestEndsAfterItsLastQuestion() {
        QuizGame game = games().get(1);
        QuizGameLogic millionaire = logic(Type.Millionaire, activity(), null);
        millionaire.start(game, "en", 0);
        // A right answer keeps the Millionaire going, and one scoring for nothing ends it as
        // Failed.
        millionaire.answerQuestion(answer(millionaire.getQuizQuestion(), 4201));
        assertEquals(State.Playing, millionaire.getState());
        millionaire.answerQuestion(answer(millionaire.getQuizQuestion(), 0));
        assertEquals(State.Failed, millionaire.getState());

        // After restart, three right answers finish the game with one checkpoint counted.
        millionaire.restart();
        for (int i = 0; i < 3; i++) {
            millionaire.answerQuestion(answer(millionaire.getQuizQuestion(), 4201));
        }
        assertEquals(State.Finished, millionaire.getState());
        assertEquals(1, millionaire.getCheckpointsCount());

        QuizGameLogic test = logic(Type.Test, activity(), null);
        // A Test started with 2 as the third argument finishes after two point-less answers, with
        // no result and 0 points.
        test.start(game, "en", 2);
        test.answerQuestion(answer(test.getQuizQuestion(), 0));
        assertEquals(State.Playing, test.getState());
        test.answerQuestion(answer(test.getQuizQuestion(), 0));
        assertEquals(State.Finished, test.getState());
        assertNull(test.getQuizResult());
        assertEquals(0, test.getQuizResultPoints());
    }

    @Test
    public void hintsRemoveWrongAnswersOnlyOnceEach() {
        QuizGame game = games().get(1);
        QuizGameLogic logic = logic(Type.Test, activity(), null);
        logic.start(game, "en", 0);
        // Answers rightly until question 4212, whose answer order is noted below.
        while (logic.getQuizQuestion().getId() != 4212) {
            logic.answerQuestion(answer(logic.getQuizQuestion(), 4201));
        }
        List<QuizAnswer> answers = logic.getQuizQuestion().getQuizAnswers(); // Four (right), Six, Twelve
        int events = posted.count(QuizGameLogic.StateEvent.class);
        // The second removeOneAnswer has no effect, because the hint is already used.
        logic.removeOneAnswer();
        assertEquals(1, answers.stream().filter(logic::isAnswerRemoved).count());
        logic.removeOneAnswer();
        assertEquals(1, answers.stream().filter(logic::isAnswerRemoved).count());
        assertFalse(logic.canRemoveOneAnswer());
        // With one wrong answer already gone, removeThreeAnswers leaves only the right one; two
        // StateEvents are posted, one per hint that had an effect.
        logic.removeThreeAnswers();
        assertTrue(logic.isAnswerRemoved(answers.get(1)) && logic.isAnswerRemoved(answers.get(2)));
        assertFalse(logic.isAnswerRemoved(answers.get(0)));
        assertEquals(events + 2, posted.count(QuizGameLogic.StateEvent.class));
        // The two-answer hint is still unused, while the three-answer hint is spent.
        assertTrue(logic.canRemoveTwoAnswers());
        assertFalse(logic.canRemoveThreeAnswers());
    }

    @Test
    public void aCheckpointBetweenGamesSurvivesTheSavedStateAndGoesOnToTheNextGame() {
        List<QuizGame> games = games();
        QuizGameLogic logic = logic(Type.Test, activity(), null);
        // Given a list, the games are played in turn; three answers for 4101 in game 41 stop at a
        // checkpoint before game 42, with the index on the last question, 2.
        logic.start(games, "en", 0, 0);
        while (logic.getState() == State.Playing) {
            logic.answerQuestion(answer(logic.getQuizQuestion(), 4101));
        }
        assertEquals(State.Checkpoint, logic.getState());
        assertEquals(2, logic.getQuizQuestionIndex());
        assertEquals(42, logic.getNextQuizQuestionGame().getId());
        Bundle state = new Bundle();
        // Saves the state, then stops and destroys the first logic before the new one is built.
        logic.onSaveState(state);
        logic.onStop();
        logic.onDestroy();

        // The round-tripped bundle restores the checkpoint and 6 points, and the restored logic
        // posts a StateEvent naming itself.
        QuizGameLogic restored = logic(Type.Test, activity(), parceled(state));
        assertEquals(restored, posted.last(QuizGameLogic.StateEvent.class).getQuizGameLogic());
        assertEquals(State.Checkpoint, restored.getState());
        assertEquals(6, restored.getQuizResultPoints());
        // An answer at the checkpoint does not move the index; continueWithNextGame moves on to
        // game 42, the last game, with one checkpoint counted.
        restored.answerQuestion(answer(restored.getQuizQuestion(), 4101));
        assertEquals(2, restored.getQuizQuestionIndex());
        restored.continueWithNextGame();
        assertEquals(State.Playing, restored.getState());
        assertEquals(42, restored.getQuizQuestionGame().getId());
        assertTrue(restored.isLastQuizGame());
        assertEquals(1, restored.getCheckpointsCount());
    }
}
