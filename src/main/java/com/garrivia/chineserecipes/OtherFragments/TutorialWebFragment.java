/*
 * Loads one url into a WebView, first adjusting the url and the WebView's settings from the
 * arguments; the progress wheel stays until the first page finishes. title and tabbed are kept in
 * fields because onResume, which runs after onCreateView, reads them.
 */
package com.garrivia.chineserecipes.OtherFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.R;

/**
 * A web page ("url") in a WebView. "params": the app's query parameters belong on the url;
 * "video": the videos page, which needs JavaScript; "tabbed": shown inside TabbedFragment's
 * pager, so the activity's title and up arrow are left alone.
 */
public class TutorialWebFragment extends Fragment {
    String title = "";
    boolean tabbed = false;

    public TutorialWebFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);
        final ProgressWheel progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        try {
            Bundle args = getArguments();
            String url = args.getString("url", "");
            title = args.getString("title", "");
            tabbed = args.getBoolean("tabbed", false);
            if (args.getBoolean("params", false)) {
                // TabbedFragment appends them already; add them only when they are missing
                String params = ((MainActivity) getActivity()).appHelper.getUrlParams();
                // If params is "&lang=en", "page" becomes "page?lang=en" and "page?x=1" becomes
                // "page?x=1&lang=en"; the first character is dropped only when there is no "?". An
                // empty params is contained in every url, so nothing is added.
                if (!url.contains(params)) {
                    url += url.contains("?") ? params : "?" + params.substring(1);
                }
            }
            if (args.getBoolean("video", false)) {
                // JavaScript and DOM storage are turned on only for the videos page; other pages
                // load with the WebView defaults.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String link) {
                    // links open in this WebView, not in a browser
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String link) {
                    // Hidden when the first page finishes and not shown again for later links.
                    progressWheel.setVisibility(View.GONE);
                }
            });
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns early, so a tabbed page never expands the app bar either.
        if (tabbed) {
            return;
        }
        try {
            // An empty title keeps whatever title the activity already shows.
            if (title != null && !title.isEmpty()) {
                getActivity().setTitle(title);
            }
            // shown expanded, also when opened from the collapsed onboarding
            ((MainActivity) getActivity()).appBarLayout.setExpanded(true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
