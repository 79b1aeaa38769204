// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.core;

/** Listener of session and item events; called on the SDK's worker thread. */
public interface EventHandler {
    void onEvent(Enum<?> type, Object sender, Object oldData, Object newData);
}
