/*
 * Abstract base for a content provider that keeps a per-thread transaction flag.
 */
package com.mivorio.dev666623.app848985;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
        extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
