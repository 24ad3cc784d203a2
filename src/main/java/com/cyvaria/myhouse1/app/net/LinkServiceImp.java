/*
 * Creates and updates links through the API. Both methods copy seven Link fields into link[...]
 * form parameters, add the link's own auth_token, and send them over HTTPS through the shared
 * HttpClient. create posts to /links, and update puts to /links/{id}. The caller learns the
 * outcome only through the handler it passes.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.Link;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

public class LinkServiceImp implements BaseService {

    private HttpClient httpClient;
    private MyHouseApp app;
    private Context context;

    private final String LINK_REG = "POST:/links";
    /**
     * update replaces :id with the link's id, so id 15 gives PUT:/links/15.
     */
    private final String LINK_UPD = "PUT:/links/:id";

    public LinkServiceImp(Context context) {
        app = (MyHouseApp)context.getApplicationContext();
        httpClient = HttpClient.getInstance();
    }

    public void create(Model model, BaseAHttpResHandler<Object> aHttpResHandler){
        // Models of any other type are ignored, with no request and no callback.
        if(model instanceof Link){
            RequestParams params = new RequestParams();

            Link link = (Link) model;
            params.put("link[addr]", link.getAddr());
            params.put("link[image]", link.getImage());
            params.put("link[title]", link.getTitle());
            params.put("link[description]", link.getDescription());
            params.put("link[site]", link.getSite());
            params.put("link[linkable_id]", link.getLinkable_id());
            params.put("link[linkable_type]", link.getLinkable_type());
            params.put("auth_token", link.getAuth_token());
            Log.i("LinkServiceImp", "link = "+link);
            ApiRequestParams apiRequestParams = new ApiRequestParams(params,LINK_REG);
            httpClient.requestHttps(apiRequestParams, aHttpResHandler);
        }
    }

    public void update(Model model, BaseAHttpResHandler<Object> aHttpResHandler){
        RequestParams params = new RequestParams();

        // Unlike create, there is no type check here, so any other Model type throws
        // ClassCastException before a request is built.
        Link link = (Link) model;
        params.put("link[addr]", link.getAddr());
        params.put("link[image]", link.getImage());
        params.put("link[title]", link.getTitle());
        params.put("link[description]", link.getDescription());
        params.put("link[site]", link.getSite());
        params.put("link[linkable_id]", link.getLinkable_id());
        params.put("link[linkable_type]", link.getLinkable_type());
        // The token sent is whatever the Link object holds, not the app-wide
        // MyHouseApp.memberAuthToken.
        params.put("auth_token", link.getAuth_token());

        String id = String.valueOf(link.getId());
        ApiRequestParams apiRequestParams = new ApiRequestParams(params,LINK_UPD.replace(":id",id));
        httpClient.requestHttps(apiRequestParams, aHttpResHandler);
    }

}
