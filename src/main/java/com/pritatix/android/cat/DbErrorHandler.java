/*
 * Reports database errors as a long toast, using the db_error_msg_fmt resource as a String.format
 * pattern with the exception itself as its only argument.
 */
package com.pritatix.android.cat;

import android.content.Context;
import android.database.SQLException;
import android.widget.Toast;

import com.prirelix.android.token.KeyStoreErrorHandler;

public class DbErrorHandler implements KeyStoreErrorHandler {

    Context context;
    
    public DbErrorHandler(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onError(SQLException exception) {
        String errFormat = context.getResources().getString(R.string.db_error_msg_fmt);
        String msg = String.format(errFormat, exception);
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

}
