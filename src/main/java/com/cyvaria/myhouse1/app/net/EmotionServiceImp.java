/*
 * Creates and updates emotions through the API. Both methods build the same five form fields from
 * an Emotion, including its own auth_token, and send them over HTTPS through the shared
 * HttpClient. create posts to /emotions, while update puts to /emotions/{id}. Responses reach the
 * caller only through the handler it passes.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.Emotion;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

public class EmotionServiceImp implements BaseService {

    private HttpClient httpClient;
    private MyHouseApp app;
    private Context context;

    private final String EMOTION_REG = "POST:/emotions";
    /**
     * update swaps the :id placeholder for the emotion's id; for example, id 7 gives
     * PUT:/emotions/7.
     */
    private final String EMOTION_UPD = "PUT:/emotions/:id";

    public EmotionServiceImp(Context context) {
        app = (MyHouseApp) context.getApplicationContext();
        httpClient = HttpClient.getInstance();
    }

    public void create(Model model, BaseAHttpResHandler<Object> aHttpResHandler){
        // Models that are not Emotion objects are ignored, with no request and no callback.
        if(model instanceof Emotion){
            RequestParams params = new RequestParams();
            Emotion emotion = (Emotion) model;
            params.put("emotion[member_id]", emotion.getMember_id());
            params.put("emotion[emoticon_id]", emotion.getEmoticon_id());
            params.put("emotion[emotable_id]", emotion.getEmotable_id());
            params.put("emotion[emotable_type]", emotion.getEmotable_type());
            params.put("auth_token", emotion.getAuth_token());
            Log.i("EmotionServiceImp", "emotion = "+emotion);
            ApiRequestParams apiRequestParams = new ApiRequestParams(params,EMOTION_REG);
            httpClient.requestHttps(apiRequestParams, aHttpResHandler);
        }
    }

    public void update(Model model, BaseAHttpResHandler<Object> aHttpResHandler){
        RequestParams params = new RequestParams();
        // Unlike create, there is no type check here, so passing another Model type throws
        // ClassCastException before anything is sent.
        Emotion emotion = (Emotion) model;
        params.put("emotion[member_id]", emotion.getMember_id());
        params.put("emotion[emoticon_id]", emotion.getEmoticon_id());
        params.put("emotion[emotable_id]", emotion.getEmotable_id());
        params.put("emotion[emotable_type]", emotion.getEmotable_type());
        params.put("auth_token", emotion.getAuth_token());

        // The id is turned into text so it can replace the :id placeholder in the route string.
        String id = String.valueOf(emotion.getId());
        ApiRequestParams apiRequestParams = new ApiRequestParams(params,EMOTION_UPD.replace(":id",id));
        httpClient.requestHttps(apiRequestParams, aHttpResHandler);
    }

}
