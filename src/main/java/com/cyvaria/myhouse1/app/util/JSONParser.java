package com.cyvaria.myhouse1.app.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the server with a blocking GET of an absolute URL, so it must be called off the main
 * thread. The JSON answer is parsed by Gson into its own tree: objects are LinkedTreeMap, arrays
 * ArrayList and numbers Double.
 */
public class JSONParser {

    private static final String TAG = "JSONParser";

    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();
    private static final Type LIST_TYPE = new TypeToken<List<Map<String, Object>>>() {}.getType();

    public JSONParser() {
    }

    /**
     * A failed request gives an empty list, since most callers use the list with no null check.
     */
    public List<Map<String, Object>> getListObject(String url) {
        List<Map<String, Object>> list = get(url, LIST_TYPE);
        return list != null ? list : new ArrayList<Map<String, Object>>();
    }

    /**
     * A failed request gives an empty map, since the callers read it with no null check.
     */
    public Map<String, Object> getMapObject(String url) {
        Map<String, Object> map = get(url, MAP_TYPE);
        return map != null ? map : new LinkedTreeMap<String, Object>();
    }

    /**
     * The same tree as getMapObject, for callers that read string values such as version. A
     * failed request, or an answer that is no object (such as null), gives null: Splash shows
     * the full-size ad only when one came back.
     */
    public Map<String, String> getMapString(String url) {
        return get(url, MAP_TYPE);
    }

    private <T> T get(String url, Type type) {
        HttpURLConnection conn = null;
        try {
            // A query that its caller encoded is sent as it is; one with unencoded text (such as a
            // space) is quoted as a browser would.
            URI uri;
            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                URL u = new URL(url);
                uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null);
            }
            conn = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
            conn.setRequestProperty("Accept", "application/json");
            Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
            try {
                return new Gson().fromJson(reader, type);
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "GET " + url + " error = " + e.toString());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
