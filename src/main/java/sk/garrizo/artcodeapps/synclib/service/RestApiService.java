/*
 * REST client contract: get and post decode the response into a requested type and may throw IO,
 * API or Gson parse exceptions. getStream returns a raw stream together with its length.
 */
package sk.garrizo.artcodeapps.synclib.service;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;

import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public interface RestApiService {

    void cancel();
    <T> T get(String pathAndQuery, Class<T> responseType) throws IOException, RestApiException, JsonParseException;
    <T> T post(String path, Object body, Class<T> responseType) throws IOException, RestApiException, JsonParseException;
    StreamData getStream(String pathAndQuery) throws IOException, RestApiException;


    /**
     * Immutable pair of a response input stream and its length as a long.
     */
    class StreamData {

        private final InputStream stream;
        private final long length;

        public StreamData(InputStream stream, long length) {
            this.stream = stream;
            this.length = length;
        }

        public InputStream getStream() {
            return stream;
        }

        public long getLength() {
            return length;
        }

    }

}
