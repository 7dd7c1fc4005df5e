/*
 * Shows a web page inside a WebView, with a progress bar that tracks loading. newInstance stores
 * the address in the arguments, and onCreate reads it back. onCreateView then sets up the WebView
 * with zoom, a client that keeps navigation in the view and toggles the bar, and a
 * ProgressChromeClient that fills the bar, before loading the address. The host activity must
 * implement MenuOptionsInteraction. onAttach keeps that host so onResume can swap in an empty menu
 * while also reporting a screen view to the analytics tracker.
 */
package com.bh.premium.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.transition.Slide;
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

public class WebSiteFragment extends Fragment {
    private static final String ARG_URL = "param1";
    private String url;
    private AppClass selfApp;
    private MenuOptionsInteraction menuListener;
    private WebView selfWebView;
    private ProgressBar progress;
    /**
     * Passed to the application in onCreateView; the override only calls the superclass, so it
     * acts as a plain Handler.
     */
    Handler selfHandler = new Handler() {
        @Override
        public String getMessageName(Message message) {
            return super.getMessageName(message);
        }
    };

    public WebSiteFragment() {
        // Required empty public constructor
    }

    public static WebSiteFragment newInstance(String url) {
        WebSiteFragment fragment = new WebSiteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Slide slide = new Slide(Gravity.BOTTOM);
        setEnterTransition(slide);
        setExitTransition(slide);
        super.onCreate(savedInstanceState);
        // When the fragment is created without arguments, url stays null.
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
        }

        selfApp = (AppClass) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_site, container, false);
        selfApp.doSetHandler(selfHandler);
        progress = view.findViewById(R.id.progressBar);
        // A maximum of 100 matches the 0 to 100 progress that the chrome client reports.
        progress.setMax(100);
        selfWebView = view.findViewById(R.id.selfWebView);
        selfWebView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        selfWebView.getSettings().setDisplayZoomControls(false);
        selfWebView.setWebChromeClient(new ProgressChromeClient());
        selfWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Loads the clicked link in this same view rather than handing it to another app.
                view.loadUrl(url);

                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is shown as each page starts and hidden as it finishes; the null checks
                // guard against a bar that is not bound.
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
        });
        selfWebView.loadUrl(url);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onResume, so a host that lacks the interface fails
        // here with a RuntimeException rather than later in onResume.
        if (context instanceof MenuOptionsInteraction) {
            menuListener = (MenuOptionsInteraction) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MenuOptionsInteraction");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = selfApp.getTracker();
        // Every resume sends one screen-view hit under this fixed screen name.
        t.setScreenName("EMOTION PRODUCTS");
        t.send(new HitBuilders.AppViewBuilder().build());
        // The empty menu resource clears the host's options while the page is shown.
        menuListener.changeOptions(R.menu.empty);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to a host it has left.
        menuListener = null;
    }

    /**
     * Forwards load progress (0 to 100) to the bar, whose maximum is set to 100.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // progress is bound in onCreateView before this client is installed, so it is already
            // set when loading reports progress.
            progress.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
}
