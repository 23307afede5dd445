/*
 * Stand-in for SnappyDB (com.snappydb), whose published AAR holds only Android native libraries that
 * a JVM cannot load. Only the members the app calls.
 */
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException() {
        super();
    }

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
