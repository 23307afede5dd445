/*
 * Fetches several quiz games in one REST call, addressed by an id list built in the constructor,
 * and prepares each game the same way QuizGameRequest does. That id string is both the cache key
 * and the path segment after "/quiz_games/". The locale goes only to prepareForGame and into the
 * DataEvent.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.QuizGame;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiRequest;
import sk.garrizo.artcodeapps.synclib.util.IdsListBuilder;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public class QuizGamesRequest extends BaseRestApiRequest<QuizGame.List> {

    private final String ids;
    private final String locale;

    public QuizGamesRequest(String locale, List<Integer> ids) {
        super(QuizGame.List.class, true);
        this.locale = locale;
        // A single id gets ",0" appended to the built list, so for ids [7] the key and path are
        // the builder's text for [7] followed by ",0". Lists of two or more ids are used exactly
        // as built.
        this.ids = ids.size() == 1
                ? new IdsListBuilder(ids).build() + ",0"
                : new IdsListBuilder(ids).build();
    }

    public QuizGamesRequest(String locale, Integer... ids) {
        this(locale, Arrays.asList(ids));
    }

    @Override
    public String cacheKey() {
        return ids;
    }

    @Override
    protected QuizGame.List sendRestRequest() throws IOException, JsonParseException, RestApiException {
        return restApiService.get("/quiz_games/" + ids, responseClass);
    }

    @Override
    protected Object prepareDataEvent(QuizGame.List quizGames, boolean fresh) {
        // Each game's inner requests are added to this request, so three games queue three file
        // downloads and, when the data is fresh, three product lookups.
        for (QuizGame game : quizGames) {
            QuizGameRequest.prepareForGame(this, locale, game, fresh);
        }
        return new DataEvent(quizGames, locale, fresh);
    }

    public static class DataEvent extends AbstractDataEvent {

        private final List<QuizGame> quizGames;
        private final String locale;

        public DataEvent(List<QuizGame> quizGames, String locale, boolean fresh) {
            super(fresh);
            this.quizGames = quizGames;
            this.locale = locale;
        }

        public List<QuizGame> getQuizGames() {
            return quizGames;
        }

        public String getLocale() {
            return locale;
        }
    }
}
