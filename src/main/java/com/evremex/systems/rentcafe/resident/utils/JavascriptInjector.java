package com.evremex.systems.rentcafe.resident.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.evremex.systems.rentcafe.resident.R;

import org.json.JSONObject;

/**
 * Scripts the resident portal's pages inside a WebView: the sign-in page ("userlogin") gets the
 * app's user and session token and is submitted; the resident picker ("multiloginwrapper") gets
 * the selected resident clicked.
 */
public class JavascriptInjector
{
    private static JavascriptInjector sInstance;

    private JavascriptInjector()
    {
    }

    public static synchronized JavascriptInjector getInstance()
    {
        if (sInstance == null)
            sInstance = new JavascriptInjector();
        return sInstance;
    }

    /**
     * Fills the portal sign-in form (fields named Username and AccessToken) and submits it.
     */
    public void doLogin(WebView webView)
    {
        if (webView == null)
            return;
        Context context = webView.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        String username = prefs.getString(context.getString(R.string.pref_key_username), "");
        String token = Common.ACCESS_TOKEN != null ? Common.ACCESS_TOKEN : "";
        String script = "(function(){"
                + "var u=document.querySelector('[name=Username]');"
                + "var t=document.querySelector('[name=AccessToken]');"
                + "if(u){u.value=" + JSONObject.quote(username) + ";}"
                + "if(t){t.value=" + JSONObject.quote(token) + ";}"
                + "var f=(u&&u.form)||document.forms[0];"
                + "if(f){f.submit();}"
                + "})();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Picks the resident at the given position of the portal's resident list (the elements
     * carrying a data-resident-index attribute).
     */
    public void doResidentSelect(WebView webView, int residentIndex)
    {
        if (webView == null)
            return;
        String script = "(function(){"
                + "var r=document.querySelector('[data-resident-index=\"" + residentIndex + "\"]');"
                + "if(r){r.click();}"
                + "})();";
        webView.evaluateJavascript(script, null);
    }
}
