/*
 * A download's cancel flag, volatile so a cancel set on one thread reaches the downloading thread.
 */
package com.mivorio.dev804224.app945856;

public class SimpleDownloadTask implements DownloadTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
