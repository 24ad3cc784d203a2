/*
 * Sends the two SMS authentication calls. Create posts a phone to req_auth_num, and update puts
 * the id, phone and number to req_auth. Both use HttpClient.requestHttps and report only through
 * the caller's handler.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.SmsAuth;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

public class SmsAuthServiceImp implements BaseService{

    private final String SMS_AUTH_REG ="POST:/sms/req_auth_num";
    private final String SMS_AUTH_UPD ="PUT:/sms/req_auth";

    private HttpClient httpClient;
    private Context context;
    private MyHouseApp app;

    public SmsAuthServiceImp(Context context) {

        // Throws ClassCastException unless the application object is a MyHouseApp.
        app=(MyHouseApp)context.getApplicationContext();

        httpClient=HttpClient.getInstance();
    }


    @Override
    public void create(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler){

        // Non-SmsAuth models are ignored, and the handler is never called.
        if(model instanceof SmsAuth){
            RequestParams rp=new RequestParams();
            rp.put("sm[phone]",((SmsAuth)model).getPhone());

            Log.i("SmsAuthServiceImp","sms_auth = "+model);

            ApiRequestParams apiRequestParams=new ApiRequestParams(rp, SMS_AUTH_REG);
            httpClient.requestHttps(apiRequestParams,baseAHttpResHandler);
        }
    }



    @Override
    public void update(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler){
        // This has the same type guard as create: any other model sends nothing and never reaches
        // the handler.
        if(model instanceof SmsAuth){
            RequestParams rp=new RequestParams();
            // The id goes only in the form body, because SMS_AUTH_UPD has no id suffix.
            rp.put("sm[id]",((SmsAuth)model).getId());
            rp.put("sm[phone]",((SmsAuth)model).getPhone());
            rp.put("sm[number]",((SmsAuth)model).getNumber());
            Log.i("SmsAuthServiceImp","sms_auth = "+model);

            ApiRequestParams apiRequestParams=new ApiRequestParams(rp, SMS_AUTH_UPD);
            httpClient.requestHttps(apiRequestParams,baseAHttpResHandler);
        }
    }



}
