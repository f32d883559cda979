package com.mivorio.dev666623.app848985;

/**
 * Work on a worker thread that another thread can cancel; the work checks isCancelled as it goes.
 */
public interface DownloadTask {

    void cancel();

    boolean isCancelled();
}
