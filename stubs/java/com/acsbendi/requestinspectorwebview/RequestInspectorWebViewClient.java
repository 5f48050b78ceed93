// Stand-in for RequestInspectorWebViewClient of the Android-Request-Inspector-WebView library
// (com.github.acsbendi:Android-Request-Inspector-WebView, served only by JitPack). Like the
// library, it injects a script into each page that reports form submissions to the app, and hands
// each request to shouldInterceptRequest(WebView, WebViewRequest) together with the fields of the
// form that made it. Only the members the app calls.
package com.acsbendi.requestinspectorwebview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestInspectorWebViewClient extends WebViewClient {
    private static final String INTERFACE_NAME = "RequestInspection";

    // Records every form submission (submit events and form.submit() calls) before it leaves the
    // page.
    private static final String SCRIPT = "(function(){if(window.__requestInspectorInstalled)return;"
            + "window.__requestInspectorInstalled=true;"
            + "function record(f){var p={};for(var i=0;i<f.elements.length;i++){var e=f.elements[i];"
            + "if(e.name&&!((e.type=='checkbox'||e.type=='radio')&&!e.checked))p[e.name]=e.value;}"
            + INTERFACE_NAME + ".recordFormSubmission(f.action||location.href,(f.method||'GET').toUpperCase(),JSON.stringify(p));}"
            + "document.addEventListener('submit',function(ev){record(ev.target);},true);"
            + "var s=HTMLFormElement.prototype.submit;HTMLFormElement.prototype.submit=function(){record(this);s.call(this);};})();";

    private final Map<String, Map<String, String>> mFormSubmissions = new HashMap<>();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public RequestInspectorWebViewClient(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    @JavascriptInterface
    public void recordFormSubmission(String url, String method, String fieldsJson) {
        Map<String, String> fields = new HashMap<>();
        try {
            JSONObject json = new JSONObject(fieldsJson);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fields.put(key, json.optString(key));
            }
        } catch (Exception ignore) {
        }
        synchronized (mFormSubmissions) {
            mFormSubmissions.put(method + " " + url, fields);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.evaluateJavascript(SCRIPT, null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(SCRIPT, null);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String method = request.getMethod();
        Map<String, String> fields;
        synchronized (mFormSubmissions) {
            fields = mFormSubmissions.remove(method + " " + url);
        }
        return shouldInterceptRequest(view, new WebViewRequest(url, method, fields));
    }

    /** Called for each request the WebView makes; null lets the WebView load it as usual. */
    public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
        return null;
    }
}
