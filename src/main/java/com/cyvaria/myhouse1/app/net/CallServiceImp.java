/*
 * Registers a call with the API. regCall copies four fields of a Call into call[...] form
 * parameters and passes them, with the POST /calls route, to the shared HttpClient over HTTPS. The
 * result arrives asynchronously through the handler the caller supplies.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.app.model.Call;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

public class CallServiceImp implements BaseService {

    private HttpClient httpClient;
    private Context context;

    /**
     * The verb and path are given to ApiRequestParams as one string. HttpClient then uses its
     * getMethod and getEndpoint to pick the verb and build the URL.
     */
    private final String CALL_REG = "POST:/calls";

    public CallServiceImp(Context context) {
        httpClient = HttpClient.getInstance();
    }

    public void regCall(Model model, BaseAHttpResHandler<Object> aHttpResHandler){
        // Any model that is not a Call is ignored, so nothing is sent and the handler is never
        // called.
        if(model instanceof Call){
            RequestParams params = new RequestParams();

            Call call = (Call)model;
            params.put("call[store_id]", call.getStore_id());
            params.put("call[push_token]", call.getPush_token());
            params.put("call[call_type]", call.getCall_type());
            params.put("call[phone]", call.getPhone());


            Log.i("CallServiceImp", "call[key] = "+call.getStore_id());
            ApiRequestParams apiRequestParams = new ApiRequestParams(params,CALL_REG);
            httpClient.requestHttps(apiRequestParams,aHttpResHandler);
        }
    }
}
