/*
 * Async HTTP response handler that shows an optional progress bar while a request runs and uses
 * Gson to turn the JSON body into the class given to the constructor. A body with "error_code"
 * goes to the three-argument onFailure instead, so subclasses override onSuccess(T) and that
 * onFailure to receive results.
 */
package com.cyvaria.myhouse1.base.net;

import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

public class BaseAHttpResHandler<T> extends AsyncHttpResponseHandler {

    protected ProgressBar progressBar;
    protected Class<T> reflected;

    public BaseAHttpResHandler(Class<T> t) {
        this.reflected = t;
    }

    public BaseAHttpResHandler(Class<T> t, ProgressBar progressBar) {
        this(t);
        this.progressBar = progressBar;
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only an INVISIBLE bar is shown, so a GONE bar stays hidden; onFinish likewise hides only
        // a VISIBLE bar.
        if (progressBar != null && progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setClickable(true);
        }
    }

    @Override
    public void onSuccess(String obj) {
        super.onSuccess(obj);

        // An empty body calls neither subclass hook.
        if (obj.length() > 0) {
            JsonParser jsonParser = new JsonParser();
            // The body must be a JSON object; an array or invalid JSON makes this throw.
            JsonObject jo = jsonParser.parse(obj).getAsJsonObject();
            Gson gson = new Gson();

            // a response carrying "error_code" is reported as a failure
            if (jo.get("error_code") != null) {
                int error = jo.get("error_code").getAsInt();
                // A body like {"error_code": 3, "message": "x"} calls onFailure with message "x"
                // and code 3.
                String msg = jo.get("message").getAsString();
                onFailure(new Throwable(), msg, error);
            }
            else {
                onSuccess(gson.fromJson(jo, reflected));
            }
        }
    }

    @Override
    public void onFailure(Throwable error) {
        super.onFailure(error);
    }

    public void onFailure(Throwable error, String message, int code) {
        super.onFailure(error, message);
    }

    /**
     * Not called by this class, which builds a single object.
     */
    public void onSuccess(List<T> list) {}

    public void onSuccess(T obj) {}
}
