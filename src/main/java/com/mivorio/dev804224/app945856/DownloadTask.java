package com.mivorio.dev804224.app945856;

/**
 * A running load, save or download that another thread may cancel.
 */
public interface DownloadTask {
    void cancel();

    boolean isCancelled();
}
