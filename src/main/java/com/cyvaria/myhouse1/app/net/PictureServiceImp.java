/*
 * Creates, updates and deletes pictures through the pictures endpoints. Each method packs a
 * Picture's fields, or an id plus the member auth token, into RequestParams. It wraps them with a
 * verb-and-path string in ApiRequestParams and hands them to HttpClient.request with the caller's
 * handler. Create and update tie a picture to its owner through the imageable_id and
 * imageable_type pair.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.Picture;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

import java.io.FileNotFoundException;

public class PictureServiceImp implements BaseService{

    private final String PICTURE_REG="POST:/pictures";
    /**
     * Unlike the other two paths, this one has no trailing slash; updPicture adds it before the
     * id.
     */
    private final String PICTURE_UPD="PUT:/pictures";
    private final String PICTURE_DEL="DELETE:/pictures/";

    private HttpClient httpClient;
    private Context context;
    private MyHouseApp app;

    public PictureServiceImp(Context context) {

        // Throws ClassCastException unless the application object is a MyHouseApp.
        app=(MyHouseApp)context.getApplicationContext();

        httpClient=HttpClient.getInstance();
    }

    @Override
    public void regPicture(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        if(model instanceof Picture){
            RequestParams rp=new RequestParams();
            // Fields are added in order. If the file cannot be opened, the title, memo and
            // imageable fields are already set but auth_token is not, and the request is still
            // sent.
            try {
                rp.put("picture[title]",((Picture)model).getTitle());
                rp.put("picture[memo]",((Picture)model).getMemo());
                rp.put("picture[imageable_id]",((Picture)model).getImageable_id());
                rp.put("picture[imageable_type]",((Picture)model).getImageable_type());
                rp.put("picture[photo]",(((Picture)model).getFile()));
                rp.put("auth_token",((Picture) model).getAuth_token());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("regPhote"," error = "+e.toString());
            }
            Log.i("PictureServiceImp","picture[photo] = "+(((Picture)model).getFile()));
            ApiRequestParams apiRequestParams=new ApiRequestParams(rp,PICTURE_REG);
            httpClient.request(apiRequestParams,baseAHttpResHandler);
        }
    }

    @Override
    public void updPicture(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        RequestParams rp=new RequestParams();

        try {
            rp.put("picture[imageable_id]",((Picture)model).getImageable_id());
            rp.put("picture[imageable_type]",((Picture)model).getImageable_type());
            rp.put("picture[photo]",(((Picture)model).getFile()));


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // An id of 5 gives PUT:/pictures/5. The model type is not checked, so any model other than
        // a Picture throws ClassCastException.
        ApiRequestParams apiRequestParams=new ApiRequestParams(rp,PICTURE_UPD+"/"+((Picture)model).getId());
        httpClient.request(apiRequestParams,baseAHttpResHandler);
    }

    @Override
    public void delete(String key,String id, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        RequestParams requestParams=new RequestParams();
        // The token comes from the static MyHouseApp.memberAuthToken, so whatever value it holds
        // at call time is sent. An id of 5 gives DELETE:/pictures/5.
        requestParams.put("auth_token", MyHouseApp.memberAuthToken);
        ApiRequestParams apiRequestParams=new ApiRequestParams(requestParams,PICTURE_DEL+id);
        apiRequestParams.setContext(context);
        httpClient.request(apiRequestParams,baseAHttpResHandler);
    }
}
