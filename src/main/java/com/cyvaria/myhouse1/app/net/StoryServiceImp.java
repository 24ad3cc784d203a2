/*
 * Creates, updates, partially updates and deletes stories, in the same way as the post service but
 * on stories paths. Create sends a Story's title, content, member id and auth token, and update
 * builds its path by filling :id. Delete sends the static member auth token with the id appended.
 * The partial forms send caller-chosen pairs to one fixed path. Every call goes through
 * HttpClient.request, and the caller's handler is the only route for results.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.Post;
import com.cyvaria.myhouse1.app.model.Story;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

/**
 * Sends story requests.
 */
public class StoryServiceImp implements BaseService{

    private final String STORY_REG="POST:/stories";
    /**
     * Filled by String.replace in update; for example, id 3 gives PUT:/stories/3.
     */
    private final String STORY_UPD="PUT:/stories/:id";
    private final String STORY_PARTIAL_UPD ="PUT:/stories/partial_update";
    private final String STORY_DEL="DELETE:/stories/";
    
    private HttpClient httpClient;
    private Context context;
    private MyHouseApp app;

    public StoryServiceImp(Context context) {

        // Kept so that delete can hand it to ApiRequestParams.setContext.
        this.context=context;
        // Throws ClassCastException unless the application object is a MyHouseApp.
        app=(MyHouseApp)context.getApplicationContext();

        httpClient=HttpClient.getInstance();
    }

    @Override
    public void create(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        // A model that is not a Story sends nothing and never calls the handler.
        if(model instanceof Story){
            RequestParams rp=new RequestParams();
            rp.put("story[title]",((Story)model).getTitle());
            rp.put("story[content]",((Story)model).getContent());
            rp.put("story[member_id]",((Story)model).getMember_id());
            rp.put("auth_token",((Story)model).getAuth_token());

            Log.i("PostServiceImp","story = "+model);

            ApiRequestParams apiRequestParams=new ApiRequestParams(rp,STORY_REG);
            httpClient.request(apiRequestParams,baseAHttpResHandler);
        }

    }

    @Override
    public void update(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        RequestParams rp=new RequestParams();
        // The model is read as a Post, and its fields go under post[...] keys. A model that is not
        // a Post throws ClassCastException before the request is built.
        rp.put("post[id]",((Post)model).getId());
        rp.put("post[title]",((Post)model).getTitle());
        rp.put("post[content]",((Post)model).getContent());
        rp.put("post[member_id]",((Post)model).getMember_id());
        rp.put("auth_token",((Post)model).getAuth_token());
        Log.i("PostServiceImp","post = "+model);

        String idx=String.valueOf(((Post) model).getId());
        ApiRequestParams apiRequestParams=new ApiRequestParams(rp,STORY_UPD.replace(":id",idx));
        httpClient.request(apiRequestParams,baseAHttpResHandler);
    }

    @Override
    public void update(String key, String value, String key2, String value2, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        RequestParams requestParams=new RequestParams();
        requestParams.put(key,value);
        // If key2 equals key, RequestParams keeps one entry, holding value2.
        requestParams.put(key2,value2);
        ApiRequestParams apiRequestParams=new ApiRequestParams(requestParams,STORY_PARTIAL_UPD);
        httpClient.request(apiRequestParams,baseAHttpResHandler);
    }

    @Override
    public void delete(String key,String id, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        RequestParams requestParams=new RequestParams();
        // The token is read from the static MyHouseApp.memberAuthToken at call time. An id of 3
        // gives DELETE:/stories/3.
        requestParams.put("auth_token", MyHouseApp.memberAuthToken);
        ApiRequestParams apiRequestParams=new ApiRequestParams(requestParams,STORY_DEL+id);
        apiRequestParams.setContext(context);
        httpClient.request(apiRequestParams,baseAHttpResHandler);
    }


    /**
     * Single-pair form of the four-argument update, to the same path.
     */
    public void partialUpdate(String key, String value, BaseAHttpResHandler<Object> baseAHttpResHandler){

        // No auth token is added, only the given pair.
        RequestParams requestParams=new RequestParams();
        requestParams.put(key,value);
        ApiRequestParams apiRequestParams=new ApiRequestParams(requestParams,STORY_PARTIAL_UPD);
        httpClient.request(apiRequestParams,baseAHttpResHandler);
    }
}
