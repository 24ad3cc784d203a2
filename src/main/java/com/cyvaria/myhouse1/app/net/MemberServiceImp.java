/*
 * Builds form parameters from a Member and sends them to the members endpoints. It also sends one
 * delete on posts that carries the device push token. Each method fills a loopj RequestParams,
 * pairs it with an endpoint string in ApiRequestParams, and passes both, with the caller's
 * handler, to the HttpClient from getInstance through requestHttps. Results come back only through
 * that handler.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.Member;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

import java.io.FileNotFoundException;

public class MemberServiceImp implements BaseService{

    /**
     * Endpoint strings join an HTTP verb and a path with a colon. The update and delete paths end
     * in a slash so an id can be appended.
     */
    private final String MEMBER_REG="POST:/members";
    private final String MEMBER_UPD="PUT:/members/";

    private final String ESTIMATE_DEL="DELETE:/posts/";
    
    private HttpClient httpClient;
    private MyHouseApp app;
    private Context context;

    public MemberServiceImp(Context context) {

        // The context's application must be a MyHouseApp, or this cast throws ClassCastException.
        // The app is kept for its gcmID field.
        app=(MyHouseApp)context.getApplicationContext();
        httpClient=HttpClient.getInstance();
    }

    @Override
    public void create(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        // A model of any other type is ignored: nothing is sent and the handler is never called.
        if(model instanceof Member){
            RequestParams rp=new RequestParams();
            rp.put("member[nickname]",((Member)model).getNickname());
            rp.put("member[phone]",((Member)model).getPhone());
            rp.put("auth_token",((Member)model).getAuth_token());

            Log.i("MemberServiceImp","member = "+model);

            ApiRequestParams apiRequestParams=new ApiRequestParams(rp, MEMBER_REG);
            httpClient.requestHttps(apiRequestParams,baseAHttpResHandler);
        }

    }

    @Override
    public void update(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) throws FileNotFoundException {
        RequestParams rp=new RequestParams();

        // There is no type check here, so a non-Member model throws ClassCastException before any
        // request is built.
        rp.put("member[id]",((Member) model).getId());
        rp.put("member[nickname]",((Member)model).getNickname());
        rp.put("member[email]",((Member)model).getEmail());
        rp.put("member[phone]",((Member)model).getPhone());
        rp.put("member[auth_from]",((Member)model).getAuth_from());
        rp.put("member[auth_id]",((Member)model).getAuth_id());
        rp.put("member[profile_photo]",((Member)model).getProfile_photo());
        rp.put("member[push_token]",((Member)model).getPush_token());
        rp.put("auth_token",((Member)model).getAuth_token());
        Log.i("MemberServiceImp","member = "+model);
        // The id is both a form field and the path suffix; for example, id 42 gives
        // PUT:/members/42.
        ApiRequestParams apiRequestParams=new ApiRequestParams(rp,MEMBER_UPD+((Member)model).getId());
        httpClient.requestHttps(apiRequestParams,baseAHttpResHandler);
    }

    @Override
    public void regEstimateDel(String key, String postId, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        RequestParams rp=new RequestParams();
        // The push token is read from the application's gcmID at call time. postId is appended to
        // the path, so 9 gives DELETE:/posts/9.
        rp.put("push_token",app.gcmID);

        ApiRequestParams apiRequestParams=new ApiRequestParams(rp, ESTIMATE_DEL+postId);
        apiRequestParams.setContext(context);
        httpClient.requestHttps(apiRequestParams,baseAHttpResHandler);
    }
}
