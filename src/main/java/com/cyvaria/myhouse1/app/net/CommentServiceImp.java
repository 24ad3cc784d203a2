/*
 * Creates and deletes comments through the API. Both methods fill a RequestParams, wrap it with a
 * verb-and-path route in ApiRequestParams and send it over HTTPS through the shared HttpClient, so
 * replies reach the caller only through the handler it passes. Creation takes the token from the
 * Comment itself, while deletion takes it from the static MyHouseApp.memberAuthToken.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.Comment;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

public class CommentServiceImp implements BaseService {

    private HttpClient httpClient;
    private MyHouseApp app;
    private Context context;

    private final String COMMENT_REG = "POST:/comments";
    /**
     * The path ends with a slash so the comment id can be appended directly; for example, id 12
     * gives DELETE:/comments/12.
     */
    private final String COMMENT_DEL = "DELETE:/comments/";

    public CommentServiceImp(Context context) {
        app = (MyHouseApp)context.getApplicationContext();
        httpClient = HttpClient.getInstance();
    }

    public void create(Model model, BaseAHttpResHandler<Object> aHttpResHandler){
        // Models that are not Comment objects are skipped without a request or a callback.
        if(model instanceof Comment){
            RequestParams params = new RequestParams();
            Comment comment = (Comment)model;
            params.put("comment[content]", comment.getContent());
            params.put("comment[member_id]", comment.getMember_id());
            params.put("comment[commentable_id]", comment.getCommentable_id());
            params.put("comment[commentable_type]", comment.getCommentable_type());
            params.put("auth_token", comment.getAuth_token());
            Log.i("CommentServiceImp", "comment = "+comment);
            ApiRequestParams apiRequestParams = new ApiRequestParams(params,COMMENT_REG);
            httpClient.requestHttps(apiRequestParams, aHttpResHandler);
        }
    }

    public void delete(String member_id, String com_id, BaseAHttpResHandler<Object> aHttpResHandler){
        RequestParams params = new RequestParams();
        // The value sent is whatever the app-wide static MyHouseApp.memberAuthToken holds at the
        // moment delete runs.
        params.put("auth_token", MyHouseApp.memberAuthToken);

        ApiRequestParams apiRequestParams = new ApiRequestParams(params,COMMENT_DEL + com_id);
        apiRequestParams.setContext(context);
        httpClient.requestHttps(apiRequestParams, aHttpResHandler);
    }

}
