/*
 * Adds and removes favorites through the API over HTTPS, using the shared HttpClient. create turns
 * a Favorite into favorite[...] form fields plus its auth_token for POST /favorites. destroy fills
 * the member id and favorite id into a nested route and authenticates with the static
 * MyHouseApp.memberAuthToken. Results come back only through the caller's handler.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.Favorite;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

public class FavoriteServiceImp implements BaseService {

    private HttpClient httpClient;
    private MyHouseApp app;
    private Context context;

    private final String FAVORITE_REG = "POST:/favorites";
    /**
     * destroy fills both placeholders; for example, member 5 and favorite 9 give
     * DELETE:/members/5/favorites/9.
     */
    private final String FAVORITE_DEL = "DELETE:/members/:member_id/favorites/:id";

    public FavoriteServiceImp(Context context) {
        app = (MyHouseApp)context.getApplicationContext();
        httpClient = HttpClient.getInstance();
    }

    public void create(Model model, BaseAHttpResHandler<Object> aHttpResHandler){
        // Other model types are skipped without any request or callback.
        if(model instanceof Favorite){
            RequestParams params = new RequestParams();
            Favorite favorite = (Favorite)model;
            params.put("favorite[member_id]", favorite.getMember_id());
            params.put("favorite[favorable_id]", favorite.getFavorable_id());
            params.put("favorite[favorable_type]", favorite.getFavorable_type());
            params.put("auth_token", favorite.getAuth_token());
            Log.i("FavoriteServiceImp", "favorite = "+favorite);
            ApiRequestParams apiRequestParams = new ApiRequestParams(params,FAVORITE_REG);
            httpClient.requestHttps(apiRequestParams, aHttpResHandler);
        }
    }

    public void destroy(String member_id,  String favor_id, BaseAHttpResHandler<Object> aHttpResHandler){
        RequestParams params = new RequestParams();
        params.put("auth_token", MyHouseApp.memberAuthToken);

        // String.replace throws NullPointerException when the replacement is null, so both ids
        // must be non-null.
        String fav_url = FAVORITE_DEL.replace(":member_id",member_id).replace(":id", favor_id);
        ApiRequestParams apiRequestParams = new ApiRequestParams(params,fav_url);
        apiRequestParams.setContext(context);
        httpClient.requestHttps(apiRequestParams, aHttpResHandler);
    }

}
