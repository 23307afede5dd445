/*
 * Extends the quiz stub with its questions, possible results and a share link, each read through a
 * getter.
 */
package sk.garrizo.artcodeapps.synclib.model;

import java.util.ArrayList;

public class QuizGame extends QuizGameStub {

    private java.util.List<QuizQuestion> quizQuestions;
    private java.util.List<QuizResult> quizResults;
    private String shareLink;

    /**
     * True for zero or one result, so a game with a single outcome counts as simple.
     */
    public boolean isSimple() {
        return quizResults.size() <= 1;
    }

    public String getShareLink() {
        return shareLink;
    }

    public java.util.List<QuizResult> getQuizResults() {
        return quizResults;
    }

    public java.util.List<QuizQuestion> getQuizQuestions() {
        return quizQuestions;
    }

    public static class List extends ArrayList<QuizGame> {}

}
