package com.cyvaria.myhouse1.base.net;

import android.content.Context;

import com.loopj.android.http.RequestParams;

/**
 * One request for HttpClient: its parameters and an endpoint spec "METHOD:/path", such as
 * "POST:/members". The spec is split at the first colon, so a path may hold more colons.
 */
public class ApiRequestParams {

    private RequestParams requestParams;
    private String method;
    private String endpoint;
    private Context context;

    public ApiRequestParams(RequestParams requestParams, String spec) {
        this.requestParams = requestParams;
        int idx = spec.indexOf(':');
        this.method = spec.substring(0, idx);
        this.endpoint = spec.substring(idx + 1);
    }

    public String getMethod() {
        return method;
    }

    /**
     * The path after the colon, such as "/members/7", appended to the base URL.
     */
    public String getEndpoint() {
        return endpoint;
    }

    public RequestParams getRequestParams() {
        return requestParams;
    }

    /**
     * Passed to the DELETE request only.
     */
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
