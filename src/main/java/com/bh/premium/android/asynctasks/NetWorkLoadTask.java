/*
 * Runs one HTTP request in the background and reports through NetWorkEvents: onPreExecute(tag)
 * before it starts and onTaskCompleted(tag, result, position) after it ends, unless the task was
 * cancelled. With hasFile set, it posts a multipart upload built around a GPX file from internal
 * storage. Otherwise it sends a request with the method from setmRequestMethod, a bearer token
 * from the "user_info" preferences and, for POST, mDataObject as Gson JSON. A 200 or 201 body is
 * turned into an object chosen by the tag, and menu containers with data are passed to their save
 * method. The result type varies: a parsed object, a JSONObject, Boolean false, a String message,
 * an empty String when offline, or null.
 */
package com.bh.premium.android.asynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bh.premium.android.R;
import com.bh.premium.android.interfaces.NetWorkEvents;
import com.bh.premium.android.models.History;
import com.bh.premium.android.models.MenuEntries.DbMenuEntryDataContainer;
import com.bh.premium.android.models.MenuSections.DbMenuSectionDataContainer;
import com.bh.premium.android.models.UploadActivityResponse;
import com.bh.premium.android.util.MultipartUtility;
import com.bh.premium.android.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request, configured through the setters before execute. The tag decides how the
 * response is parsed and is reported back with the result.
 */
public class NetWorkLoadTask extends AsyncTask<URL, Integer, Object> {

    /**
     * Each of its callbacks is called from AsyncTask methods that run on the UI thread.
     */
    private NetWorkEvents taskProgressEvents;
    private String tag;

    private Context mContext;

    /**
     * Body of a POST or, when it is a History, the source of the upload's activity name.
     */
    private Object mDataObject;

    /**
     * Must be set before execute on the non-file path, where it is compared with equals.
     */
    private String mRequestMethod;

    private boolean hasFile = false;

    private String fileName;

    /**
     * Not used by the request; only handed back to onTaskCompleted.
     */
    private int position;

    private Gson gson = new Gson();

    public NetWorkLoadTask(Context context, NetWorkEvents taskProgressEvents, String tag) {

        this.taskProgressEvents = taskProgressEvents;
        this.mContext = context;
        this.tag = tag;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        taskProgressEvents.onPreExecute(tag);
    }

    @Override
    protected Object doInBackground(URL... params) {

        URL url = params[0];
        String response = null;

        // A fresh Gson replaces the one made with the field, for the body serialised below.
        this.gson = new Gson();

        try {

            // A null URL skips both the request and the parsing, giving null.
            if (url != null) {
                int SECONDS = 15;
                int MILLISECONDS = SECONDS * 1000;

                if (!Utils.isNetworkAvaiable(mContext)) {

                    // Offline gives an empty String rather than null, so callers can tell it apart
                    // from a failed request.
                    return new String();

                } else if (hasFile) {

                    String charset = "UTF-8";
                    String requestURL = url.toString();

                    try {

                        MultipartUtility multipart = new MultipartUtility(mContext, requestURL, charset);

                        // Without a data object, the upload is finished with no form fields and no
                        // file.
                        if (mDataObject != null) {

                            File internalStorage = mContext.getFilesDir();

                            File gpxFile;
                            try {
                                // A failure building the path, such as a null file name, ends the
                                // task with null.
                                gpxFile = new File(internalStorage, fileName);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }

                            // Only a History adds fields and the file; any other data object sends
                            // an empty form.
                            if (mDataObject instanceof History) {

                                multipart.addFormField("activity_type", "ride");
                                multipart.addFormField("name", ((History) mDataObject).getTitle());
                                multipart.addFormField("data_type", "gpx");

                                multipart.addFilePart("file", gpxFile);
                            }

                        }

                        // The upload's response text goes through the same tag parsing as the
                        // plain request.
                        response = multipart.finish();

                    } catch (Exception e) {
                        // Any failure while building or sending the upload ends the task with
                        // null, before the tag parsing.
                        e.printStackTrace();
                        return null;
                    }

                } else {

                    InputStream is = null;

                    try {

                        // Timeouts of 15 seconds apply to both connecting and reading.
                        HttpURLConnection restConnection = (HttpURLConnection) url.openConnection();
                        restConnection.setReadTimeout(MILLISECONDS);
                        restConnection.setConnectTimeout(MILLISECONDS);
                        restConnection.setRequestMethod(mRequestMethod);
                        restConnection.setRequestProperty("Content-Type", "application/json");

                        // The token is read on every request; without one, no Authorization header
                        // is sent.
                        SharedPreferences sharedPrefs = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        String accessToken = sharedPrefs.getString("accessToken", null);

                        if (accessToken != null) {

                            restConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                        }

                        restConnection.setDoInput(true);
                        // A POST writes its body below
                        restConnection.setDoOutput(mRequestMethod.equals("POST"));
                        restConnection.setUseCaches(false);
                        restConnection.connect();

                        if (mRequestMethod.equals("POST")) {

                            String textToUTF8 = gson.toJson(mDataObject);
                            DataOutputStream write = new DataOutputStream(restConnection.getOutputStream());
                            // The body is sent as UTF-8 bytes and the stream is closed before the
                            // status is read.
                            write.write(textToUTF8.getBytes("UTF-8"));
                            write.flush();
                            write.close();
                        }

                        int responseCode = restConnection.getResponseCode();

                        // Logs the status and the content length to standard output.
                        System.out.println("RESPONSE CODE: " + responseCode);
                        System.out.println("LONG ARCHIVO: " + restConnection.getContentLength());

                        // Outcomes: 200/201 are parsed by tag below, 409 gives Boolean false, 401
                        // may give the server's message, and anything else gives null.
                        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {

                            is = restConnection.getInputStream();
                            response = readInputStreamToString(is);

                        } else if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                            // An answer whose body is not read gives its connection up here
                            restConnection.disconnect();
                            return false;
                        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                            // A 401's body comes in the error stream
                            is = restConnection.getErrorStream();
                            String jsonError = readInputStreamToString(is);
                            String message = null;

                            try {

                                JSONObject jsonObject = new JSONObject(jsonError);

                                if (jsonObject.has("message")) {
                                    message = jsonObject.getString("message");
                                }

                                // A refusal that lists its errors (Strava's) goes to the parsing below,
                                // which asks to reconnect. Otherwise only a non-empty "message" is
                                // returned, and without one the task yields null.
                                if (jsonObject.has("errors")) {
                                    response = jsonError;
                                } else if (!TextUtils.isEmpty(message)) {
                                    return message;
                                }

                            } catch (JSONException jsone) {
                                jsone.printStackTrace();
                            }

                        } else {
                            restConnection.disconnect();
                            response = null;
                        }

                    } finally {
                        // Closes whichever body stream was opened, also when reading it throws.
                        if (is != null) {
                            is.close();
                        }
                    }

                }
            }

            if (response != null) {

                // An unknown tag yields null even when a response was read.
                switch (tag) {

                    case "TAG_GET_MENU_SECTIONS":
                        // The container is returned even when its data is null and save was
                        // skipped; a body Gson can't parse gives null.
                        DbMenuSectionDataContainer dbSectionMenuDataContainer = (DbMenuSectionDataContainer) getObjectFromResponse(
                                response, new DbMenuSectionDataContainer());

                        if (dbSectionMenuDataContainer != null && dbSectionMenuDataContainer.getData() != null) {
                            dbSectionMenuDataContainer.save(mContext);
                        }
                        return dbSectionMenuDataContainer;

                    case "TAG_GET_MENU_ENTRIES":
                        DbMenuEntryDataContainer dbMenuDataContainer = (DbMenuEntryDataContainer) getObjectFromResponse(response,
                                new DbMenuEntryDataContainer());

                        if (dbMenuDataContainer != null && dbMenuDataContainer.getData() != null) {
                            dbMenuDataContainer.save(mContext);
                        }
                        return dbMenuDataContainer;

                    // Both tags parse into UploadActivityResponse, so a body with a non-empty
                    // errors array comes back flagged as a Strava error with the reconnect
                    // message.
                    case "TAG_UPLOAD_ACTIVITY":
                    case "TAG_CHECK_ACTIVITY":
                        return getObjectFromResponse(response, new UploadActivityResponse());

                    // Only a JSONObject carrying a non-empty access_token counts as success;
                    // anything else gives null.
                    case "TAG_DISCONNECT":

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("access_token") && !TextUtils.isEmpty(jsonObject.getString("access_token"))) {
                                return jsonObject;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return null;

                    default:
                        break;

                }


            }

        } catch (IOException io) {
            io.printStackTrace();
        }

        return null;

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Forwards only the first progress value.
        taskProgressEvents.onProgressUpdate(progress[0]);
    }

    @Override
    protected void onPostExecute(Object result) {

        super.onPostExecute(result);

        // A cancelled task reports nothing to the events object.
        if (!isCancelled()) {
            taskProgressEvents.onTaskCompleted(tag, result, position);
        }
    }

    /**
     * Lines are joined without their line breaks.
     */
    private String readInputStreamToString(InputStream inputStream) throws IOException {

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

        BufferedReader rd = new BufferedReader(inputStreamReader);
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }

        return total.toString();
    }

    public void setmRequestMethod(String mRequestMethod) {
        this.mRequestMethod = mRequestMethod;
    }

    public void setmDataObject(Object mDataObject) {
        this.mDataObject = mDataObject;
    }

    public boolean isHasFile() {
        return hasFile;
    }

    public void setHasFile(boolean hasFile) {
        this.hasFile = hasFile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Turns a JSON response into an object of the given object's class. A non-empty "errors" array
     * returns the passed UploadActivityResponse itself, marked with the reconnect message and the
     * Strava flag when a context is present. In every other case Gson builds a fresh instance, so
     * the argument counts only for its class. For example, {"errors":[{}]} with an
     * UploadActivityResponse returns the marked argument, while {"errors":[]} falls through to
     * Gson.
     */
    public Object getObjectFromResponse(String response, Object object) {

        Gson gson = new Gson();

        try {

            JSONObject result = new JSONObject(response);

            // An "errors" value that is not an array throws JSONException, which is only printed,
            // and Gson then parses the body below.
            if (result.has("errors")) {

                JSONArray erroArray = result.getJSONArray("errors");

                if (erroArray != null && erroArray.length() > 0 && object instanceof UploadActivityResponse) {

                    if (mContext != null) {

                        ((UploadActivityResponse) object).setError(mContext.getText(R.string.message_reconnect).toString());
                        ((UploadActivityResponse) object).setStravaError(true);

                    }

                    return object;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            // Malformed JSON returns null here instead of throwing.
            return gson.fromJson(response, object.getClass());

        } catch (JsonSyntaxException jse) {
            jse.printStackTrace();
            return null;
        }
    }

}
