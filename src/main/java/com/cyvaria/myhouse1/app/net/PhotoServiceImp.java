/*
 * Sends a Photo's file to the house_photos endpoint through HttpClient.request, and reports back
 * only through the caller's handler.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.app.model.Photo;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

import java.io.FileNotFoundException;

public class PhotoServiceImp implements BaseService{

    private final String PHOTO_REG="POST:/house_photos";

    private HttpClient httpClient;

    public PhotoServiceImp(Context context) {
        httpClient=HttpClient.getInstance();
    }

    @Override
    public void regPhoto(Model model, BaseAHttpResHandler<Object> baseAHttpResHandler) {

        // Models that are not Photo instances are skipped without calling the handler.
        if(model instanceof Photo){
            RequestParams rp=new RequestParams();
            try {
                // RequestParams.put with a file throws FileNotFoundException when the file cannot
                // be opened. The error is then logged, and the request is still sent without the
                // photo field.
                rp.put("house_photo[photo]",((Photo)model).getFile());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("regPhote"," error = "+e.toString());
            }
            Log.i("PhotoServiceImp","house_photo[photo] = "+(((Photo)model).getFile()));
            ApiRequestParams apiRequestParams=new ApiRequestParams(rp,PHOTO_REG);
            httpClient.request(apiRequestParams,baseAHttpResHandler);
        }
    }
}
