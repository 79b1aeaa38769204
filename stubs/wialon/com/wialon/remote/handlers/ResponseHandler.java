// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.remote.handlers;

/**
 * Result callback of an SDK request. Handlers run on the SDK's worker thread. A handler built
 * with another handler passes each result on to it through super.onSuccess / super.onFailure.
 */
public class ResponseHandler {
    private final ResponseHandler callback;

    public ResponseHandler() {
        this(null);
    }

    public ResponseHandler(ResponseHandler callback) {
        this.callback = callback;
    }

    /** The reply's JSON text. */
    public void onSuccess(String response) {
        if (callback != null) callback.onSuccess(response);
    }

    /** errorCode: the server's error code, the HTTP status, or -1 when the server was not reached. */
    public void onFailure(int errorCode, Throwable throwableError) {
        if (callback != null) callback.onFailure(errorCode, throwableError);
    }
}
