package com.bh.premium.android.interfaces;

/**
 * Callbacks for one server request: onPreExecute when it starts, onProgressUpdate while it runs,
 * onTaskCompleted when it ends.
 */
public interface NetWorkEvents {

    /**
     * will be called when starting requesting from server
     * @param tag this is the name of requested task
     */
    void onPreExecute(final String tag);

    /**
     * will be called when request finished and data was read
     * @param tag this is the name of executed task
     * @param result this is the data we requested or an error in case of failure
     * @param position the position the task was started for
     */
    void onTaskCompleted(final String tag, Object result, int position);

    /**
     * reports progress of the running task
     * @param progress the current progress value
     */
    void onProgressUpdate(int progress);
}
