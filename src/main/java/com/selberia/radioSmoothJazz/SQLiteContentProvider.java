/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean, inBatch.
 */
package com.selberia.radioSmoothJazz;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
        extends ContentProvider {
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();
}
