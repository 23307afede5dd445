package sk.garrizo.artcodeapps.synclib.util;

/**
 * Base type for REST call failures, so callers can catch them all in one place.
 */
public class RestApiException extends Exception {

    public RestApiException(String s) {
        super(s);
    }
}
