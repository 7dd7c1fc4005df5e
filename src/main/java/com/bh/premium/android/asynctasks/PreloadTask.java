/*
 * Starts the two menu downloads, entries and sections, from a background thread. Each is a GET
 * with its own tag and the shared netWorkEvents listener. The returned task handles are kept so
 * that cancelling this task also cancels both downloads.
 */
package com.bh.premium.android.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.bh.premium.android.interfaces.NetWorkEvents;
import com.bh.premium.android.util.Utils;

import java.util.ArrayList;

public class PreloadTask extends AsyncTask<Void, Integer, String> {

    public int percent = 0;
    private Context mContext;
    private NetWorkEvents netWorkEvents;
    private NetWorkLoadTask syncMenuEntries;
    private NetWorkLoadTask syncSections;

    public PreloadTask(Context context, NetWorkEvents netWorkEvents){
        this.netWorkEvents = netWorkEvents;
        this.mContext = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        // The tags let the shared listener tell the two responses apart.
        syncMenuEntries = Utils.executeNetWorkLoadTask(mContext, netWorkEvents, Utils.getURL("menu_entries", new ArrayList<>()), null,"GET","TAG_GET_MENU_ENTRIES", false);
        syncSections = Utils.executeNetWorkLoadTask(mContext, netWorkEvents, Utils.getURL("menu_sections", new ArrayList<>()), null,"GET","TAG_GET_MENU_SECTIONS", false);
        return null;
    }

    @Override
    protected void onCancelled(){
        // Each download is cancelled with interruption unless it is already cancelled. A handle is
        // still null if cancellation comes before doInBackground assigned it.
        if(syncMenuEntries !=null && !syncMenuEntries.isCancelled())
            syncMenuEntries.cancel(true);
        if(syncSections !=null && !syncSections.isCancelled())
            syncSections.cancel(true);

        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
