package com.prirelix.android.token;

import android.database.SQLException;

public abstract interface KeyStoreErrorHandler {
    public abstract void onError(SQLException exception);
}
