/*
 * Receives the SQLExceptions that KeyStore.insertKey catches, after they are logged.
 */
package com.prirelix.android.token;

import android.database.SQLException;

public interface KeyStoreErrorHandler {
    void onError(SQLException exception);
}
