package sk.garrizo.artcodeapps.synclib.util;

/**
 * Always carries the same fixed message.
 */
public class RestApiNoInternetException extends RestApiException {

    public RestApiNoInternetException() {
        super("No internet connection is available");
    }
}
