/*
 * Shows one page, either terms of service or privacy policy, in a WebView that is the fragment's
 * whole view. The page type and any passed HTML arrive as arguments. onCreateView picks the source
 * in a fixed order: passed HTML, then the stored profile's narrative HTML, then the profile's URL,
 * then a bundled asset file. Load failures reported to the WebViewClient switch to the bundled
 * asset through loadLocalResource, which reaches the WebView through getView and so works only
 * while the view exists. Back pops the fragment back stack, which returns to the menu.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;

public class InformationFragment extends Fragment implements Common.OnBackClickListener {

    /**
     * Holds the enum constant's name as a string, which onCreate maps back with valueOf.
     */
    private static final String BUNDLE_KEY_INFORMATION_PAGE = "bundle_key_information_page";

    /**
     * Defaults to terms of service, which is kept when there are no arguments or when an unknown
     * type name is caught.
     */
    private InformationMenuFragment.InformationPageType mPageType = InformationMenuFragment.InformationPageType.TERMS_OF_SERVICE;
    private String mTermsAndConditions = "";
    private String mPrivacyPolicy = "";

    public final static String FRAGMENT_NAME = "information_fragment";

    public InformationFragment() {
    }

    /**
     * This overload passes no HTML, so the page falls back to the profile narrative, the profile
     * URL or the asset.
     */
    public static InformationFragment newInstance(InformationMenuFragment.InformationPageType pageType) {
        InformationFragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_INFORMATION_PAGE, pageType.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both the terms and privacy strings are stored whatever the page type; only the one that
     * matches the type is read later.
     */
    public static InformationFragment newInstance(InformationMenuFragment.InformationPageType pageType, String terms, String privacyPolicy) {
        InformationFragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_INFORMATION_PAGE, pageType.name());
        args.putString(InformationActivity.BUNDLE_KEY_TERMS, terms);
        args.putString(InformationActivity.BUNDLE_KEY_PRIVACY, privacyPolicy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            try {
                // valueOf throws on a null or unknown name, for example when the argument is
                // missing, and the catch resets to terms of service instead of crashing.
                mPageType =  InformationMenuFragment.InformationPageType.valueOf(getArguments().getString(BUNDLE_KEY_INFORMATION_PAGE));
            } catch (Exception e) {
                mPageType = InformationMenuFragment.InformationPageType.TERMS_OF_SERVICE;
            }
            // A key that is present but holds null replaces the empty default with null, which the
            // null checks in onCreateView accept.
            if (getArguments().containsKey(InformationActivity.BUNDLE_KEY_TERMS)) {
                mTermsAndConditions = getArguments().getString(InformationActivity.BUNDLE_KEY_TERMS);
            }
            if (getArguments().containsKey(InformationActivity.BUNDLE_KEY_PRIVACY)) {
                mPrivacyPolicy = getArguments().getString(InformationActivity.BUNDLE_KEY_PRIVACY);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a WebView, since it is cast here and getView() is cast back in
        // loadLocalResource.
        mWebView = (WebView) inflater.inflate(R.layout.fragment_information, container, false);

        // JavaScript applies to both the inline HTML and the remote URLs loaded below.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // None of these handlers calls proceed on the auth or SSL handler. Any HTTP error, load
        // failure, auth challenge or certificate error swaps the whole page for the bundled asset;
        // HTTP errors do so only for the main frame, load failures even for a subresource.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP errors for subresources, such as a missing image, are ignored, so only a
                // failing page itself is replaced.
                if (request.isForMainFrame()) {
                    loadLocalResource();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                loadLocalResource();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                loadLocalResource();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                loadLocalResource();
            }

        });

        // The profile is read once to choose the source, and passed HTML wins even when the
        // profile also has content. Example: a terms argument of "  <p>x</p> " is trimmed to
        // "<p>x</p>" and loaded, while an empty or whitespace-only argument moves on to the
        // profile checks.
        ResidentProfile profile =  Common.getResidentProfile(getActivity());
        if (mPageType != null) {
            switch (mPageType) {
                case TERMS_OF_SERVICE:
                    if (mTermsAndConditions != null && mTermsAndConditions.trim().length() > 0) {
                        mWebView.loadDataWithBaseURL(null, mTermsAndConditions.trim(), "text/html", "UTF-8", null);
                    } else if (profile != null && profile.getTermOfServiceNarrative() != null && profile.getTermOfServiceNarrative().length() > 0) {
                        mWebView.loadDataWithBaseURL(null, profile.getTermOfServiceNarrative(), "text/html", "UTF-8", null);
                    } else if (profile != null && profile.getTermOfServiceURL() != null && profile.getTermOfServiceURL().length() > 0) {
                        mWebView.loadUrl(profile.getTermOfServiceURL());
                    } else {
                        mWebView.loadUrl("file:///android_asset/terms_of_service.html");
                    }
                    break;
                case PRIVACY_POLICY:
                    if (mPrivacyPolicy != null && mPrivacyPolicy.trim().length() > 0) {
                        mWebView.loadDataWithBaseURL(null, mPrivacyPolicy.trim(), "text/html", "UTF-8", null);
                    } else if (profile != null && profile.getPrivacyPolicyNarrative() != null && profile.getPrivacyPolicyNarrative().length() > 0) {
                        mWebView.loadDataWithBaseURL(null, profile.getPrivacyPolicyNarrative(), "text/html", "UTF-8", null);
                    } else if (profile != null && profile.getPrivacyPolicyURL() != null && profile.getPrivacyPolicyURL().length() > 0) {
                        mWebView.loadUrl(profile.getPrivacyPolicyURL());
                    } else {
                        mWebView.loadUrl("file:///android_asset/privacy_policy.html");
                    }
                    break;
            }
        }

        // The WebView is returned as the fragment's whole view, with no wrapping layout.
        return mWebView;
    }

    /**
     * Assigned in onCreateView and destroyed in onDestroyView, after which it still refers to the
     * destroyed instance.
     */
    private WebView mWebView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Information.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        Common.getResidentProfile(getActivity());

        String pageTitle = "";
        if (mPageType != null) {
            switch (mPageType) {
                case TERMS_OF_SERVICE:
                    pageTitle = getString(R.string.information_terms_of_service);
                    break;
                case PRIVACY_POLICY:
                    pageTitle = getString(R.string.information_privacy_policy);
                    break;
            }
        }
        // The page title comes from string resources by page type, and the action bar's own title
        // is set to empty below.
        Common.setCustomTitle(getActivity(), pageTitle);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A null indicator restores the theme's default up arrow.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onDestroyView() {
        // The WebView is cleared and destroyed when the fragment's view is destroyed. Exceptions are
        // printed and swallowed so super.onDestroyView() always runs.
        try {
            if (mWebView != null) {
                mWebView.clearHistory();
                // Passing true also removes the disk cache files, not only the memory cache.
                mWebView.clearCache(true);
                mWebView.loadUrl("about:blank");
                mWebView.onPause();
                mWebView.removeAllViews();
                mWebView.destroyDrawingCache();
                mWebView.destroy();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onBackClicked() {
        // Returning true tells InformationActivity.onBackPressed the event is handled, so the
        // activity stays open and the menu comes back from the back stack.
        getFragmentManager().popBackStack();
        return true;
    }

    private void loadLocalResource() {
        // WebViewClient callbacks can arrive after the view is torn down, and without this check
        // the loadUrl calls below would throw on a null view.
        if (getView() == null)
            return;

        WebView offlineWebview = (WebView) getView();
        // There is no null check here, unlike onCreateView, but this class assigns mPageType only
        // non-null values.
        switch (mPageType) {
            case TERMS_OF_SERVICE:
                offlineWebview.loadUrl("file:///android_asset/terms_of_service.html");
                break;
            case PRIVACY_POLICY:
                offlineWebview.loadUrl("file:///android_asset/privacy_policy.html");
                break;

        }
    }
}
