package sk.garrizo.artcodeapps.synclib.util;

public class RestApiStatusException extends RestApiException {

    private final int statusCode;

    /**
     * The message is fixed; the actual code is kept in statusCode.
     */
    public RestApiStatusException(int statusCode) {
        super("HTTP response does not have status code 200");

        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
