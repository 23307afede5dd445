/*
 * Loads one pexeso game by id over the REST API and queues inner requests while it builds the
 * DataEvent. For fresh data it queues a Play Store product lookup, and in every case a download of
 * the game's media files. The id is both the cache key and the URL path segment. Because
 * prepareDataEvent dereferences the game and its card list, both must be non-null by then.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.PexesoCard;
import sk.garrizo.artcodeapps.synclib.model.PexesoGame;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiRequest;
import sk.garrizo.artcodeapps.synclib.util.ContentLockerUtils;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public class PexesoGameRequest extends BaseRestApiRequest<PexesoGame> {

    private final int id;

    public PexesoGameRequest(int id) {
        super(PexesoGame.class, true);
        this.id = id;
    }

    @Override
    public String cacheKey() {
        return Integer.toString(id);
    }

    @Override
    protected PexesoGame sendRestRequest() throws IOException, JsonParseException, RestApiException {
        return restApiService.get("/pexeso_games/" + id, responseClass);
    }

    @Override
    protected Object prepareDataEvent(PexesoGame pexesoGame, boolean fresh) {
        // The product lookup is queued only for fresh data. SilentErrorRequest
        // swallows its RequestException, so a billing failure never fails this request.
        if (fresh) {
            addInnerRequest(new SilentErrorRequest(ContentLockerUtils.getPlayStoreProductsRequest(pexesoGame)));
        }
        // Files are collected in a fixed order: the back image, the default sound, then the image
        // and sound of each card, so a game with 8 cards yields 18 entries.
        List<BasicFile> files = new ArrayList<>();
        files.add(pexesoGame.getBackImage());
        files.add(pexesoGame.getDefaultSound());
        for (PexesoCard card : pexesoGame.getCards()) {
            files.add(card.getImage());
            files.add(card.getSound());
        }
        // Unlike the product lookup, the download is queued for cached data as well as fresh data,
        // and it is not wrapped in SilentErrorRequest, so its errors are not swallowed here.
        addInnerRequest(new FileDownloadRequest(files));
        return new DataEvent(pexesoGame, fresh);
    }

    public static class DataEvent extends AbstractDataEvent {

        private final PexesoGame pexesoGame;

        public DataEvent(PexesoGame pexesoGame, boolean fresh) {
            super(fresh);
            this.pexesoGame = pexesoGame;
        }

        public PexesoGame getPexesoGame() {
            return pexesoGame;
        }
    }

}
