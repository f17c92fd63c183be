/*
 * Looks up views by id in one activity and casts them to text views or buttons. When an id isn't
 * found, it logs a warning under the given tag and returns null.
 */
package com.prirelix.android.token;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ViewBinder {
    private final Activity activity;
    private final String tag;

    public ViewBinder(Activity activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }

    public View findView(int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            Log.w(tag, "no view with id 0x" + Integer.toHexString(id) + " in the layout.");
        }
        return view;
    }

    /**
     * The cast throws ClassCastException when the view has another type.
     */
    public TextView findTextView(int id) {
        return (TextView) findView(id);
    }

    public Button findButton(int id) {
        return (Button) findView(id);
    }
}
