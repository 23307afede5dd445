package sk.garrizo.artcodeapps.synclib.util;

/**
 * A request failure with a type, an HTTP status and a fatal flag. Constructors that omit them use
 * status 0 and fatal true.
 */
public class RequestException extends Exception {

    public static enum Type {

        Http,
        Network,
        Parsing,
        NoStorage,
        NoInternet,
        NotSupported,
        Canceled
    }

    private final Type type;
    private final int status;
    private final boolean fatal;

    public RequestException(String detailMessage, Type type, boolean fatal, int status) {
        super(detailMessage);
        this.type = type;
        this.status = status;
        this.fatal = fatal;
    }

    public RequestException(String detailMessage, Type type, boolean fatal) {
        this(detailMessage, type, fatal, 0);
    }

    public RequestException(String detailMessage, Type type, int status) {
        this(detailMessage, type, true, status);
    }

    public RequestException(String detailMessage, Type type) {
        this(detailMessage, type, true);
    }

    /**
     * When no message is given, one is built from the type, status and fatal flag.
     */
    public RequestException(Type type, boolean fatal, int status) {
        this("Type: " + type.toString() + ", code: " + status + ", fatal: " + fatal, type, fatal, status);
    }

    public RequestException(Type type, boolean fatal) {
        this(type, fatal, 0);
    }

    public RequestException(Type type, int status) {
        this(type, true, status);
    }

    public RequestException(Type type) {
        this(type, true);
    }

    public Type getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public boolean isFatal() {
        return fatal;
    }

    public boolean isCanceled() {
        return type == Type.Canceled;
    }

    /**
     * True only for the Http type with status 401 or 403. Other types never count, whatever their
     * status.
     */
    public boolean isForbidden() {
        return type == Type.Http && (status == 401 || status == 403);
    }
}
