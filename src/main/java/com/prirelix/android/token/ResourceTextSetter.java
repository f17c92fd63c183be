/*
 * Looks up a string resource through the held Activity and sets it on a TextView; the lookup
 * happens first, and the text is set only when the view is non-null.
 */
package com.prirelix.android.token;

import android.app.Activity;
import android.widget.TextView;

public class ResourceTextSetter {

    private Activity activity;

    public ResourceTextSetter(Activity activity) {
        this.activity = activity;
    }

    public void setTextFromResource(TextView textView, int resourceId) {
        String s = this.activity.getResources().getString(resourceId);
        if ((textView != null) && (s != null)) {
            textView.setText(s);
        }
    }
}
