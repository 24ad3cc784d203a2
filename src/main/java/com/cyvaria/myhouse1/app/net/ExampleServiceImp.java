/*
 * Sends one form field chosen by the caller as a PUT to /examples/partial_update. Unlike the other
 * services here, regExamplePut calls HttpClient.request, so the call goes to the plain http base
 * URL and not to HTTPS.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

public class ExampleServiceImp implements BaseService{

    private HttpClient httpClient;
    private Context context;

    private final String EXAMPLE_UPD = "PUT:/examples/partial_update";

    public ExampleServiceImp(Context context) {
        httpClient = HttpClient.getInstance();
    }

    public void regExamplePut(String param_name, String param_value, BaseAHttpResHandler<Object> aHttpResHandler){
        RequestParams params = new RequestParams();
        // The caller supplies the full parameter name, and no wrapping prefix is added.
        params.put(param_name, param_value);

        ApiRequestParams apiRequestParams = new ApiRequestParams(params,EXAMPLE_UPD);
        httpClient.request(apiRequestParams,aHttpResHandler);
    }
}
