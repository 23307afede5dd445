/*
 * Loads one quiz game over the REST API. Through the static prepareForGame it queues a Play Store
 * product lookup for fresh data and a download of every media file the game references.
 * QuizGamesRequest reuses prepareForGame for each game in a batch, passing itself as the request
 * that owns the inner requests. The locale is not sent to the server; it only shapes the fallback
 * cache keys and is carried in the DataEvent.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.QuizAnswer;
import sk.garrizo.artcodeapps.synclib.model.QuizGame;
import sk.garrizo.artcodeapps.synclib.model.QuizQuestion;
import sk.garrizo.artcodeapps.synclib.model.QuizResult;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiRequest;
import sk.garrizo.artcodeapps.synclib.util.ContentLockerUtils;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public class QuizGameRequest extends BaseRestApiRequest<QuizGame> {

    private final int id;
    private final String locale;

    public QuizGameRequest(int id, String locale) {
        super(QuizGame.class, true);
        this.id = id;
        this.locale = locale;
    }

    @Override
    public String cacheKey() {
        return Integer.toString(id);
    }

    @Override
    public String[] fallbackCacheKeys() {
        // These are extra keys beside the plain id, in this order: for id 12 and locale "de" they
        // are "12,de", "12,sk" and "12,en". A null locale makes the first one "12,null".
        return new String[]{
                id + "," + locale,
                id + ",sk",
                id + ",en"};
    }

    @Override
    protected QuizGame sendRestRequest() throws IOException, JsonParseException, RestApiException {
        return restApiService.get("/quiz_games/" + id, responseClass);
    }

    @Override
    protected Object prepareDataEvent(QuizGame quizGame, boolean fresh) {
        prepareForGame(this, locale, quizGame, fresh);
        return new DataEvent(quizGame, locale, fresh);
    }

    /**
     * The inner requests go onto the given request rather than onto this one, so any BaseRequest
     * holding a quiz game can use this. The game and its result, question, answer and localization
     * collections must be non-null.
     */
    public static void prepareForGame(BaseRequest request, String locale, QuizGame quizGame, boolean fresh) {
        if (fresh) {
            request.addInnerRequest(new SilentErrorRequest(ContentLockerUtils.getPlayStoreProductsRequest(quizGame)));
        }
        // The game image comes first, then each result image, then, for each question
        // localization, its image, audio and video.
        List<BasicFile> files = new ArrayList<>();
        files.add(quizGame.getImage());
        for (QuizResult result : quizGame.getQuizResults()) {
            files.add(result.getImage());
        }
        for (QuizQuestion question : quizGame.getQuizQuestions()) {
            for (QuizQuestion.Localization localization : question.getLocalizations().values()) {
                files.add(localization.getImage());
                files.add(localization.getAudio());
                files.add(localization.getVideo());
                // Answer files are added inside the loop over question localizations, so for a
                // question with two localizations each answer localization's files are listed
                // twice.
                for (QuizAnswer answer : question.getQuizAnswers()) {
                    for (QuizAnswer.Localization answerLocalization : answer.getLocalizations().values()) {
                        files.add(answerLocalization.getImage());
                        files.add(answerLocalization.getAudio());
                        files.add(answerLocalization.getVideo());
                    }
                }
            }
        }
        // The download is queued for cached data too; only the product lookup depends on fresh.
        request.addInnerRequest(new FileDownloadRequest(files));
    }

    public static class DataEvent extends AbstractDataEvent {

        private final QuizGame quizGame;
        private final String locale;

        public DataEvent(QuizGame quizGame, String locale, boolean fresh) {
            super(fresh);
            this.quizGame = quizGame;
            this.locale = locale;
        }

        public QuizGame getQuizGame() {
            return quizGame;
        }

        public String getLocale() {
            return locale;
        }
    }
}
