/*
 * Reads the version-check address from a string resource and fetches it as a JSON object through
 * the inherited fetchJsonSafe.
 */
package com.pritatix.android.cat;

import android.content.Context;

import com.prirelix.android.token.JsonHttpCaller;

import org.json.JSONObject;

public class AppVersionFetcher extends JsonHttpCaller {
     
    public JSONObject getVersionJson(Context context) {
            String url = context.getString(R.string.get_app_client_version_url_fmt);
            return this.fetchJsonSafe(url);
    }

}
