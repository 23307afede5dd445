package sk.garrizo.artcodeapps.synclib.util;

/**
 * Marks a REST call that was canceled rather than one that failed.
 */
public class RestApiCanceledException extends RestApiException {

    public RestApiCanceledException(String s) {
        super(s);
    }
}
