/*
 * Pairs a result ID with a point count; both fields are read-only and default to zero.
 */
package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.SingletonModel;

public class QuizAnswerResult extends SingletonModel {

    private int resultId;

    private int points;

    public int getResultId() {
        return resultId;
    }

    public int getPoints() {
        return points;
    }

}
