// Stand-in for WebViewRequest of the Android-Request-Inspector-WebView library
// (com.github.acsbendi:Android-Request-Inspector-WebView, served only by JitPack): one request a
// WebView makes, with the form fields the page submitted for it. Only the members the app calls.
package com.acsbendi.requestinspectorwebview;

import java.util.Collections;
import java.util.Map;

public class WebViewRequest {
    private final String mUrl;
    private final String mMethod;
    private final Map<String, String> mFormParameters;

    public WebViewRequest(String url, String method, Map<String, String> formParameters) {
        mUrl = url;
        mMethod = method;
        mFormParameters = formParameters == null ? Collections.emptyMap() : formParameters;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMethod() {
        return mMethod;
    }

    /** The fields of the form whose submission made this request; empty when no form was sent. */
    public Map<String, String> getFormParameters() {
        return mFormParameters;
    }
}
