// Stand-in for the Facebook Android SDK's Util: openUrl sends a plain HTTP request with the
// bundle's strings as form parameters and returns the response body.
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class Util {

    public static String openUrl(String url, String method, Bundle params)
            throws MalformedURLException, IOException {
        StringBuilder query = new StringBuilder();
        for (String key : params.keySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(params.getString(key), "UTF-8"));
        }
        boolean get = "GET".equals(method);
        HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
        // The body is URL-encoded form data with string values only, unlike the SDK's multipart
        // body, which can also carry byte-array values.
        if (!get) {
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(query.toString().getBytes("UTF-8"));
            os.close();
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
