/*
 * Abstract ContentProvider base that keeps a separate Boolean flag for each calling thread.
 */
package com.mivorio.dev381207.app648057;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
