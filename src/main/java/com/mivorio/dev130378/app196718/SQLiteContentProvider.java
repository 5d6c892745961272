package com.mivorio.dev130378.app196718;

import android.content.ContentProvider;

/**
 * Base class for a content provider backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    // Whether the current thread is already inside a transaction.
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();


}
