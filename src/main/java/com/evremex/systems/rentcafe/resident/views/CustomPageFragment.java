/*
 * Shows a custom page in a WebView, either by loading its URL or HTTP data or by rendering its
 * inline HTML, after making sure the portal session cookies are copied into the WebView.
 * onActivityCreated sets up the back and forward buttons, the WebView settings and two clients.
 * The chrome client handles geolocation, media permissions and file uploads. The view client keeps
 * app-domain links inside the WebView, opens other links in external apps, and steers login,
 * resident-selection and home redirects through JavascriptInjector. mFilePathCallback is shared by
 * onShowFileChooser, onActivityResult and onRequestPermissionsResult; each path that ends a
 * chooser session answers it, with an empty array when nothing was picked, and then clears it.
 * onResume styles the action bar and opens a deep link once per fragment instance, and
 * onDestroyView tears the WebView down.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.JavascriptInjector;
import com.evremex.systems.rentcafe.resident.utils.Translator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as a Common.OnBackClickListener whose onBackClicked always returns false.
 */
public class CustomPageFragment extends Fragment implements Common.OnBackClickListener {

    public static final String FRAGMENT_NAME = "custom_page";
    /**
     * Key under which newInstance stores the page and onCreate reads it back.
     */
    public static final String BUNDLE_KEY_CUSTOM_PAGE = "custom_page_detail";
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;
    private WebView mWebView;
    private CustomPage mCustomPage = null;
    private ProgressDialog mProgressDialog;
    /**
     * Background wait for the session; it is cancelled before being replaced and again in onStop.
     */
    private AsyncTask<Void, Void, Void> mSessionCheckTask;
    /**
     * Kept together with mGeolocationOrigin when location permission is requested, so a permission
     * result can answer the page later.
     */
    private GeolocationPermissions.Callback mGeolocationCallback;
    private String mGeolocationOrigin;
    /**
     * Pending upload callback from the page's file input. Before a new chooser replaces it, the
     * old one is answered with an empty array.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Content Uri of the temp file handed to the camera app. onActivityResult uses it when the
     * camera returns no data of its own.
     */
    private Uri mCameraPhotoUri;
    /**
     * Set before the deep link is tried, so a failed attempt is not repeated on later resumes of
     * the same instance.
     */
    private boolean mDeepLinkOpened = false;

    public CustomPageFragment() {
        // Required empty public constructor
    }

    /**
     * The page travels through the arguments Bundle via putSerializable, so CustomPage must be
     * Serializable.
     */
    public static CustomPageFragment newInstance(CustomPage page) {
        CustomPageFragment myFragment = new CustomPageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_CUSTOM_PAGE, page);
        myFragment.setArguments(bundle);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments or no stored page, an empty CustomPage is used instead. This keeps the
        // later getUrl and getData calls off a null reference.
        if (getArguments() != null) {
            mCustomPage = (CustomPage) getArguments().getSerializable(BUNDLE_KEY_CUSTOM_PAGE);
        }
        if (mCustomPage == null) {
            mCustomPage = new CustomPage();
        }
        // Created once here and shown only while waiting for the session. Page loads, external
        // links and downloads hide or dismiss it.
        mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_custom_page, container, false);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.CustomPage.name());
        // The profile is captured here and read later in onPageFinished for third-party domains
        // and the iframe warning text.
        ResidentProfile profile = Common.getResidentProfile(getActivity());

        // Without a view nothing is wired up and mWebView stays null, which onDestroyView checks
        // for.
        if (getView() != null) {
            mWebView = (WebView) getView().findViewById(R.id.web_fragment_custom_page);

            final ImageView btnWebViewBack = (ImageView) getView().findViewById(R.id.btn_fragment_custom_page_back);
            btnWebViewBack.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base), PorterDuff.Mode.SRC_IN);
            // Does nothing when there is no history. onPageFinished keeps this button's enabled
            // state and alpha in step with canGoBack.
            btnWebViewBack.setOnClickListener(v -> {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            });
            final ImageView btnWebViewNext = (ImageView) getView().findViewById(R.id.btn_fragment_custom_page_next);
            btnWebViewNext.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base), PorterDuff.Mode.SRC_IN);
            btnWebViewNext.setOnClickListener(v -> {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            });

            // Cookies must be accepted, because the session cookies are injected into the shared
            // CookieManager before the page loads.
            CookieManager.getInstance().setAcceptCookie(true);

            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setGeolocationEnabled(true);
            mWebView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
            // When a link triggers a download, the progress dialog is dismissed first. The WebView
            // steps back off the download URL, or the fragment is popped if there is no history.
            // The URL then goes to an external viewer via ACTION_VIEW. Any exception, such as no
            // app handling the URL, is only printed.
            mWebView.setDownloadListener((String url, String userAgent, String contentDisposition, String mimetype, long contentLength) -> {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else if (getFragmentManager() != null) {
                        getFragmentManager().popBackStackImmediate();
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient() {
                // With fine location already granted, the origin is allowed without being
                // retained. Otherwise a rationale dialog is shown, or the permission is requested
                // from the activity and the origin and callback are stored for later.
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        callback.invoke(origin, true, false);
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // Explain why location access is needed
                            Common.createInformationDialog(getActivity(), "", getString(R.string.location_permission));
                        } else {
                            // No explanation needed; request the permission
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATION);
                            mGeolocationOrigin = origin;
                            mGeolocationCallback = callback;
                        }
                    }
                    callback.invoke(origin, true, false);
                }

                // Grants every requested resource, such as camera or microphone, only to
                // app-domain origins or to origins matching the page's URL or data. All other
                // origins are denied.
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    if (isPageOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }

                // Returning true tells the WebView the app will deliver the result through
                // filePathCallback. The dialog offers Camera when the device has one, Files, and
                // cancel by back or outside touch.
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(new Uri[0]);
                    }
                    mFilePathCallback = filePathCallback;

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
                    dialogBuilder.setTitle(getString(R.string.file_upload_source));
                    dialogBuilder.setMessage(null);
                    dialogBuilder.setCancelable(true);

                    if (getActivity() != null && getActivity().getPackageManager() != null &&
                            getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                        // Offer the camera only on devices that have one.
                        dialogBuilder.setNeutralButton(getString(R.string.camera), (dialog, id) -> {
                            try {
                                // With permission the photo is taken at once. Otherwise the
                                // fragment asks with request code 1, and
                                // onRequestPermissionsResult then takes the photo or answers the
                                // callback with an empty array.
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    takePhoto();
                                } else {
                                    // We don't have permission, so let's ask the user
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                                }
                            } catch (Exception e) {
                                Common.logException(e);
                            }
                        });
                    }
                    dialogBuilder.setPositiveButton(getString(R.string.files), (dialog, i) -> {
                        try {
                            // Opens any openable file type for single selection. Request code 100
                            // is routed to the upload branch of onActivityResult.
                            Intent filesIntent = new Intent();
                            filesIntent.setType("*/*");
                            filesIntent.setAction(Intent.ACTION_GET_CONTENT);
                            filesIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            filesIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            startActivityForResult(Intent.createChooser(filesIntent, getString(R.string.photos)), 100);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    });
                    // Only a cancel ends up here, not a button press. The page gets an empty array
                    // so its file input can be used again.
                    dialogBuilder.setOnCancelListener(dialog -> {
                        // Returning void
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(new Uri[0]);
                        }
                        mFilePathCallback = null;
                    });
                    dialogBuilder.show();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView webView, int progress) {
                    super.onProgressChanged(webView, progress);
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {

                // App-domain links, and every link once the fragment is detached, are loaded in
                // this WebView. Checking getContext first keeps the external branch from calling
                // startActivity on a null context. Both branches return true, so the WebView never
                // navigates on its own here.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (Common.doesLinkContainRcDomain(url) || getContext() == null) {
                        //links on the app's own domain are loaded in the webview
                        view.loadUrl(url);
                        return true;
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                    }
                    // External links go to whatever app handles ACTION_VIEW. If none exists, the
                    // exception is logged and the page stays as it was.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Common.logException(e);
                    }
                    return true;
                }

                @SuppressLint("WebViewClientOnReceivedSslError")
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    try {
                        if (isAdded()) {
                            Common.createInformationDialog(getActivity(), "", getString(R.string.system_ssl));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Each button is enabled at full alpha when it can move, and disabled at 0.30
                    // alpha when it cannot.
                    btnWebViewBack.setEnabled(mWebView.canGoBack());
                    btnWebViewNext.setEnabled(mWebView.canGoForward());
                    btnWebViewNext.setAlpha(mWebView.canGoForward() ? 1f : 0.30f);
                    btnWebViewBack.setAlpha(mWebView.canGoBack() ? 1f : 0.30f);
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.cancel();
                    }

                    // Redirects are recognised by URL substrings. Each branch skips the case where
                    // the URL equals the page's data, so a page whose target is itself one of
                    // these pages is not treated as a redirect. Login is injected only after the
                    // session grabber has reported FAILURE.
                    if (url.contains("userlogin") && !url.equalsIgnoreCase(mCustomPage.getData())) { //redirected to the login page
                        if (CafeSessionGrabber.getInstance().getStatus() == CafeSessionGrabber.CafeSessionStatus.FAILURE) {
                            JavascriptInjector.getInstance().doLogin(view);
                        }
                    } else if (url.contains("multiloginwrapper") && !url.equalsIgnoreCase(mCustomPage.getData())) { //redirected to the resident selection page
                        // The stored resident index chooses which resident the injected script
                        // selects on the multi-login page.
                        int residentId = CafeSessionGrabber.getInstance().getResidentIndex();
                        JavascriptInjector.getInstance().doResidentSelect(view, residentId);
                    } else if (url.contains("home.aspx") && !url.equalsIgnoreCase(mCustomPage.getData())) { //redirected to the home page, load the requested page instead
                        // Reaching home means login succeeded. The requested page is loaded in its
                        // place, and the session is marked SUCCESS.
                        mWebView.loadUrl(mCustomPage.getData());
                        CafeSessionGrabber.getInstance().setStatus(CafeSessionGrabber.CafeSessionStatus.SUCCESS); //now we can consider ourselves logged in
                    } else if (url.equalsIgnoreCase(mCustomPage.getData()) || url.equalsIgnoreCase(mCustomPage.getUrl())) { // if the page loaded is the one we wanted.
                        // Clearing history once the target page loads stops the back button from
                        // returning to the login or redirect pages.
                        view.clearHistory();

                        // Builds a JavaScript array body from the profile's domains, trimming each
                        // and skipping null or blank ones. For example, ["a.com", " ", " b.org "]
                        // gives 'a.com','b.org'.
                        StringBuilder domainNames = new StringBuilder();
                        for (String domainName : profile.getThirdPartyLinkDomains()) {
                            if (domainName != null && !domainName.trim().isEmpty()) {
                                if (domainNames.length() > 0) {
                                    domainNames.append(",");
                                }
                                domainNames.append(String.format("'%s'", domainName.trim()));
                            }
                        }

                        if (domainNames.length() > 0) {
                            final String customDomains = " const domains = [" + domainNames + "];";
                            /* Find iframes with src having the domain name and insert or update a warning div before each one found */
                            final String insertWarningMessage = " $('iframe').each(function () {" +
                                "      var src = $(this).attr('src');" +
                                "      if (src != undefined) {" +
                                "          var foundRecord = false;" +
                                "          for (let i = 0; i < domains.length; i++) {" +
                                "              if (src.includes(domains[i])) {" +
                                "                  foundRecord = true;" +
                                "                  break;" +
                                "              }" +
                                "          }" +
                                "          if (foundRecord == true) {" +
                                "              if ($(this).prev().attr('id') == 'dvthirdpartyiframewarning') {" +
                                "                  $(this).prev().html(\"" + profile.getThirdPartyLinkIFrameMessage() + "\");" +
                                "              } else {" +
                                "                  $(this).before(\"<div id='dvthirdpartyiframewarning'>" + profile.getThirdPartyLinkIFrameMessage() + "</div>\");" +
                                "             }" +
                                "         }" +
                                "      }" +
                                "  });";
                            // Declares the domains array, then checks each iframe whose src
                            // contains any listed domain. Its warning div is updated if present,
                            // or a new one is inserted before it, so repeated loads do not stack
                            // warnings. The script uses jQuery-style $ calls, so it only runs on
                            // pages that define $.
                            view.evaluateJavascript(customDomains + insertWarningMessage, null);
                        }
                    }
                }
            });
            if (mCustomPage != null) {
                // Portal pages need isSessionSet and Caffeine pages need isCaffeineSessionSet.
                // tryRefresh is called only when the session is set, and must return false for
                // cookies to be copied and the page loaded straight away. Every other case falls
                // through to the waiting path.
                if (!mCustomPage.isCaffeineUrl() && CafeSessionGrabber.getInstance().isSessionSet() && !CafeSessionGrabber.getInstance().tryRefresh(getActivity())) {
                    CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                    loadCustomPageData(mWebView);
                } else if (mCustomPage.isCaffeineUrl() && CafeSessionGrabber.getInstance().isCaffeineSessionSet() && !CafeSessionGrabber.getInstance().tryRefresh(getActivity())) {
                    CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                    loadCustomPageData(mWebView);
                } else {
                    // The dialog cannot be dismissed while waiting. Any earlier wait task is
                    // cancelled before a new one is created.
                    mProgressDialog.show();
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage(getString(R.string.loading));
                    if (mSessionCheckTask != null) {
                        mSessionCheckTask.cancel(true);
                    }
                    mSessionCheckTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Polls isSessionSet until it turns true or 60000 ms of
                            // elapsedRealtime have passed, so the page is loaded after a minute
                            // even without a session. Caffeine pages also wait on isSessionSet
                            // here.
                            long currTime = SystemClock.elapsedRealtime();
                            while (CafeSessionGrabber.getInstance().isSessionSet() == false && ((SystemClock.elapsedRealtime() - currTime) <= 60000)) {
                                //stall until session is set
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            try {
                                if (getView() != null && getActivity() != null && !getActivity().isFinishing()) {
                                    mProgressDialog.dismiss();
                                    CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                                    loadCustomPageData(mWebView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.execute();
                }
                loadCustomPageData(mWebView);
            }
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent results) {
        super.onActivityResult(requestCode, resultCode, results);
        // Branches on the result code first, so a cancel from the camera, the file picker or a
        // deep link all clear the pending upload.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                Uri[] result = null;
                // Code 100 is the file picker and 200 is the camera or a deep link. Other codes
                // with RESULT_OK change nothing.
                if (requestCode == 200 || requestCode == 100) {
                    // Because && binds tighter than ||, this branch is taken when there is no
                    // intent, or when the data string is empty and there are no clip items. That
                    // is the usual camera case, since the photo was written to mCameraPhotoUri.
                    if (results == null || (results.getDataString() == null || results.getDataString().isEmpty()) && (results.getClipData() == null || results.getClipData().getItemCount() <= 0)) {
                        //no data returned, fall back to the camera photo
                        if (mCameraPhotoUri != null) {
                            result = new Uri[]{mCameraPhotoUri};
                        }
                    } else if (results.getClipData() != null && results.getClipData().getItemCount() > 0) {
                        // Collects every clip item that carries a Uri. If none does, result stays
                        // null and becomes an empty array below.
                        final ArrayList<Uri> selectedFilesUris = new ArrayList<>();
                        for (int ctr = 0; ctr < results.getClipData().getItemCount(); ctr++) {
                            final ClipData.Item item = results.getClipData().getItemAt(ctr);
                            if (item.getUri() != null) {
                                selectedFilesUris.add(item.getUri());
                            }
                        }
                        if (!selectedFilesUris.isEmpty()) {
                            result = selectedFilesUris.toArray(new Uri[0]);
                        }
                    } else {
                        final String dataString = results.getDataString();
                        if (dataString != null) {
                            result = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                    // The page is always answered with an array, never null. An empty array means
                    // nothing was chosen.
                    if (result == null) {
                        result = new Uri[0];
                    }
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(result);
                    }
                    mFilePathCallback = null;
                }
                break;
            }
            case Activity.RESULT_CANCELED: {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(new Uri[0]);
                }
                mFilePathCallback = null;
                break;
            }
            default: {
                if (getView() != null) {
                    // Any other result code only shows a general error with code 300.
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 comes from the camera button. A grant takes the photo, while a denial
            // or an empty result answers the upload with an empty array.
            case 1: { //camera permission
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(new Uri[0]);
                    mFilePathCallback = null;
                }
                break;
            }
            case 4: {
                boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (mGeolocationCallback != null) {
                    mGeolocationCallback.invoke(mGeolocationOrigin, granted, false);
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        Common.hideSoftKeyboard(getActivity());
        Common.checkUserInactivity(getActivity());

        // A non-empty title passed under bundle_key_fragment_title takes priority. Otherwise the
        // page caption is translated, or an empty string is used if there is no page.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), (mCustomPage != null ? Translator.translateContent(getActivity(), mCustomPage.getCaption()) : ""));
        }

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle("");

            // mutate gives this drawable its own state, so the tint does not spread to other users
            // of the same resource.
            Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
            DrawableCompat.setTint(upArrow, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
            ab.setHomeAsUpIndicator(upArrow);
        }
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // The page URL is parsed as an intent: URI and started with code 200 when an activity
        // resolves it. Otherwise its package is passed to the Play Store helper. With no package,
        // the thrown exception leads to the same error dialog as a parse failure.
        if (mCustomPage != null && mCustomPage.isDeepLink() && !mDeepLinkOpened) {
            mDeepLinkOpened = true;
            try {
                Intent appIntent = Intent.parseUri(mCustomPage.getUrl(), Intent.URI_INTENT_SCHEME);
                if (appIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(appIntent, 200);
                } else {
                    final String packageName = appIntent.getPackage();
                    if (packageName != null) {
                        Common.navigateToPlayStoreFromPackageName(getActivity(), packageName);
                    } else {
                        throw new ActivityNotFoundException();
                    }
                }
            } catch (Exception e) {
                Common.createInformationDialog(getActivity(), getString(R.string.err_msg_general), getString(R.string.err_msg_general_try_again));
            }
        }
    }

    @Override
    public void onStop() {
        // Cancelling stops onPostExecute from loading the page after the fragment has stopped.
        try {
            if (mSessionCheckTask != null) {
                mSessionCheckTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clears history and cache, blanks the page and pauses before destroy, all before
        // super.onDestroyView. Any failure is only logged.
        try {
            if (mWebView != null) {
                mWebView.clearHistory();
                mWebView.clearCache(true);
                mWebView.loadUrl("about:blank");
                mWebView.onPause();
                mWebView.removeAllViews();
                mWebView.destroyDrawingCache();
                mWebView.destroy();
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onBackClicked() {
        return false;
    }

    public void loadCustomPageData(WebView webView) {
        if (mCustomPage.getUrl() != null && !mCustomPage.getUrl().isEmpty()) {
            webView.loadUrl(mCustomPage.getUrl());
        } else if (mCustomPage.getData() != null && !mCustomPage.getData().isEmpty() && mCustomPage.getData().toLowerCase().startsWith("http")) {
            webView.loadUrl(mCustomPage.getData());
        } else if (mCustomPage.getData() != null && !mCustomPage.getData().isEmpty()) {
            webView.loadData("<html>" + mCustomPage.getData() + "</html>", "text/html", null);
        }
    }

    /**
     * A null origin never matches. App-domain origins always match. Otherwise the origin must
     * share scheme and host with the page's URL or data.
     */
    private boolean isPageOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        if (Common.doesLinkContainRcDomain(origin.toString())) {
            return true;
        }
        return mCustomPage != null && (isSameOrigin(origin, mCustomPage.getUrl()) || isSameOrigin(origin, mCustomPage.getData()));
    }

    private static boolean isSameOrigin(Uri origin, String pageUrl) {
        if (pageUrl == null || pageUrl.isEmpty()) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(page.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(page.getHost());
    }

    private void takePhoto() {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;
        try {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "ResidentUpload_" + timeStamp + "_";
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception ex) {
            Log.e("camera err", ex.getMessage() + " : " + ex.getLocalizedMessage());
            Common.logException(ex);
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
            }
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The authority is the package name plus ".provider", and it must match a FileProvider
            // declared for the app or getUriForFile throws. The grant flags let the camera app
            // write the photo to this Uri. Request code 200 returns to onActivityResult, which
            // falls back to this Uri when the camera sends no data.
            mCameraPhotoUri = FileProvider.getUriForFile(getActivity(),
                getActivity().getApplicationContext().getPackageName() + ".provider",
                photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, 200);
        } else {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
