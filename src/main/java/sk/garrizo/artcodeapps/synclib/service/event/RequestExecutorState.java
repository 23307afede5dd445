/*
 * States of a request executor, with predicates that group related states.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

public enum RequestExecutorState {
    Loading, Paused, Idle, IdleAfterCancel, IdleAfterError, IdleAfterFatalError;

    public boolean isLoading() {
        return this == Loading;
    }

    public boolean isPaused() {
        return this == Paused;
    }

    public boolean isIdle() {
        // All four Idle variants count as idle, so an executor that stopped by cancel or error
        // still reports idle.
        return this == Idle || this == IdleAfterError || this == IdleAfterFatalError || this == IdleAfterCancel;
    }

    public boolean hasError() {
        // Fatal errors also count as errors; hasFatalError narrows this to the fatal case alone.
        return this == IdleAfterError || this == IdleAfterFatalError;
    }

    public boolean hasFatalError() {
        return this == IdleAfterFatalError;
    }

}
