package ru.cn.api.films;

import android.database.MatrixCursor;
import android.os.Bundle;

/**
 * MatrixCursor that stores extras so paging data set by the provider can reach the caller; with
 * none set it gives Bundle.EMPTY, as any cursor does.
 */
public class MatrixCursorEx extends MatrixCursor {

    private Bundle extras = Bundle.EMPTY;

    public MatrixCursorEx(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public Bundle getExtras() {
        return this.extras;
    }
}
