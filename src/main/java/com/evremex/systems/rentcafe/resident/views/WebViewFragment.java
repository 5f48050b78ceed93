/*
 * Shows a web page inside a fragment. It runs a main WebView and, when the page opens a new
 * window, a child WebView stacked on top of it. For each link it decides whether to load it in
 * place, rewrite its query, hand it to another app or open a native screen. onCreate reads the
 * arguments that newInstance built. onActivityCreated attaches the listeners and clients, then
 * either loads at once or waits in a background task for the CafeSessionGrabber session before
 * calling loadContent. onPageFinished injects script, drives login steps and closes the screen
 * when a closing URL or page name is reached. Uploads go from onShowFileChooser through the camera
 * or a picker back to onActivityResult via mFilePathCallback, and downloads run in
 * FileDownloadTask.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.JavascriptInjector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as a Common.OnBackClickListener: onBackClicked returns true only for MoveInTracker, where
 * it shows a sign-out prompt, and false for every other type.
 */
public class WebViewFragment extends Fragment implements Common.OnBackClickListener {

    public static final String FRAGMENT_NAME = "lease_renewal_signing";
    public static final String BUNDLE_KEY_URL = "bundle_key_url";
    /**
     * Text that closes the screen when a finished page's URL contains it. When set, it is checked
     * instead of the closing page name.
     */
    public static final String BUNDLE_KEY_URL_CLOSING = "bundle_key_url_closing";
    /**
     * Compared, ignoring case, with the path of each finished page. It is consulted only when no
     * closing URL was given.
     */
    public static final String BUNDLE_KEY_CLOSING_PAGE_NAME = "bundle_key_closing_page_name";
    public static final String BUNDLE_KEY_TITLE = "bundle_key_title";
    public static final String BUNDLE_KEY_CAN_GO_BACK = "bundle_key_can_go_back";
    public static final String BUNDLE_KEY_SHOW_CANCEL = "bundle_key_show_cancel";
    public static final String BUNDLE_KEY_JAVASCRIPT = "bundle_key_javascript";
    /**
     * newInstance never writes this key, so mHitCountBeforeClosing stays 0 unless a caller builds
     * the arguments itself.
     */
    public static final String BUNDLE_KEY_CLOSING_HIT_COUNT = "bundle_key_closing_hit_count";
    public static final String BUNDLE_KEY_WEB_VIEW_TYPE = "bundle_key_web_view_type";
    public static final String BUNDLE_KEY_ALLOW_ZOOM = "bundle_key_allow_zoom";
    /**
     * When true, the injected script runs after every finished page rather than only after the
     * first finish of the start URL.
     */
    public static final String BUNDLE_KEY_FORCE_JS_RELOAD = "bundle_key_force_js_reload";
    /**
     * Its presence alone makes closing pop the back stack instead of finishing the activity. It
     * also keeps the default up arrow instead of the close icon.
     */
    public static final String BUNDLE_KEY_POP_TO_FRAGMENT = "bundle_key_pop_to_fragment";
    public static final String BUNDLE_KEY_FORCE_IFRAME_CONTENT = "bundle_key_force_iframe_content";
    /**
     * When true, onCreate marks the session as successful and the page loads without waiting for a
     * session.
     */
    public static final String BUNDLE_KEY_SKIP_SESSION_GRABBER = "bundle_key_skip_session_grabber";
    /**
     * Start URL, never null after onCreate. In WebChat mode loadContent appends a liui parameter
     * to it, and the later comparisons in onPageStarted and onPageFinished use that longer value.
     */
    private String mUrl;
    private String mClosingUrl;
    private String mClosingPageName;
    private String mTitle;
    private boolean mForceIFrameContent;
    /**
     * Counts finished pages whose URL contains mClosingUrl. Example: with a threshold of 2, the
     * first match raises it to 1 and nothing happens, and the second match reaches 2 and closes
     * the screen.
     */
    private int mHitCount;
    private int mHitCountBeforeClosing;
    /**
     * An empty string means no script is injected. The initialiser keeps it non-empty-safe when
     * the argument is absent.
     */
    private String mJavaScript = "";

    /**
     * Turns on built-in zoom and, when true, also wide viewport and overview mode on both web
     * views.
     */
    private boolean mAllowZoom = false;

    private WebView mWebView;
    /**
     * Popup view created in onCreateWindow. While it exists, the back and forward buttons act on
     * it before mWebView. It is set back to null when a popup link is handed to another app.
     */
    private WebView mChildView;
    /**
     * The origin and the callback are kept together when the app must ask for location permission,
     * so the result handled under request code 4 can answer the page.
     */
    private GeolocationPermissions.Callback mGeolocationCallback;
    private String mGeolocationOrigin;

    /**
     * Pending answer to a page's file chooser. Each finishing path passes it a value and sets it
     * to null, and a new chooser first answers any older pending one with an empty array. While it
     * is non-null, onDestroyView leaves the web views intact.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private boolean mForceReloadJavascript;
    /**
     * Background wait for the session. Any earlier instance is cancelled before a new one starts.
     */
    private AsyncTask<Void, Void, Void> mSessionCheckTask;
    private String mPopToFragmentName = "";
    /**
     * Set only when a pop-to fragment name is given. When false, onResume replaces the up
     * indicator with a tinted close icon.
     */
    public boolean mUseBackButton = false;
    /**
     * Restored from the enum name in the arguments. MoveInTracker means no cache, a back button
     * that is always enabled and a sign-out prompt on back. WebChat maps links to native screens
     * and appends liui. Any other type loads links in place.
     */
    private Common.WebViewType mWebViewType;
    private boolean mSkipSessionGrabber = false;
    /**
     * Content URI of the file the camera writes into. It is used as the upload result when a
     * successful activity result carries no data.
     */
    private Uri mCameraPhotoUri;
    /**
     * Set after the first script injection on the start URL, so later finishes of that URL skip
     * the script unless mForceReloadJavascript is set.
     */
    private boolean mHasLoadedJavaScript;

    /**
     * Implemented by a target fragment that wants to know when this screen completes. Every call
     * site here calls setActionBarTitle first and then onWebViewCompleted.
     */
    public interface WebViewFragmentCallback {
        void onWebViewCompleted();

        void setActionBarTitle();
    }

    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Delegates to the full overload with forceJSReload and skipSessionGrabber both false.
     */
    public static WebViewFragment newInstance(String webUrl, String title, boolean showBack, boolean showCancel, String javaScript, Common.WebViewType webViewType, String closingUrl, String popToFragmentName, String closingPage) {
        return newInstance(webUrl, title, showBack, showCancel, javaScript, webViewType, closingUrl, popToFragmentName, closingPage, false, false);
    }

    /**
     * Delegates to the full overload with skipSessionGrabber false.
     */
    public static WebViewFragment newInstance(String webUrl, String title, boolean showBack, boolean showCancel, String javaScript, Common.WebViewType webViewType, String closingUrl, String popToFragmentName, String closingPage, boolean forceJSReload) {
        return newInstance(webUrl, title, showBack, showCancel, javaScript, webViewType, closingUrl, popToFragmentName, closingPage, forceJSReload, false);
    }

    /**
     * Stores only non-empty strings, so an empty title or URL leaves its key absent and onCreate
     * keeps the field default. webViewType must not be null, because its name() is stored here and
     * onCreate restores it with valueOf.
     */
    public static WebViewFragment newInstance(String webUrl, String title, boolean showBack, boolean showCancel, String javaScript, Common.WebViewType webViewType, String closingUrl, String popToFragmentName, String closingPage, boolean forceJSReload, boolean skipSessionGrabber) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        if (webUrl != null && !webUrl.isEmpty()) args.putString(BUNDLE_KEY_URL, webUrl);
        if (closingUrl != null && !closingUrl.isEmpty())
            args.putString(BUNDLE_KEY_URL_CLOSING, closingUrl);
        if (closingPage != null && !closingPage.isEmpty())
            args.putString(BUNDLE_KEY_CLOSING_PAGE_NAME, closingPage);
        if (title != null && !title.isEmpty()) args.putString(BUNDLE_KEY_TITLE, title);
        if (javaScript != null && !javaScript.isEmpty())
            args.putString(BUNDLE_KEY_JAVASCRIPT, javaScript);
        if (popToFragmentName != null && !popToFragmentName.isEmpty())
            args.putString(BUNDLE_KEY_POP_TO_FRAGMENT, popToFragmentName);
        args.putBoolean(BUNDLE_KEY_CAN_GO_BACK, showBack);
        args.putBoolean(BUNDLE_KEY_SHOW_CANCEL, showCancel);
        args.putBoolean(BUNDLE_KEY_FORCE_JS_RELOAD, forceJSReload);
        args.putString(BUNDLE_KEY_WEB_VIEW_TYPE, webViewType.name());
        args.putBoolean(BUNDLE_KEY_SKIP_SESSION_GRABBER, skipSessionGrabber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called, which hides every menu item while this
        // fragment is shown.
        setHasOptionsMenu(true);

        // Each field is read only when its key is present. Absent keys keep the field
        // initialisers: an empty script, zoom off, a closing threshold of 0 and a session wait.
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_URL)) {
                mUrl = getArguments().getString(BUNDLE_KEY_URL);
            }
            if (getArguments().containsKey(BUNDLE_KEY_URL_CLOSING)) {
                mClosingUrl = getArguments().getString(BUNDLE_KEY_URL_CLOSING);
            }
            if (getArguments().containsKey(BUNDLE_KEY_CLOSING_PAGE_NAME)) {
                mClosingPageName = getArguments().getString(BUNDLE_KEY_CLOSING_PAGE_NAME);
            }
            if (getArguments().containsKey(BUNDLE_KEY_TITLE)) {
                mTitle = getArguments().getString(BUNDLE_KEY_TITLE);
            }
            if (getArguments().containsKey(BUNDLE_KEY_FORCE_IFRAME_CONTENT)) {
                mForceIFrameContent = getArguments().getBoolean(BUNDLE_KEY_FORCE_IFRAME_CONTENT);
            }
            if (getArguments().containsKey(BUNDLE_KEY_CLOSING_HIT_COUNT)) {
                mHitCountBeforeClosing = getArguments().getInt(BUNDLE_KEY_CLOSING_HIT_COUNT);
            }
            if (getArguments().containsKey(BUNDLE_KEY_JAVASCRIPT)) {
                mJavaScript = getArguments().getString(BUNDLE_KEY_JAVASCRIPT);
            }
            if (getArguments().containsKey(BUNDLE_KEY_WEB_VIEW_TYPE)) {
                // valueOf throws if the stored name is not a constant of Common.WebViewType, so
                // the name must come from newInstance or from an enum constant.
                mWebViewType = Common.WebViewType.valueOf(getArguments().getString(BUNDLE_KEY_WEB_VIEW_TYPE));
            }
            if (getArguments().containsKey(BUNDLE_KEY_ALLOW_ZOOM)) {
                mAllowZoom = getArguments().getBoolean(BUNDLE_KEY_ALLOW_ZOOM);
            }
            if (getArguments().containsKey(BUNDLE_KEY_FORCE_JS_RELOAD)) {
                mForceReloadJavascript = getArguments().getBoolean(BUNDLE_KEY_FORCE_JS_RELOAD);
            }
            // Any stored pop-to name switches closing to a back-stack pop. newInstance stores the
            // name only when it is non-empty.
            if (getArguments().containsKey(BUNDLE_KEY_POP_TO_FRAGMENT)) {
                mPopToFragmentName = getArguments().getString(BUNDLE_KEY_POP_TO_FRAGMENT);
                mUseBackButton = true;
            }
            if (getArguments().containsKey(BUNDLE_KEY_SKIP_SESSION_GRABBER)) {
                mSkipSessionGrabber = getArguments().getBoolean(BUNDLE_KEY_SKIP_SESSION_GRABBER);
            }
        }

        // Keeps mUrl non-null so that contains and equalsIgnoreCase on it cannot throw. An empty
        // URL means onActivityCreated loads nothing.
        if (mUrl == null)
            mUrl = "";

        // Records success on the shared session status before any page loads. This matches the
        // load path below, which skips the session wait for this flag.
        if(mSkipSessionGrabber)
            CafeSessionGrabber.getInstance().setCaffeineSessionStatus(CafeSessionGrabber.CafeSessionStatus.SUCCESS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    /**
     * Does all WebView setup once the activity exists: the shared download listener, the buttons,
     * the settings, both clients and finally the first load. The clients must be attached before
     * loadContent runs so that the first page passes through them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Inspection.name());

        // Every step needs the inflated view. If the view is gone, nothing is configured or
        // loaded.
        if (getView() != null) {
            final RelativeLayout containerView = (RelativeLayout) getView().findViewById(R.id.container_webview);
            mWebView = (WebView) getView().findViewById(R.id.web_fragment_webview);
            final ImageView btnBack = (ImageView) getView().findViewById(R.id.btn_fragment_lease_renewal_signing_back);
            final ImageView btnForward = (ImageView) getView().findViewById(R.id.btn_fragment_lease_renewal_signing_next);
            // Local cancelable spinner shared by the download listener and the popup client. It is
            // separate from Common's progress dialog, which is shown and hidden alongside it.
            final ProgressDialog pdLoading = new ProgressDialog(getContext());
            pdLoading.setMessage(getString(R.string.loading));
            pdLoading.setCancelable(true);

            // Shared by both web views. Application and image MIME types are fetched in the
            // background with cookies attached. Any other type, including a null MIME type, is
            // passed to another app as a view intent.
            final DownloadListener listener = (downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
                try {
                    if (isAdded()) {
                        pdLoading.dismiss();
                        if (mimeType != null && (mimeType.contains("application") || mimeType.contains("image/"))) {
                            // Prefers the WebView cookie for the download URL. If there is none,
                            // it takes the first cookie in the default java.net cookie store whose
                            // domain contains one of the listed fragments, and sends only that
                            // single name=value pair.
                            String cookie = CookieManager.getInstance().getCookie(downloadUrl);
                            if (cookie == null || cookie.isEmpty()) {
                                final java.net.CookieManager cManager = (java.net.CookieManager) java.net.CookieManager.getDefault();
                                if (cManager != null) {
                                    final CookieStore cookieStore = cManager.getCookieStore();

                                    if (cookieStore != null) {
                                        List<HttpCookie> cookies = cookieStore.getCookies();
                                        for (HttpCookie mCookie : cookies) {
                                            String cookieDomain = mCookie.getDomain();
                                            if(cookieDomain.contains("rentcafe") || cookieDomain.contains("securecafe") || cookieDomain.contains("rcqatol") || cookieDomain.contains("securercqatol") || cookieDomain.contains("securerc")) {
                                                cookie = mCookie.getName() + "=" + mCookie.getValue();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs on the thread pool executor, so it is not queued behind tasks
                            // started with plain execute(), such as mSessionCheckTask.
                            new FileDownloadTask(downloadUrl, cookie, mimeType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            final Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(downloadUrl));
                            startActivity(i);
                        }
                    }
                } catch (Exception e) {
                    Common.logException(e);
                }
            };

            // Both arrows get the base text colour with SRC_IN, so only their shape from the
            // drawable is kept.
            btnBack.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base), PorterDuff.Mode.SRC_IN);
            btnForward.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base), PorterDuff.Mode.SRC_IN);

            // Back acts on the popup first if it has history, otherwise on the main view. For
            // MoveInTracker, goBack is called on the main view even when canGoBack is false.
            btnBack.setOnClickListener(v -> {
                if (mChildView != null && mChildView.canGoBack()) {
                    mChildView.goBack();
                } else if (mWebView != null && (mWebView.canGoBack() || mWebViewType == Common.WebViewType.MoveInTracker)) {
                    mWebView.goBack();
                }
            });

            btnForward.setOnClickListener(v -> {
                if (mChildView != null && mChildView.canGoForward()) {
                    mChildView.goForward();
                } else if (mWebView != null && mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            });

            // Enables cookies for the whole app and third-party cookies for the main web view.
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {

                cookieManager.setAcceptThirdPartyCookies(mWebView, true);
            }
            // setSupportMultipleWindows together with JavaScriptCanOpenWindowsAutomatically makes
            // the page's new-window requests reach onCreateWindow below instead of loading in this
            // view.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setGeolocationEnabled(true);
            mWebView.getSettings().setSupportMultipleWindows(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            // Geolocation data is stored in the app's private files directory.
            mWebView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
            mWebView.getSettings().setBuiltInZoomControls(mAllowZoom);
            if (mAllowZoom) {
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setUseWideViewPort(true);
            }

            // Each MoveInTracker screen starts with no cache and an empty history, so pages are
            // fetched from the network.
            if (mWebViewType == Common.WebViewType.MoveInTracker) {
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                mWebView.clearHistory();
                mWebView.clearCache(true);
            }

            // Remote debugging of web contents is turned on only when the debug flag is set, and
            // then only if IS_QA is true.
            if (Common.DEBUG_WEB_VIEW)
                WebView.setWebContentsDebuggingEnabled(Common.IS_QA);

            mWebView.setDownloadListener(listener);

            mWebView.setWebChromeClient(new WebChromeClient() {

                // The hit-test extra is the link under the user's touch. If
                // Common.doesLinkContainRcDomain accepts it, the link opens in another app and
                // false declines the popup. Otherwise a full-size child view is added on top in
                // the same container and handed back through the WebViewTransport, so the new
                // window renders there.
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    if (view != null && view.getHitTestResult() != null && view.getHitTestResult().getExtra() != null && Common.doesLinkContainRcDomain(view.getHitTestResult().getExtra())) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getHitTestResult().getExtra()));
                        startActivity(i);
                        return false;
                    } else {
                        // Copies the main view's settings and download listener, so scripts,
                        // downloads, zoom and geolocation behave the same in the popup.
                        mChildView = new WebView(view.getContext());
                        mChildView.setDownloadListener(listener);
                        mChildView.getSettings().setJavaScriptEnabled(true);
                        mChildView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                        mChildView.getSettings().setAllowFileAccess(true);
                        mChildView.getSettings().setGeolocationEnabled(true);
                        mChildView.getSettings().setSupportMultipleWindows(true);
                        mChildView.getSettings().setDomStorageEnabled(true);
                        mChildView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
                        mChildView.getSettings().setBuiltInZoomControls(mAllowZoom);
                        if (mAllowZoom) {
                            mChildView.getSettings().setLoadWithOverviewMode(true);
                            mChildView.getSettings().setUseWideViewPort(true);
                        }

                        mChildView.setWebViewClient(new WebViewClient() {

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                try {
                                    if (url.toLowerCase().contains("intrcloadthirdpartypayment.aspx")) {
                                        if (pdLoading != null)
                                            pdLoading.show();
                                        Common.showProgressDialog(getActivity());

                                        // Load third party payments into same web view
                                        return false;
                                    } else if (Common.doesLinkContainRcDomain(url) && (url != null && !(url.toLowerCase().contains("rewards.rentcafe") || url.toLowerCase().contains("rentcafe.com/rewards")))) {
                                        mChildView.loadUrl(url);
                                        return true;
                                    } else {
                                        if (pdLoading != null)
                                            pdLoading.dismiss();
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        getContext().startActivity(i);
                                        // Removing the popup and clearing the reference makes the
                                        // main view visible again and returns the buttons to it.
                                        containerView.removeView(mChildView);
                                        mChildView = null;
                                        return true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Reached only after an exception; false lets the WebView load the
                                // URL itself.
                                return false;

                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // Every popup page finish hides both the local spinner and
                                // Common's dialog.
                                super.onPageFinished(view, url);
                                if (pdLoading != null)
                                    pdLoading.dismiss();
                                Common.hideProgressDialog(getActivity());
                            }
                        });

                        // The child is added last in the RelativeLayout, so it is drawn over the
                        // main view.
                        containerView.addView(mChildView);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        mChildView.setLayoutParams(params);
                        ((WebView.WebViewTransport) resultMsg.obj).setWebView(mChildView);
                        resultMsg.sendToTarget();
                        return true;
                    }
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        callback.invoke(origin, true, false);
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Common.createInformationDialog(getActivity(), "", getString(R.string.location_permission));
                        } else {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    4);
                            mGeolocationOrigin = origin;
                            mGeolocationCallback = callback;
                        }
                    }
                }

                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    //Ask the user before granting the requested permissions to the page
                    if (!isAdded() || getActivity() == null) {
                        request.deny();
                        return;
                    }
                    new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog)
                            .setTitle("")
                            .setMessage(request.getOrigin() + " is requesting access to your camera or microphone.")
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> request.grant(request.getResources()))
                            .setNegativeButton(getString(R.string.cancel), (dialog, which) -> request.deny())
                            .setOnCancelListener(dialog -> request.deny())
                            .show();
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    if (mFilePathCallback != null)
                        mFilePathCallback.onReceiveValue(new Uri[]{});
                    mFilePathCallback = filePathCallback;

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
                    alertDialog.setTitle(getString(R.string.file_upload_source));
                    alertDialog.setMessage(null);
                    alertDialog.setCancelable(true);
                    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                        alertDialog.setNeutralButton(getString(R.string.camera), (dialog, which) -> {
                            try {
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    // Uses the fragment's own requestPermissions, so the result
                                    // arrives in this fragment's onRequestPermissionsResult under
                                    // code 1.
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                                } else {
                                    takePhoto();
                                }
                            } catch (Exception e) {
                                Common.logException(e);
                            }
                        });
                    }
                    alertDialog.setPositiveButton(getString(R.string.files), (dialog, which) -> {
                        try {
                            Intent intent = new Intent();
                            intent.setType("*/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Allows several files to be picked at once; onActivityResult reads
                            // them from ClipData.
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), 100);
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                        }
                    });
                    alertDialog.setOnCancelListener(dia -> {
                        if (mFilePathCallback != null)
                            mFilePathCallback.onReceiveValue(new Uri[]{});
                        mFilePathCallback = null;
                    });
                    alertDialog.show();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }

                @Override
                public boolean onJsConfirm(WebView view, final String url, final String message, final JsResult jsResult) {
                    new AlertDialog.Builder(view.getContext())
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> jsResult.confirm())
                            .setNegativeButton(getString(R.string.cancel), (dialog, which) -> jsResult.cancel())
                            .create()
                            .show();
                    return true;
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage message) {
                    // Finish Activity onClose
                    if (message != null && message.message() != null && !message.message().isEmpty()) {
                        if (message.message().startsWith("Flex onClose:")) {
                            if (getActivity() != null)
                                getActivity().finish();
                        }
                    }
                    return true;

                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView childView, String url) {
                    try {
                        if (url.toLowerCase().contains("requesttype=downloaddocument") || url.toLowerCase().contains("requesttype=reviewdocument")) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } else if (mWebViewType == Common.WebViewType.MoveInTracker) {
                            // Loading the URL explicitly and returning true keeps every
                            // MoveInTracker navigation inside this view.
                            childView.loadUrl(url);
                            return true;
                        } else if (mWebViewType == Common.WebViewType.WebChat) {
                            Bundle bundle = new Bundle();
                            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                            // hidePaymentsSection and isMakePaymentEnabled use the same hide test,
                            // but isMakePaymentEnabled also needs at least one payment method flag
                            // to be on.
                            boolean hidePaymentsSection = residentProfile.isMaintenanceOnlyPortal() || residentProfile.hidePaymentSection();
                            boolean isMakePaymentEnabled = !(residentProfile.isMaintenanceOnlyPortal() || residentProfile.hidePaymentSection()) && (residentProfile.isThirdPartyPaymentEnabled() || residentProfile.isOneTimeCreditCardEnabled() || residentProfile.isOneTimeDebitCardEnabled() || residentProfile.isOneTimeAchEnabled());
                            Class launchActivity = null;
                            Fragment fragment = null;
                            //PAYMENTS LINKS
                            if (url.toLowerCase().contains("payments.aspx") && url.contains("#tab_MakePayments")) {
                                // MAKE A PAYMENT
                                if (!hidePaymentsSection && isMakePaymentEnabled) {
                                    launchActivity = PaymentMakeOneTimeActivity.class;
                                    bundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", 10);
                                } else {
                                    return false;
                                }
                            } else if (url.toLowerCase().contains("payments.aspx") && url.contains("#tab_MakePayments")) {
                                // IN-APP BALANCES
                                if (hidePaymentsSection || residentProfile.hideChargeDetails()) {
                                    return false;
                                } else {
                                    fragment = new PaymentBalanceFragment();
                                    launchActivity = BlankActivity.class;
                                }
                            } else if (url.toLowerCase().contains("payments.aspx") && url.contains("#tab_PaymentAccounts")) {
                                // STORED ACCOUNTS
                                if (hidePaymentsSection) {
                                    return false;
                                } else {
                                    fragment = new PaymentAccountsFragment();
                                    launchActivity = BlankActivity.class;
                                }
                            } else if (url.toLowerCase().contains("maintenance.aspx") && url.contains("#tab_SubmitMaintenanceRequest")) {
                                // NEW MAINTENANCE REQUEST
                                if (residentProfile.shouldHideMaintenanceRequest() || residentProfile.isStudentGuarantor()) {
                                    return false;
                                } else {
                                    launchActivity = CommonActivity.class;
                                    Bundle argsNewRequest = new Bundle();
                                    argsNewRequest.putString("argument_fragment_type", Common.RequestType.Maintenance.name());
                                    bundle.putString("bundle_straight_to_fragment", RequestNewFragment.class.getCanonicalName());
                                    bundle.putParcelable("bundle_straight_to_fragment_args", argsNewRequest);
                                    bundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", 11);
                                }
                            } else if (url.toLowerCase().contains("maintenance.aspx")) {
                                if (residentProfile.shouldHideMaintenanceRequest() || residentProfile.isStudentGuarantor()) {
                                    return false;
                                } else {
                                    // MAINTENANCE -> SHOW IN APP
                                    launchActivity = CommonActivity.class;
                                    bundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", 11);
                                }
                            } else if (url.toLowerCase().contains("profile.aspx")) {
                                // In-App profile screen
                                if (residentProfile.isStudentGuarantor()) {
                                    Bundle argsWebView = new Bundle();
                                    argsWebView.putString(BUNDLE_KEY_URL, residentProfile.getGuarantorProfileUrl());
                                    argsWebView.putString(BUNDLE_KEY_TITLE, getString(R.string.menu_profile));
                                    argsWebView.putBoolean(BUNDLE_KEY_CAN_GO_BACK, true);
                                    argsWebView.putBoolean(BUNDLE_KEY_SHOW_CANCEL, false);
                                    bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                                    bundle.putParcelable("bundle_key_start_fragment_with_args", argsWebView);
                                    bundle.putString("bundle_key_fragment_title", getString(R.string.menu_profile));
                                    launchActivity = BlankActivity.class;
                                } else {
                                    bundle.putString("bundle_key_start_with_fragment_name", ProfileFragment.class.getCanonicalName());
                                    bundle.putString("bundle_key_fragment_title", getString(R.string.menu_profile));
                                    bundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", 7);
                                    launchActivity = BlankActivity.class;
                                }
                            }

                            // Are we currently in the right activity?
                            if (getActivity().getClass() == launchActivity && fragment != null) {
                                // Pop end of this fragment from Webchat
                                getFragmentManager().popBackStack();
                                // A fragment is set only in the balance and accounts cases, and
                                // both pair it with BlankActivity. Since this branch needs the
                                // host class to equal launchActivity, the host here is a
                                // BlankActivity and its content container is used.
                                int containerViewId = getActivity() instanceof BlankActivity ? R.id.container_activity_blank_content : 0;
                                // The same bundle becomes the fragment's arguments. The resident
                                // and profile entries are not in it on this path, because they are
                                // added only when an activity is launched.
                                fragment.setArguments(bundle);
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.replace(containerViewId, fragment);
                                transaction.commit();
                                return true;
                            } else if (launchActivity != null) {
                                // Change activities
                                Intent mIntent = new Intent(getActivity(), launchActivity);
                                // The current resident and profile are serialised into the extras
                                // so the launched activity gets them directly.
                                bundle.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(getActivity()));
                                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                                mIntent.putExtras(bundle);
                                // Request codes come from the bundle: 10 for making a payment, 11
                                // for maintenance, 7 for the resident profile, and 0 when none was
                                // set, as in the guarantor profile case.
                                int requestCode = bundle.containsKey("KEY_START_ACTIVITY_FOR_RESULT_CODE") ? bundle.getInt("KEY_START_ACTIVITY_FOR_RESULT_CODE") : 0;
                                startActivityForResult(mIntent, requestCode);
                                // Replaces the default activity transition with a fade.
                                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                return true;
                            }

                        } else {
                            // Force the ShowMenu and iFrameContent parameters onto the URL
                            if (mForceIFrameContent && !url.toLowerCase().contains("intrcloadthirdpartypayment.aspx")) {
                                // Rebuilds the query from scratch. Missing ShowMenu and
                                // iFrameContent keys are appended first, then each original key is
                                // re-added in order, with ShowMenu forced to false and
                                // iFrameContent to 1. Example: a.aspx?x=1 becomes
                                // a.aspx?ShowMenu=false&iFrameContent=1&x=1, while
                                // a.aspx?iFrameContent=1&ShowMenu=0 is left unchanged.
                                Uri incomingUri = Uri.parse(url);
                                Uri.Builder builder = incomingUri.buildUpon().clearQuery();
                                Set<String> incomingParams = incomingUri.getQueryParameterNames();
                                boolean showMenuFound = incomingParams.contains("ShowMenu");
                                boolean iFrameContentFound = incomingParams.contains("iFrameContent");
                                boolean urlNeedsUpdating = false;
                                if (!showMenuFound) {
                                    builder.appendQueryParameter("ShowMenu", "false");
                                    urlNeedsUpdating = true;
                                }
                                if (!iFrameContentFound) {
                                    builder.appendQueryParameter("iFrameContent", "1");
                                    urlNeedsUpdating = true;
                                }

                                for (String key : incomingParams) {
                                    if (key.equalsIgnoreCase("ShowMenu")) {
                                        builder.appendQueryParameter(key, "false");
                                        String value = incomingUri.getQueryParameter("ShowMenu");
                                        if (value == null || value.isEmpty() || (!value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("0"))) {
                                            urlNeedsUpdating = true;
                                        }
                                    } else if (key.equalsIgnoreCase("iFrameContent")) {
                                        builder.appendQueryParameter(key, "1");
                                        String value = incomingUri.getQueryParameter("iFrameContent");
                                        if (value == null || value.isEmpty() || (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("1")))
                                            urlNeedsUpdating = true;
                                    } else {
                                        builder.appendQueryParameter(key, incomingUri.getQueryParameter(key));
                                    }
                                }

                                // The rebuilt URL replaces the original only when a key was added
                                // or a value changed.
                                if (urlNeedsUpdating)
                                    url = builder.toString();
                            }

                            childView.loadUrl(url);
                            return true;
                        }
                    } catch (Exception e) {
                        Common.logException(e);
                    }

                    // Reached after an exception or when a WebChat link matches no native screen;
                    // false lets the WebView load the URL itself.
                    return false;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any certificate error cancels the load. The spinner is then hidden and, if
                    // the fragment is still attached, a system message is shown.
                    handler.cancel();
                    try {
                        Common.hideProgressDialog(getActivity());
                        if (isAdded())
                            Common.createInformationDialog(getActivity(), "", getString(R.string.system_ssl));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (url.equalsIgnoreCase(mUrl)) {
                        Common.hideProgressDialog(getActivity());
                        view.clearHistory();
                    }
                    btnForward.setEnabled((mWebView != null && mWebView.canGoForward()) || (mChildView != null && mChildView.canGoForward()));
                    btnBack.setEnabled((mWebView != null && mWebView.canGoBack()) || (mChildView != null && mChildView.canGoBack()) || mWebViewType == Common.WebViewType.MoveInTracker);
                    btnForward.setAlpha(((mWebView != null && mWebView.canGoForward()) || (mChildView != null && mChildView.canGoForward())) ? 1f : 0.3f);
                    btnBack.setAlpha(((mWebView != null && mWebView.canGoBack()) || (mChildView != null && mChildView.canGoBack()) || mWebViewType == Common.WebViewType.MoveInTracker) ? 1f : 0.3f);
                    Common.showProgressDialog(getActivity());
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Common.hideProgressDialog(getActivity());
                    if (url.contains("userlogin") && !url.equalsIgnoreCase(mUrl)) {
                        // Inject login call
                        JavascriptInjector.getInstance().doLogin(view);
                    } else if (url.contains("multiloginwrapper") && !url.equalsIgnoreCase(mUrl)) {
                        // Inject resident selection
                        JavascriptInjector.getInstance().doResidentSelect(view, CafeSessionGrabber.getInstance().getResidentIndex());
                    } else if (url.contains("home.aspx") && !url.equalsIgnoreCase(mUrl)) {
                        if (mWebView != null)
                            mWebView.loadUrl(mUrl);
                        CafeSessionGrabber.getInstance().setStatus(CafeSessionGrabber.CafeSessionStatus.SUCCESS);
                    } else if (url.equalsIgnoreCase(mUrl) || url.contains(mUrl)) {
                        view.clearHistory();
                        // The script is skipped when it is empty, or when it already ran and no
                        // reload is forced. Example: with no forced reload, the first finish of
                        // the start URL injects the script and sets the flag, and the second
                        // finish only hides the spinner.
                        if (mJavaScript == null || mJavaScript.isEmpty() || (mHasLoadedJavaScript && !mForceReloadJavascript))
                            Common.hideProgressDialog(getActivity());
                        else {
                            mHasLoadedJavaScript = true;
                            view.evaluateJavascript(mJavaScript, value -> Common.hideProgressDialog(getActivity()));
                        }
                    } else if (mForceReloadJavascript) {
                        if (mJavaScript != null && !mJavaScript.isEmpty())
                            view.evaluateJavascript(mJavaScript, value -> Common.hideProgressDialog(getActivity()));
                    }
                    // Enabled states are refreshed after the page finishes; alpha is set only in
                    // onPageStarted.
                    btnForward.setEnabled((mWebView != null && mWebView.canGoForward()) || (mChildView != null && mChildView.canGoForward()));
                    btnBack.setEnabled((mWebView != null && mWebView.canGoBack()) || (mChildView != null && mChildView.canGoBack()) || mWebViewType == Common.WebViewType.MoveInTracker);

                    // Closing rule. With no closing URL, a non-empty page name is compared with
                    // the path. With a closing URL, a match closes the screen at once or after the
                    // hit threshold. Closing notifies the target fragment and pops the back stack
                    // when a pop-to name is set, and otherwise finishes the activity.
                    if (mClosingUrl == null || mClosingUrl.isEmpty()) {
                        if (mClosingPageName != null && !mClosingPageName.isEmpty()) {
                            try {
                                Uri incomingUri = Uri.parse(url);
                                // Example: the page name confirm matches the path
                                // /portal/Confirmation.aspx, because both sides are lowercased and
                                // a substring match is enough.
                                if (incomingUri != null && incomingUri.getPath() != null && !incomingUri.getPath().isEmpty() && incomingUri.getPath().toLowerCase().contains(mClosingPageName.toLowerCase())) {
                                    if (mPopToFragmentName != null && !mPopToFragmentName.isEmpty()) {
                                        if (getTargetFragment() != null && getTargetFragment() instanceof WebViewFragmentCallback) {
                                            ((WebViewFragmentCallback) getTargetFragment()).setActionBarTitle();
                                            ((WebViewFragmentCallback) getTargetFragment()).onWebViewCompleted();
                                        }
                                        getFragmentManager().popBackStack();
                                    } else
                                        getActivity().finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (url.contains(mClosingUrl)) {
                        // A positive threshold delays closing. A threshold of 0, which is the
                        // value when the key is absent, closes on the first match.
                        if (mHitCountBeforeClosing > 0) {
                            mHitCount++;
                            if (mHitCount >= mHitCountBeforeClosing && getActivity() != null) {
                                if (mPopToFragmentName != null && !mPopToFragmentName.isEmpty()) {
                                    if (getTargetFragment() != null && getTargetFragment() instanceof WebViewFragmentCallback) {
                                        ((WebViewFragmentCallback) getTargetFragment()).setActionBarTitle();
                                        ((WebViewFragmentCallback) getTargetFragment()).onWebViewCompleted();
                                    }
                                    getFragmentManager().popBackStack();
                                } else
                                    getActivity().finish();
                            }
                        } else {
                            if (mPopToFragmentName != null && !mPopToFragmentName.isEmpty()) {
                                if (getTargetFragment() != null && getTargetFragment() instanceof WebViewFragmentCallback) {
                                    ((WebViewFragmentCallback) getTargetFragment()).setActionBarTitle();
                                    ((WebViewFragmentCallback) getTargetFragment()).onWebViewCompleted();
                                }
                                getFragmentManager().popBackStack();
                            } else
                                getActivity().finish();
                        }
                    }
                }
            });

            // MoveInTracker loads at once without copying session cookies. Other types load at
            // once when the session wait is skipped, or when a session exists and tryRefresh
            // returns false. In both cases the session cookies are copied into the WebView first.
            // Otherwise a background task waits for the session.
            if (mUrl != null && !mUrl.isEmpty()) {
                if (mWebViewType == Common.WebViewType.MoveInTracker)
                    loadContent(mWebView);
                else if (mSkipSessionGrabber || (CafeSessionGrabber.getInstance().isSessionSet() && !CafeSessionGrabber.getInstance().tryRefresh(getActivity()))) {
                    CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                    loadContent(mWebView);
                } else {
                    Common.showProgressDialog(getActivity());
                    // A cancelled AsyncTask does not get onPostExecute, so only the newest task
                    // loads the page.
                    if (mSessionCheckTask != null)
                        mSessionCheckTask.cancel(true);
                    mSessionCheckTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Wait up to 10 seconds for the session to be set
                            long timeOut = SystemClock.elapsedRealtime();
                            // The loop polls until the session is set or 10000 ms of elapsed
                            // realtime have passed. Elapsed realtime keeps counting during deep
                            // sleep and does not jump when the clock is changed.
                            while (!CafeSessionGrabber.getInstance().isSessionSet() && SystemClock.elapsedRealtime() - timeOut <= 10000) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // Runs on the main thread after the wait ends, whether the session
                            // arrived or the wait timed out. When it timed out, the page loads
                            // with whatever cookies exist.
                            CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                            loadContent(mWebView);
                        }
                    };
                    mSessionCheckTask.execute();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri[] results = null;

        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 200 || requestCode == 100) {
                    // Check that the response is a good one
                    if (data != null && ((data.getDataString() != null && !data.getDataString().isEmpty()) || (data.getClipData() != null && data.getClipData().getItemCount() > 0))) {

                        // Multiple files selected
                        if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                            ArrayList<Uri> resultsAdd = new ArrayList<>();
                            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                                ClipData.Item thisItem = data.getClipData().getItemAt(i);
                                if (thisItem.getUri() != null)
                                    resultsAdd.add(thisItem.getUri());
                            }

                            // Clip items without a URI are dropped. If none remain, results stays
                            // null and becomes an empty array below.
                            if (!resultsAdd.isEmpty())
                                results = resultsAdd.toArray(new Uri[0]);
                        } else {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }

                    } else if (mCameraPhotoUri != null) {
                        // Used when the result carries nothing usable; this is how a camera result
                        // arrives when the photo was written to EXTRA_OUTPUT.
                        results = new Uri[]{mCameraPhotoUri};
                    }

                    // There are no files to return
                    if (results == null)
                        results = new Uri[]{};

                    mFilePathCallback.onReceiveValue(results);
                    mFilePathCallback = null;
                }
                break;

            default:
                if (mFilePathCallback != null && (requestCode == 200 || requestCode == 100)) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                if (resultCode != Activity.RESULT_CANCELED && getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
            }
            case 4: {
                boolean origin = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (mGeolocationCallback != null)
                    mGeolocationCallback.invoke(mGeolocationOrigin, origin, false);
            }
        }
    }

    @Override
    public void onResume() {
        // User inactivity is checked on every resume, before the title and bar styling are
        // applied.
        super.onResume();
        Common.checkUserInactivity(getActivity());
        // A non-empty bundle_key_fragment_title argument takes priority over mTitle and uses the
        // overload with an extra false flag.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), mTitle);
        }

        // The host must be an AppCompatActivity, because the cast throws otherwise.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            // The action bar's own title is cleared, because the title is set through
            // Common.setCustomTitle above.
            ab.setTitle("");

            if (!mUseBackButton) {
                // mutate() gives this drawable its own state, so tinting it does not change other
                // users of the same resource.
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
                DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
                ab.setHomeAsUpIndicator(drawable);
            }
        }

        Window window = getActivity().getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

    }

    @Override
    public void onDestroyView() {
        try {
            // Release the web views unless a file chooser is still pending
            if (mFilePathCallback == null) {
                // History, cache and page are cleared and the view paused before destroy(),
                // because a WebView must not be used after destroy. The child view gets the same
                // sequence.
                if (mWebView != null) {
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    mWebView.loadUrl("about:blank");
                    mWebView.onPause();
                    mWebView.removeAllViews();
                    mWebView.destroyDrawingCache();
                    mWebView.destroy();
                }
                if (mChildView != null) {
                    mChildView.clearHistory();
                    mChildView.clearCache(true);
                    mChildView.loadUrl("about:blank");
                    mChildView.onPause();
                    mChildView.removeAllViews();
                    mChildView.destroyDrawingCache();
                    mChildView.destroy();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    @Override
    public boolean onBackClicked() {
        if (mWebViewType == Common.WebViewType.MoveInTracker) {
            try {
                Common.hideSoftKeyboard(getActivity());
                AlertDialog alertDialog = Common.createWarningDialog(getActivity(), "", getString(R.string.dialog_sign_out), getString(R.string.sign_out), getString(android.R.string.cancel), (dialog, which) -> {

                    // commit writes synchronously, so the signed-out flag and the cleared id are
                    // stored before LoginActivity starts.
                    SharedPreferences userPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = userPreferences.edit();
                    editor.putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), false);
                    editor.putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), "");
                    editor.commit();

                    Intent mIntent = new Intent(getActivity(), LoginActivity.class);
                    // CLEAR_TASK with NEW_TASK removes the activities already in the task, so back
                    // cannot return to the signed-in screens.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.putExtra("flag_key_time_out", false);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                }, null);

                // Content descriptions are set on the dialog buttons only in QA builds.
                if (alertDialog != null && Common.IS_QA) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(getString(R.string.acc_id_log_out));
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(getString(R.string.acc_id_cancel_dialog));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {
            if (getTargetFragment() != null && getTargetFragment() instanceof WebViewFragmentCallback) {
                // Rewind WebView or close
                if (getView() != null) {
                    // While the page has history, this returns false without notifying the target
                    // fragment.
                    WebView webView = (WebView) getView().findViewById(R.id.web_fragment_webview);
                    if (webView != null && webView.canGoBack())
                        return false;

                }
                ((WebViewFragmentCallback) getTargetFragment()).setActionBarTitle();
                ((WebViewFragmentCallback) getTargetFragment()).onWebViewCompleted();
            }
            return false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item that the host placed in the menu while this fragment is shown.
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(false);
    }

    /**
     * Shows the host's progress indicator when the host is a BlankActivity. For WebChat, it resets
     * mUrl from the arguments and then appends &liui=, so repeated calls do not stack the
     * parameter. The appended text starts with &, so the URL is expected to already have a query.
     * The URL is loaded only if it is non-empty.
     */
    private void loadContent(WebView webView) {
        if (getActivity() instanceof BlankActivity)
            ((BlankActivity) getActivity()).showProgressDialog(true);

        if (mWebViewType == Common.WebViewType.WebChat) {
            if (getArguments() != null && getArguments().getString(BUNDLE_KEY_URL) != null)
                mUrl = getArguments().getString(BUNDLE_KEY_URL);
            // Let's be sure we have the correct and latest Liui
            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
            String portalLoginDomainRel = "";
            // Pull out the login url
            if (residentProfile.getPortalLoginUrl() != null && residentProfile.getPortalLoginUrl().length() > 0) {
                Uri portalLoginUri = Uri.parse(residentProfile.getPortalLoginUrl());
                portalLoginDomainRel = String.format("%s://%s", portalLoginUri.getScheme(), portalLoginUri.getHost());
            }

            if (residentProfile.getLiui() == null || residentProfile.getLiui().isEmpty()) {
                String actionUrl = portalLoginDomainRel;
                // Pull out the correct LIUI from cookies
                String cookies = CookieManager.getInstance().getCookie(actionUrl);
                String liui = "";
                if (cookies != null) {
                    // Cookies arrive as name=value pairs separated by semicolons. The first entry
                    // containing liui in any case is split on =, and the first trimmed piece that
                    // does not start with liui is taken. Example: the entry " liui=abc" gives abc.
                    for (String tagVal : cookies.split(";")) {
                        if (tagVal.toLowerCase().contains("liui")) {
                            String[] val = tagVal.split("=");

                            if (val != null) {
                                for (String tmp : val) {
                                    if (tmp != null)
                                        tmp = tmp.trim();
                                    if (!tmp.startsWith("liui")) {
                                        liui = tmp;
                                        break;
                                    }
                                }

                                if (liui != null && !liui.isEmpty())
                                    break;
                            }
                        }
                    }
                }

                // If no value was found, the parameter is appended with an empty value.
                mUrl += "&liui=" + liui;
            } else
                mUrl += "&liui=" + residentProfile.getLiui();

        }

        if (webView != null && mUrl != null && !mUrl.isEmpty())
            webView.loadUrl(mUrl);
    }

    /**
     * Creates a uniquely named JPEG in the app's external pictures directory and exposes it
     * through the app's FileProvider. The camera is started with that URI as EXTRA_OUTPUT under
     * request code 200. The read and write grants let the camera app write to the content URI. If
     * the file cannot be created, an error with code 301 is shown and no camera starts.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "ResidentUpload_" + timeStamp + "_";
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile inserts a random number between the timestamp prefix and .jpg, so two
            // photos taken in the same second still get different names.
            photoFile = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (Exception e) {
            Log.e("camera err", e.getMessage() + " : " + e.getLocalizedMessage());
            Common.logException(e);
            if (getView() != null)
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The authority is the package name plus .provider; it must match a FileProvider
            // declared for the app, or getUriForFile throws.
            mCameraPhotoUri =
                    FileProvider.getUriForFile(getActivity(),
                            getActivity().getApplicationContext().getPackageName() + ".provider",
                            photoFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(takePictureIntent, 200);
        } else if (getView() != null) {
            Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
        }
    }

    // Downloads a file to the cache directory and offers to open it
    class FileDownloadTask extends AsyncTask<Void, Void, Void> {

        /**
         * This field shadows the fragment's mUrl inside the task and holds the download URL.
         */
        private final String mUrl;
        private final String mCookies;
        private final String mFileType;
        /**
         * Stays null when any step fails; onPostExecute uses that to skip opening the file.
         */
        private Uri mFileUri;

        public FileDownloadTask(final String mUrl, final String mCookies, final String mFileType) {
            this.mUrl = mUrl;
            this.mCookies = mCookies;
            this.mFileType = mFileType;
        }

        @Override
        protected void onPreExecute() {
            // Shown before the download starts; onPostExecute hides Common's progress dialog.
            Common.showLoadingDialog(getActivity());

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(mUrl)).openConnection();
                // The Cookie header is set only when a cookie string exists.
                if (mCookies != null && !mCookies.isEmpty())
                    connection.setRequestProperty("Cookie", mCookies);
                connection.connect();

                byte[] inputStream = IOUtils.toByteArray(connection.getInputStream());
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String imageFileName = "tmp_" + timeStamp + "_";
                File storageDir = getActivity().getCacheDir();
                File tempFile = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".tmp",         /* suffix */
                        storageDir      /* directory */
                );

                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    fos.write(inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                mFileUri = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".provider",
                        tempFile);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void mVoid) {
            super.onPostExecute(mVoid);

            try {
                Common.hideProgressDialog(getActivity());

                if (mFileUri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(mFileUri, mFileType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent finalIntent = Intent.createChooser(intent, "Open File");
                    startActivity(finalIntent);
                }

                getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
