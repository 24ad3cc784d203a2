/*
 * Registers and deletes contracts through the API over HTTPS, using the shared HttpClient.
 * regContract maps seven Contract fields to contract[...] form parameters for POST /contracts.
 * delContract sends the device push token from the application object and appends the contract id
 * to DELETE /contracts/. The constructor needs a context whose application is a MyHouseApp, or the
 * cast throws ClassCastException.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.Contract;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

public class ContractServiceImp implements BaseService {

    private HttpClient httpClient;
    private MyHouseApp app;
    private Context context;

    private final String CONTRACT_REG = "POST:/contracts";
    private final String CONTRACT_DEL = "DELETE:/contracts/";

    public ContractServiceImp(Context context) {
        app = (MyHouseApp)context.getApplicationContext();
        httpClient = HttpClient.getInstance();
    }

    public void regContract(Model model, BaseAHttpResHandler<Object> aHttpResHandler){
        // A model of any other type is dropped, with no request and no callback.
        if(model instanceof Contract){
            RequestParams params = new RequestParams();

            Contract contract = (Contract)model;
            params.put("contract[store_name]", contract.getStore_name());
            params.put("contract[expense]", contract.getExpense());
            params.put("contract[owner_name]", contract.getOwner_name());
            params.put("contract[address]", contract.getAddress());
            params.put("contract[phone]", contract.getPhone());
            params.put("contract[push_token]", contract.getPush_token());
            params.put("contract[status]", contract.getStatus());

            ApiRequestParams apiRequestParams = new ApiRequestParams(params,CONTRACT_REG);
            httpClient.requestHttps(apiRequestParams,aHttpResHandler);
        }
    }

    public void delContract(String member_id, String c_id, BaseAHttpResHandler<Object> aHttpResHandler){
        RequestParams params = new RequestParams();
        // The caller is identified by app.gcmID instead of an auth token. For example, c_id 3
        // gives the route DELETE:/contracts/3.
        params.put("push_token", app.gcmID);

        ApiRequestParams apiRequestParams = new ApiRequestParams(params,CONTRACT_DEL + c_id);
        apiRequestParams.setContext(context);
        httpClient.requestHttps(apiRequestParams, aHttpResHandler);
    }

}
