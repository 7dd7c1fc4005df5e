package com.bh.premium.android.interfaces;

/**
 * Callbacks for one server request: onPreExecute when it starts, onProgressUpdate while it runs,
 * onTaskCompleted when it ends.
 */
public interface NetWorkEvents {

    /**
     * will be called when starting requesting from server
     * @param nTask this is the name of requested task
     */
    void onPreExecute(final String nTask);

    /**
     * will be called when request finished and data was read
     * @param nTask this is the name of executed task
     * @param result this is the data we requested or an error in case of failure
     * @param errorCode the error code of the finished task
     */
    void onTaskCompleted(final String nTask, Object result, int errorCode);

    /**
     * reports progress of the running task
     * @param progress the current progress value
     */
    void onProgressUpdate(int progress);
}
