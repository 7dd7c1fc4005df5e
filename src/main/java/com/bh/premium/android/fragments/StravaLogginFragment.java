package com.bh.premium.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;
import com.bh.premium.android.interfaces.MenuOptionsInteraction;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the Strava authorization page in a WebView and catches the redirect carrying the code. It
 * exchanges the code for an access token and saves it, then reports the result to the target
 * fragment and goes back.
 */
public class StravaLogginFragment extends Fragment {
    private static final String ARG_URL = "param1";
    private AppClass selfApp;

    private ProgressBar progress;

    private WebView selfWebView;
    private String url;
    private MenuOptionsInteraction menuListener;

    private ProgressDialog pd;


    /**
     * Registered with AppClass through doSetHandler; it only overrides getMessageName, which
     * defers to the default.
     */
    Handler selfHandler = new Handler() {
        @Override
        public String getMessageName(Message message) {
            return super.getMessageName(message);
        }
    };

    public StravaLogginFragment() {
        // Required empty public constructor
    }


    public static StravaLogginFragment newInstance() {
        StravaLogginFragment fragment = new StravaLogginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Slide slide = new Slide(Gravity.BOTTOM);
        setEnterTransition(slide);
        setExitTransition(slide);
        super.onCreate(savedInstanceState);
        // The attached activity's application must be an AppClass.
        selfApp = (AppClass) this.getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_web_site, container, false);
        selfApp.doSetHandler(selfHandler);
        progress = rootView.findViewById(R.id.progressBar);
        progress.setMax(100);

        selfWebView = rootView.findViewById(R.id.selfWebView);
        selfWebView.getSettings().setJavaScriptEnabled(true);
        selfWebView.getSettings().setBuiltInZoomControls(true);
        selfWebView.getSettings().setDisplayZoomControls(false);
        // Feeds load progress, 0 to 100, into the bar whose max is set above.
        selfWebView.setWebChromeClient(new ProgressChromeClient());

        selfWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Check if this url is our OAuth redirect, otherwise load it in the WebView
                if (url.startsWith("http://localhost/token_exchange.php")) {
                    // Extract the token from the url
                    Log.i("Authorize", "");
                    Uri uri = Uri.parse(url);
                    String authCode = uri.getQueryParameter("code");

                    // Make sure the code wasn't an error
                    if (authCode == null) {
                        Log.i("Authorize", "The user doesn't allow authorization.");
                        return true;
                    }

                    Log.i("Authorize", "Auth token received");

                    // And generate the URL used to get your access token
                    String accessTokenUrl = getAccessTokenUrl(authCode);

                    // The token exchange does network I/O, so it runs off the main thread.
                    new PostRequestAsyncTask().execute(accessTokenUrl);
                }

                // Otherwise keep loading the url in the WebView
                else {
                    Log.i("Authorize", "Redirecting to: " + url);
                    selfWebView.loadUrl(url);
                }

                return true;
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progress != null) {
                    progress.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

        });

        // Asks for response_type=code with scope write and names the redirect address that the
        // WebViewClient intercepts.
        String authUrl = getAuthorizationUrl();

        Log.i("Authorize", "Loading Auth Url: " + authUrl);

        // This is where we make use of the url we just generated for
        // authorisation
        selfWebView.loadUrl(authUrl);

        return rootView;
    }


    /**
     * The code and the client credentials are sent as query parameters; the POST carries no body.
     */
    private static String getAccessTokenUrl(String authCode) {
        return "https://www.strava.com/oauth/token?"
                + "code=" + authCode
                + "&client_id=YOUR_CLIENT_ID"
                + "&client_secret=YOUR_CLIENT_SECRET";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuOptionsInteraction) {
            menuListener = (MenuOptionsInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MenuOptionsInteraction");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Get tracker.
        Tracker t = selfApp.getTracker();
        // Set screen name.
        t.setScreenName("EMOTION PRODUCTS");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        // Switches the host menu to the empty one every time the fragment resumes.
        menuListener.changeOptions(R.menu.empty);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        menuListener = null;
    }

    private class ProgressChromeClient extends WebChromeClient {

        public void onProgressChanged(WebView view, int newProgress) {
            progress.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    private class PostRequestAsyncTask extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {
            // The dialog is only shown while the fragment is attached. It can be cancelled, and
            // onPostExecute dismisses it only if it is still showing.
            if(getContext()!=null) {
                pd = ProgressDialog.show(getContext(), null, selfApp.getString(R.string.connecting_with_strava), true, true);
            }
        }

        protected Boolean doInBackground(String... urls) {

            // Make sure there is at least one url
            if (urls.length > 0) {

                String urlString = urls[0];
                HttpsURLConnection urlConnection = null;
                try {

                    URL url = new URL(urlString);

                    urlConnection =
                            (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.connect();

                    int responseStatusCode = urlConnection.getResponseCode();

                    // For error statuses, getInputStream throws IOException, which is caught below
                    // and leads to false.
                    InputStream inputStream = urlConnection.getInputStream();

                    if (inputStream != null && responseStatusCode == HttpsURLConnection.HTTP_OK) {
                        // Convert the input stream to a JSON object
                        // And then parse the ID (access token)
                        String response =
                                readInputStreamToString(inputStream,
                                urlConnection.getContentLength());
                        JSONObject responseObject = new JSONObject(response);
                        String accessToken;

                        // A 200 response without access_token also counts as failure.
                        if (responseObject.has("access_token")) {
                            accessToken = responseObject
                                    .getString("access_token");
                        } else {
                            accessToken = null;
                        }
                        // If the access token was there then everything
                        // worked as expected and you can go ahead of
                        // analysing the response
                        if (accessToken != null) {
                            Log.i("Authorize", "Access token received");

                            // The token is saved under "accessToken" in the private "user_info"
                            // preferences, through the application so that it is kept even when the
                            // user has left this screen. apply() writes in the background.
                            SharedPreferences.Editor prefs = selfApp.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
                            prefs.putString("accessToken", accessToken);
                            prefs.apply();
                            return true;
                        }


                    }

                } catch (MalformedURLException exception) {
                    exception.printStackTrace();
                } catch (IOException e) {
                    Log.e("Authorize", "Error Http response " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.e("Authorize", "Error Parsing Http response " + e.getLocalizedMessage());
                } finally {
                    // Also closes the answer's stream, read or not
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }

            }
            return false;
        }

        protected void onPostExecute(Boolean result) {

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            // The target fragment, set before this fragment is shown, receives RESULT_OK or
            // RESULT_CANCELED with no data, also when the user has already left this screen.
            if (getTargetFragment() != null) {
                if (result) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                } else {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                }
            }

            // The fragment then leaves by simulating a back press, whatever the result, unless the
            // user has left it already.
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }

        }

    }


    /**
     * Joins the lines without line breaks. This keeps a JSON body's meaning, since JSON strings
     * cannot contain raw line breaks.
     */
    private String readInputStreamToString(InputStream inputStream,
                                           int contentLength) throws IOException {
        BufferedReader bufferedReader
                = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder result = new StringBuilder();
        String line;
        int totalRead = 0;

        // Read until there is nothing left, add a new line of data and
        // update your total amount read
        while ((line = bufferedReader.readLine()) != null) {
            totalRead += line.getBytes().length;
            result.append(line);
        }

        return result.toString();
    }


    private static String getAuthorizationUrl() {
        return "https://www.strava.com/oauth/authorize?"
                + "response_type=code"
                + "&client_id=YOUR_CLIENT_ID"
                + "&scope=write"
                + "&redirect_uri="
                + "http://localhost/"
                + "token_exchange.php";
    }


}
