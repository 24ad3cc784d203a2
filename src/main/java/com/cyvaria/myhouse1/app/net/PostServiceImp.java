/*
 * Creates, updates, partially updates and deletes posts. Full create and update send the title,
 * content, member id and the model's auth token. Delete sends only the static member auth token,
 * with the id in the path. The two partial-update forms send caller-chosen key/value pairs to one
 * fixed path, with no token added. All of them go through HttpClient.request with the caller's
 * handler, which is the only way results return.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.Post;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

/**
 * Sends post requests.
 */
public class PostServiceImp implements BaseService{

    private final String POST_REG="POST:/posts";
    /**
     * The :id placeholder is filled by String.replace in update; for example, id 7 gives
     * PUT:/posts/7.
     */
    private final String POST_UPD="PUT:/posts/:id";
    /**
     * Both partial-update methods use this path, and no id is appended to it.
     */
    private final String POST_PARTIAL_UPD ="PUT:/posts/partial_update";
    private final String POST_DEL="DELETE:/posts/";
    
    private HttpClient httpClient;
    private Context context;
    private MyHouseApp app;

    public PostServiceImp(Context context) {

        // Requires the application object to be a MyHouseApp, or the cast throws
        // ClassCastException.
        app=(MyHouseApp)context.getApplicationContext();

        httpClient=HttpClient.getInstance();
    }

    @Override
    public void create(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        // Non-Post models are ignored, and the handler is never called.
        if(model instanceof Post){
            RequestParams rp=new RequestParams();
            rp.put("post[title]",((Post)model).getTitle());
            rp.put("post[content]",((Post)model).getContent());
            rp.put("post[member_id]",((Post)model).getMember_id());
            rp.put("auth_token",((Post)model).getAuth_token());

            Log.i("PostServiceImp","post = "+model);

            ApiRequestParams apiRequestParams=new ApiRequestParams(rp,POST_REG);
            httpClient.request(apiRequestParams,baseAHttpResHandler);
        }

    }

    @Override
    public void update(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        RequestParams rp=new RequestParams();
        // The id is sent both as post[id] and, below, in the path. A non-Post model throws
        // ClassCastException here.
        rp.put("post[id]",((Post)model).getId());
        rp.put("post[title]",((Post)model).getTitle());
        rp.put("post[content]",((Post)model).getContent());
        rp.put("post[member_id]",((Post)model).getMember_id());
        rp.put("auth_token",((Post)model).getAuth_token());
        Log.i("PostServiceImp","post = "+model);

        String idx=String.valueOf(((Post) model).getId());
        ApiRequestParams apiRequestParams=new ApiRequestParams(rp,POST_UPD.replace(":id",idx));
        httpClient.request(apiRequestParams,baseAHttpResHandler);
    }

    @Override
    public void update(String key, String value, String key2, String value2, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        RequestParams requestParams=new RequestParams();
        // If key2 equals key, RequestParams keeps one entry, and value2 wins.
        requestParams.put(key,value);
        requestParams.put(key2,value2);
        ApiRequestParams apiRequestParams=new ApiRequestParams(requestParams,POST_PARTIAL_UPD);
        httpClient.request(apiRequestParams,baseAHttpResHandler);
    }

    @Override
    public void delete(String key,String id, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        RequestParams requestParams=new RequestParams();
        // The token is read from the static MyHouseApp.memberAuthToken at call time, not from a
        // model. An id of 12 gives DELETE:/posts/12.
        requestParams.put("auth_token", MyHouseApp.memberAuthToken);
        ApiRequestParams apiRequestParams=new ApiRequestParams(requestParams,POST_DEL+id);
        apiRequestParams.setContext(context);
        httpClient.request(apiRequestParams,baseAHttpResHandler);
    }


    public void partialUpdate(String key, String value, BaseAHttpResHandler<Object> baseAHttpResHandler){

        RequestParams requestParams=new RequestParams();
        // No auth token is added here, unlike in create, update and delete.
        requestParams.put(key,value);
        ApiRequestParams apiRequestParams=new ApiRequestParams(requestParams,POST_PARTIAL_UPD);
        httpClient.request(apiRequestParams,baseAHttpResHandler);
    }
}
