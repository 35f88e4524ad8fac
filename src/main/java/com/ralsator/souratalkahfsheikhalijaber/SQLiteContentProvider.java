/*
 * Abstract ContentProvider base holding a private per-thread Boolean flag.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
