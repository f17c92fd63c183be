/*
 * Supplies the resource texts, dialogs and toasts that AppUpdateBase asks for, along with the
 * latest-version data it checks against. getUpdateInfo fetches JSON through AppVersionFetcher and
 * copies three string fields into an UpdateInfo, while createDialog and createProgressDialog give
 * the base class the dialogs it shows during the check and the download.
 */
package com.pritatix.android.cat;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.prirelix.android.token.AppUpdateBase;
import com.prirelix.android.token.DownloadDialog;
import com.prirelix.android.token.UpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateManager extends AppUpdateBase {

    public AppUpdateManager(Context context) {
        super(context);
    }

    @Override
    protected String getTitle() {
        return this.context.getString(R.string.update_title);
    }

    @Override
    protected String getPositiveText() {
        return this.context.getString(R.string.update_rightnow);
    }

    @Override
    protected String getNegativeText() {
        return this.context.getString(R.string.update_later);
    }

    @Override
    public DownloadDialog createDialog(Context context, AsyncTask task) {
        return new UpdateProgressDialog(context, task);
    }

    @Override
    protected UpdateInfo getUpdateInfo() {
        UpdateInfo info = null;
        
        AppVersionFetcher fetcher = new AppVersionFetcher();
        JSONObject json = fetcher.getVersionJson(context);
        
        // A null result means the fetch failed: the user gets a short download_error toast and
        // null is returned with no UpdateInfo built.
        if (json == null) {
            Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show();
        }
        else {
            info = new UpdateInfo(this);

            // getString throws on the first missing field, so the fields after it are skipped; the
            // exception is only logged and the partly filled info is still returned. For example,
            // a reply without "info" sets version but leaves message and downloadUrl as the
            // UpdateInfo constructor left them.
            try {
                info.version = json.getString("version");
                info.message = json.getString("info");
                info.downloadUrl = json.getString("downloadurl");
            } catch (JSONException e) {
                Log.e("AppUpdateManager", "got invalid response when checking app version.", e);
            }    
        }
        return info;
    }

    @Override
    protected void onNoUpdate() {
        Toast.makeText(this.context, 
                this.context.getString(R.string.latest_version_already),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected ProgressDialog createProgressDialog() {
        return ProgressDialog.show(this.context,
                null,
                this.context.getString(R.string.getting_latest_ver_info));
    }

    @Override
    protected void onFetchFailed() {
        Toast.makeText(
                this.context,
                this.context.getString(R.string.download_error),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void setUpdateAvailable(Boolean isUpdateAvailable) {

    }

}
