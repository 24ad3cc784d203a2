/*
 * Sends JSON requests with Spring's RestTemplate to a local service under the GWCommAgent path.
 * post turns a relative path into a full URL with getUrl, builds a fresh RestTemplate, adds a Gson
 * converter and returns the response body converted to the requested class. getExpandedUrl fills
 * {name} placeholders in such a URL from a map and URL-decodes the result.
 */
package com.cyvaria.myhouse1.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

public class HttpApi {
    /**
     * This is a blocking network call, so it must run off the Android main thread. Each call
     * builds its own template and converter, so requests share no state.
     */
    public static <Q, S> S post(String uri, Q jsonObj, Class<S> returnClass) {
        Log.d("debug", "post: " + uri + ", " + jsonObj + ", " + returnClass);
        String url = getUrl(uri);

        RestTemplate req = getRestTemplate(MediaType.APPLICATION_JSON);
        GsonHttpMessageConverter converter = new GsonHttpMessageConverter();
        req.getMessageConverters().add(converter); //Gson 메세지 컨버터 등록

        return req.postForObject(url, jsonObj, returnClass);
    }

    private static String getExpandedUrl(String uri, Map<String, Object> paramap) {
        String url = getUrl(uri);

        UriTemplate uriTemplate = new UriTemplate(url);
        URI expanded = uriTemplate.expand(paramap);
        try {
            // UriTemplate.expand percent-encodes the values and decoding restores them, so a value
            // "a b" expands to "a%20b" and is returned as "a b".
            url = URLDecoder.decode(expanded.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }

    private static String getUrl(String uri) {
        String protocol = "http";
        // The path is appended to the host argument and the file part is left empty, so the result
        // is the scheme, host and port, then GWCommAgent/ and the given path.
        String host_port = "localhost:8080/GWCommAgent/" + uri;
        URL url = null;
        try {
            url = new URL(protocol, host_port, "");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // URL wraps a host containing ':' in brackets
        return url.toString().replace("[", "").replace("]", "");
    }

    private static RestTemplate getRestTemplate(MediaType mediaType) {
        HttpHeaders headers = new HttpHeaders();
        List<MediaType> acceptList = new ArrayList<>();
        acceptList.add(MediaType.APPLICATION_JSON);
        headers.setAccept(acceptList);

        RestTemplate req = new RestTemplate();

        return req;
    }
}
