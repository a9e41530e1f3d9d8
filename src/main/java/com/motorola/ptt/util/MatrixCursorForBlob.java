/*
 * A MatrixCursor subclass that adds only a constructor taking the column names. Rows are added
 * through MatrixCursor's own methods.
 */
package com.motorola.ptt.util;

import android.database.MatrixCursor;

/**
 * An in-memory cursor whose rows may hold byte[] values (contact photos), read back with getBlob.
 */
public class MatrixCursorForBlob extends MatrixCursor {

    public MatrixCursorForBlob(String[] columnNames) {
        super(columnNames);
    }
}
