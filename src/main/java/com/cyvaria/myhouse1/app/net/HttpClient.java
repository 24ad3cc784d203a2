/*
 * Wraps one shared AsyncHttpClient and turns an ApiRequestParams into an asynchronous GET, POST,
 * PUT or DELETE against the API base URL. getInstance works through a ThreadLocal whose first
 * value on each thread comes from the synchronized createInstance, so all threads receive the same
 * object. The base URLs are built from the application's domain when the class loads, so
 * MyHouseApp must be available by then.
 */
package com.cyvaria.myhouse1.app.net;

import com.loopj.android.http.AsyncHttpClient;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.cyvaria.myhouse1.base.net.BaseAHttpResHandler;

import java.util.Locale;

public class HttpClient{

    private static final String domain = com.cyvaria.myhouse1.MyHouseApp.getApplication().domain;

    private static final String BASE_URL_V1 = "http://"+domain+"/api/v1";
    private static final String HTTPS_URL_V1 = "https://"+domain+"/api/v1";

    private static AsyncHttpClient client ;
    private static HttpClient instance = null;

    /**
     * The timeout is in milliseconds, so 60 * 1000 gives 60 seconds, and it is reapplied before
     * every request.
     */
    private static int DEFAULT_TIMEOUT = 60 * 1000;

    private static final ThreadLocal<HttpClient> perThreadInstance =
            new ThreadLocal<HttpClient>() {
                @Override
                protected HttpClient initialValue() {
                    return HttpClient.createInstance();
                }
            };

    private static synchronized HttpClient createInstance() {
        // Only the first caller across all threads creates the objects; later threads get the
        // existing instance. The static client is replaced only when a new instance is made.
        if (instance == null) {
            instance = new HttpClient();
            client = new AsyncHttpClient();
            perThreadInstance.set(instance);
        }
        return instance;
    }

    public static HttpClient getInstance(){
        return perThreadInstance.get();
    }

     /**
      * Clears the entry for the calling thread only and drops the shared reference. That thread's
      * next getInstance then builds a new HttpClient and a new static AsyncHttpClient, which other
      * threads also use through the static field.
      */
     public synchronized void destroyInstance() {
        perThreadInstance.remove();
        instance = null;
     }

    public void request( ApiRequestParams apiRequestParams,BaseAHttpResHandler<Object> aHttpResHandler) {
        client.setTimeout(DEFAULT_TIMEOUT);
        // The verb is upper-cased before matching, so get and GET are treated the same. An unknown
        // verb sends nothing, and the handler is never called.
        if(apiRequestParams.getMethod().toUpperCase(Locale.getDefault()).equals("GET"))
            client.get( BASE_URL_V1 + apiRequestParams.getEndpoint(), apiRequestParams.getRequestParams(), aHttpResHandler);
        else if(apiRequestParams.getMethod().toUpperCase(Locale.getDefault()).equals("POST"))
            client.post( BASE_URL_V1 + apiRequestParams.getEndpoint(), apiRequestParams.getRequestParams(), aHttpResHandler);
        else if(apiRequestParams.getMethod().toUpperCase(Locale.getDefault()).equals("PUT"))
            client.put( BASE_URL_V1 + apiRequestParams.getEndpoint(), apiRequestParams.getRequestParams(), aHttpResHandler);
        else if(apiRequestParams.getMethod().toUpperCase(Locale.getDefault()).equals("DELETE"))
            client.delete(apiRequestParams.getContext(), BASE_URL_V1 + apiRequestParams.getEndpoint(), null, apiRequestParams.getRequestParams(), aHttpResHandler);
    }

    // same as request, but over HTTPS
    public void requestHttps( ApiRequestParams apiRequestParams,BaseAHttpResHandler<Object> aHttpResHandler) {
        client.setTimeout(DEFAULT_TIMEOUT);
        if(apiRequestParams.getMethod().toUpperCase(Locale.getDefault()).equals("GET"))
            client.get( HTTPS_URL_V1 + apiRequestParams.getEndpoint(), apiRequestParams.getRequestParams(), aHttpResHandler);
        else if(apiRequestParams.getMethod().toUpperCase(Locale.getDefault()).equals("POST"))
            client.post( HTTPS_URL_V1 + apiRequestParams.getEndpoint(), apiRequestParams.getRequestParams(), aHttpResHandler);
        else if(apiRequestParams.getMethod().toUpperCase(Locale.getDefault()).equals("PUT"))
            client.put( HTTPS_URL_V1 + apiRequestParams.getEndpoint(), apiRequestParams.getRequestParams(), aHttpResHandler);
        else if(apiRequestParams.getMethod().toUpperCase(Locale.getDefault()).equals("DELETE"))
            client.delete(apiRequestParams.getContext(), HTTPS_URL_V1 + apiRequestParams.getEndpoint(), null, apiRequestParams.getRequestParams(), aHttpResHandler);
    }
}
