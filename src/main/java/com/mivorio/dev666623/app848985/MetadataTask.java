package com.mivorio.dev666623.app848985;

import android.os.AsyncTask;

/**
 * The track-info lookups ({@link MetadataTask2} for a live stream's status, {@link AssetInfoTask}
 * and {@link StreamInfoTask} for a file's tags), so that a screen keeps the one that runs in one
 * field and cancels it. A cancelled lookup calls its listener no more.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
