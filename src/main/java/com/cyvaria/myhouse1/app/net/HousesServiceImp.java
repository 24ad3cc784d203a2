/*
 * Sends house data to the API through the shared HttpClient, always over HTTPS. regEstimate and
 * regPhoto turn the House's key map into form fields; regEstimate sends plain strings, and
 * regPhoto also attaches File values as uploads. regEstimatePut sends two arbitrary fields as a
 * partial update, and regEstimateDel deletes by id using the device push token. Every call is
 * asynchronous and reports back only through the handler passed in.
 */
package com.cyvaria.myhouse1.app.net;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.cyvaria.myhouse1.MyHouseApp;
import com.cyvaria.myhouse1.app.model.House;
import com.cyvaria.myhouse1.base.model.Model;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;
import com.cyvaria.myhouse1.base.net.BaseService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class HousesServiceImp implements BaseService {

    private HttpClient httpClient;
    private MyHouseApp app;
    private Context context;

    private final String ESTIMATE_REG = "POST:/houses";
    private final String PHOTO_REG = "POST:/house_photos";

    private final String ESTIMATE_INS = "PUT:/houses";
    private final String ESTIMATE_DEL = "DELETE:/houses/";
    private final String ESTIMATE_GET = "GET:/houses/:id";
    private final String ESTIMATE_UPD = "PUT:/houses/partial_update";

    public HousesServiceImp(Context context) {
        app = (MyHouseApp) context.getApplicationContext();
        httpClient = HttpClient.getInstance();
    }

    public void regEstimate(Model model, BaseAHttpResHandler<Object> aHttpResHandler){
        // Models that are not House objects are ignored, so no request is made and the handler is
        // never called.
        if(model instanceof House){

            RequestParams params = new RequestParams();

            House house = (House) model;
            HashMap<String,Object> key = house.getKey();
            // HashMap iteration order is unspecified, so the parameters are added in no fixed
            // order, though each key appears only once.
            for(String keyname:key.keySet()){
                Object value = key.get(keyname);
                // photo_ids is sent as a top-level field and every other key is nested, so a key
                // such as price becomes house[price].
                if("photo_ids".equals(keyname)){
                    // The value is cast to String, so any non-String value in the map throws
                    // ClassCastException here.
                    params.put(keyname, (String) value);
                    Log.w("upload content", "key = "+ keyname);
                    Log.w("upload content", "value = "+ value);
                }else{
                    params.put("house["+ keyname+"]", (String) value);
                    Log.w("upload content", "key = house["+ keyname+"]");
                    Log.w("upload content", "value = "+value);
                }
            }

            ApiRequestParams apiRequestParams = new ApiRequestParams(params,ESTIMATE_REG);
            httpClient.requestHttps(apiRequestParams,aHttpResHandler);
        }
    }

    public void regPhoto(Model model, BaseAHttpResHandler<Object> aHttpResHandler){
        if(model instanceof House){

            RequestParams params = new RequestParams();

            House house = (House) model;
            HashMap<String,Object> key = house.getKey();
            for(String keyname:key.keySet()){
                Object value = key.get(keyname);
                // File values become multipart uploads. Any other value must be a String, or the
                // cast in the else branch throws ClassCastException.
                if(value instanceof File){
                    try{
                        File file = (File) value;
                        params.put("house["+ keyname+"]", file);
                    }catch (FileNotFoundException fe){
                        fe.printStackTrace();
                    }
                }else{
                    params.put("house["+ keyname+"]", (String) value);
                }
                Log.w("upload content","key = house["+ keyname+"]");
                Log.w("upload content", "value = "+value);

            }

            ApiRequestParams apiRequestParams = new ApiRequestParams(params,ESTIMATE_REG);
            httpClient.requestHttps(apiRequestParams,aHttpResHandler);

        }
    }

    public void regEstimatePut(String param_name, String param_value, String param_name2, String param_value2, BaseAHttpResHandler<Object> aHttpResHandler){
        RequestParams params = new RequestParams();
        // Both names are used as given, with no house[...] wrapping, and are sent to PUT
        // /houses/partial_update.
        params.put(param_name, param_value);
        params.put(param_name2, param_value2);

        ApiRequestParams apiRequestParams = new ApiRequestParams(params,ESTIMATE_UPD);
        httpClient.requestHttps(apiRequestParams,aHttpResHandler);
    }

    public void regEstimateDel(String member_id, String houseId, BaseAHttpResHandler<Object> aHttpResHandler){
        RequestParams params = new RequestParams();
        // The device push token from the application object identifies the caller. For example,
        // houseId 42 yields the route DELETE:/houses/42.
        params.put("push_token",app.gcmID);

        ApiRequestParams apiRequestParams = new ApiRequestParams(params,ESTIMATE_DEL + houseId);
        apiRequestParams.setContext(context);
        httpClient.requestHttps(apiRequestParams, aHttpResHandler);
    }
}
