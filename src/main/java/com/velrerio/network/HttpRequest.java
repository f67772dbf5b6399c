/*
 * Builds one HttpURLConnection, applies the shared timeout to connecting and reading, copies any
 * extra headers, and writes a POST body when one is given. Reading the response code sends the
 * request if it has not gone yet, so the logged status is the real reply. The body stream is then
 * handed back open.
 */
package com.velrerio.network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP or HTTPS request through the platform's HttpURLConnection, with the timeouts of
 * LiveShareServerAdapterEx2; redirects are followed. HTTPS uses the platform's trusted
 * certificates.
 */
public class HttpRequest {
  private static final String TAG = "HttpRequest";

  /**
   * Sends a GET when postdata is null, otherwise a POST with postdata as the body of type
   * mimeType; headers may be null. Returns the reply body, which the caller closes. Throws when
   * the request fails or the server answers with an error status.
   */
  public static InputStream curl(Context ctx, String uri, byte[] postdata, String mimeType,
      Map<String, String> headers) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
    // The same limit applies separately to the connect and to each wait for data.
    conn.setConnectTimeout(LiveShareServerAdapterEx2.CONNECTION_TIMEOUT_MS);
    conn.setReadTimeout(LiveShareServerAdapterEx2.CONNECTION_TIMEOUT_MS);
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        conn.setRequestProperty(header.getKey(), header.getValue());
      }
    }
    if (postdata != null) {
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", mimeType);
      // Fixed-length streaming sends Content-Length and writes the body without buffering it; the
      // length must match postdata exactly.
      conn.setFixedLengthStreamingMode(postdata.length);
      OutputStream out = conn.getOutputStream();
      out.write(postdata);
      out.close();
    }
    Log.d(TAG, conn.getRequestMethod() + " " + uri + ": " + conn.getResponseCode());
    // For a status of 400 or more, getInputStream throws instead of returning the error body.
    return conn.getInputStream();
  }
}
