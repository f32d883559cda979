package com.mivorio.dev666623.app848985;

/**
 * A {@link DownloadTask} that is nothing but its cancelled flag, set on one thread and read on
 * another.
 */
public class CancellationFlag implements DownloadTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }
}
