package com.evremex.systems.rentcafe.resident.utils;

import android.app.Activity;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs the resident into the web portal in a hidden WebView, so that the app's web pages open
 * already signed in: the portal's sign-in page is scripted by JavascriptInjector, then the
 * resident picker, and the portal home page marks the session as set. Its cookies are kept and
 * handed to the WebViews that open portal pages.
 */
public class CafeSessionGrabber
{
    public enum CafeSessionStatus
    {
        NOT_STARTED, IN_PROGRESS, SUCCESS, FAILURE
    }

    /** A session older than this is signed in again before use. */
    private static final long SESSION_LIFETIME_MILLIS = 15 * 60 * 1000L;

    private static CafeSessionGrabber sInstance;

    private volatile CafeSessionStatus mStatus = CafeSessionStatus.NOT_STARTED;
    private volatile CafeSessionStatus mCaffeineSessionStatus = CafeSessionStatus.NOT_STARTED;
    private volatile int mResidentIndex = 0;
    private volatile long mSessionSetAt = 0;
    private final Map<String, String> mCookies = new LinkedHashMap<>();
    private WebView mWebView;

    private CafeSessionGrabber()
    {
    }

    public static synchronized CafeSessionGrabber getInstance()
    {
        if (sInstance == null)
            sInstance = new CafeSessionGrabber();
        return sInstance;
    }

    public void setResidentIndex(int residentIndex)
    {
        mResidentIndex = residentIndex;
    }

    public int getResidentIndex()
    {
        return mResidentIndex;
    }

    public CafeSessionStatus getStatus()
    {
        return mStatus;
    }

    public void setStatus(CafeSessionStatus status)
    {
        mStatus = status;
        if (status == CafeSessionStatus.SUCCESS)
            mSessionSetAt = SystemClock.elapsedRealtime();
    }

    public void setCaffeineSessionStatus(CafeSessionStatus status)
    {
        mCaffeineSessionStatus = status;
    }

    public boolean isSessionSet()
    {
        return mStatus == CafeSessionStatus.SUCCESS;
    }

    public boolean isCaffeineSessionSet()
    {
        return mCaffeineSessionStatus == CafeSessionStatus.SUCCESS;
    }

    /**
     * Starts signing in again when the session has grown too old.
     *
     * @return true when a new sign-in was started, so the caller has to wait for it
     */
    public boolean tryRefresh(Activity activity)
    {
        if (isSessionSet() && SystemClock.elapsedRealtime() - mSessionSetAt > SESSION_LIFETIME_MILLIS)
        {
            start(activity);
            return true;
        }
        return false;
    }

    /** Copies the portal session's cookies into the given cookie store. */
    public void setWebViewCookies(CookieManager cookieManager)
    {
        if (cookieManager == null)
            return;
        synchronized (mCookies)
        {
            for (Map.Entry<String, String> entry : mCookies.entrySet())
            {
                for (String cookie : entry.getValue().split(";"))
                {
                    if (!cookie.trim().isEmpty())
                        cookieManager.setCookie(entry.getKey(), cookie.trim());
                }
            }
        }
        cookieManager.flush();
    }

    /**
     * Signs the current resident into the portal in the background. Without a portal address the
     * status becomes FAILURE, and the pages then sign in themselves.
     */
    public void start(final Activity activity)
    {
        if (activity == null)
            return;
        final ResidentProfile profile = Common.getResidentProfile(activity);
        final String loginUrl = profile.getPortalLoginUrl();
        final String caffeineUrl = profile.getCaffeineResPortalUrl();
        mStatus = CafeSessionStatus.IN_PROGRESS;
        mCaffeineSessionStatus = caffeineUrl == null || caffeineUrl.isEmpty() ? CafeSessionStatus.FAILURE : CafeSessionStatus.IN_PROGRESS;
        synchronized (mCookies)
        {
            mCookies.clear();
        }
        if (loginUrl == null || loginUrl.isEmpty())
        {
            mStatus = CafeSessionStatus.FAILURE;
            return;
        }
        activity.runOnUiThread(() -> {
            try
            {
                if (mWebView != null)
                    mWebView.destroy();
                mWebView = new WebView(activity.getApplicationContext());
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        super.onPageFinished(view, url);
                        onPortalPageFinished(view, url, caffeineUrl);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                    {
                        if (mStatus != CafeSessionStatus.SUCCESS)
                            mStatus = CafeSessionStatus.FAILURE;
                        else if (mCaffeineSessionStatus == CafeSessionStatus.IN_PROGRESS)
                            mCaffeineSessionStatus = CafeSessionStatus.FAILURE;
                    }
                });
                mWebView.loadUrl(loginUrl);
            }
            catch (Exception e)
            {
                Common.logException(e);
                mStatus = CafeSessionStatus.FAILURE;
            }
        });
    }

    private void onPortalPageFinished(WebView view, String url, String caffeineUrl)
    {
        if (url == null)
            return;
        String lower = url.toLowerCase();
        if (lower.contains("userlogin"))
        {
            JavascriptInjector.getInstance().doLogin(view);
        }
        else if (lower.contains("multiloginwrapper"))
        {
            JavascriptInjector.getInstance().doResidentSelect(view, mResidentIndex);
        }
        else if (lower.contains("home.aspx"))
        {
            keepCookies(url);
            setStatus(CafeSessionStatus.SUCCESS);
            if (mCaffeineSessionStatus == CafeSessionStatus.IN_PROGRESS)
                view.loadUrl(caffeineUrl);
        }
        else if (mCaffeineSessionStatus == CafeSessionStatus.IN_PROGRESS && caffeineUrl != null && url.startsWith(caffeineUrl))
        {
            keepCookies(url);
            mCaffeineSessionStatus = CafeSessionStatus.SUCCESS;
        }
    }

    private void keepCookies(String url)
    {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null && !cookies.isEmpty())
        {
            synchronized (mCookies)
            {
                mCookies.put(url, cookies);
            }
        }
    }
}
