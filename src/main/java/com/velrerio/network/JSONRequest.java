/*
 * Runs an HTTP GET or POST and streams the JSON reply through json.simple into a
 * ReflectiveDataParser built from the class and separator given to the constructor. The resulting
 * list is returned and also kept for getLastResults. Each call builds its own client with 3-second
 * connect and read timeouts and shuts it down afterwards.
 */
package com.velrerio.network;

import android.util.Log;

import com.velrerio.data.ReflectiveDataParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.json.simple.parser.XMLBridgeContentHandler;

public class JSONRequest {
  /**
   * Passed unchanged to every ReflectiveDataParser this instance creates.
   */
  private Class<?> mClazz;
  /**
   * Only replaced by a request that reaches the parse step, so a request that fails earlier leaves
   * the previous list here.
   */
  private ArrayList<Object> mResults;
  private String mSeperator;
  private static final String TAG = "JSONRequest";
  private final int CONNECTION_TIMEOUT_MS = 3000;
  private final int SOCKET_DATA_TIMEOUT_MS = 3000;

  public JSONRequest(Class<?> clazz, String seperator) {
    mClazz = clazz;
    mSeperator = seperator;
  }

  public ArrayList<Object> getLastResults() {
    return mResults;
  }

  /**
   * Returns null when the request itself fails, for example on a timeout or an unreachable host.
   */
  public ArrayList<Object> get(String uri) {
    HttpGet request = new HttpGet(uri);
    return doRequestAndParse(request);
  }

  /**
   * With null data no entity is attached and the POST goes out with an empty body; mimeType is
   * then ignored.
   */
  public ArrayList<Object> post(String uri, byte[] data, String mimeType) {
    HttpPost request = new HttpPost(uri);
    if (data != null) {
      BasicHttpEntity entity = new BasicHttpEntity();
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      entity.setContent(bis);
      entity.setContentType(mimeType);
      request.setEntity(entity);
    }
    return doRequestAndParse(request);
  }

  /**
   * Uses a new DefaultHttpClient per call, so no connections are pooled between requests.
   */
  private ArrayList<Object> doRequestAndParse(HttpRequestBase request) {
    try {
      HttpParams httpParameters = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
      HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_DATA_TIMEOUT_MS);
      DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
      // Make the request.
      final HttpResponse httpResponse = httpClient.execute(request);
      // Exceptions are returned by the entity when you call the getContent
      // method. Throws IOException.
      InputStream contentInput = httpResponse.getEntity().getContent();
      // Use json.simple to parse
      ReflectiveDataParser parser = new ReflectiveDataParser(mClazz, mSeperator);
      // The JSON parse events reach the ReflectiveDataParser only through this bridge around its
      // content handler.
      XMLBridgeContentHandler xmlBridge = new XMLBridgeContentHandler(parser.getContentHandler());
      try {
        JSONParser jparser = new JSONParser();
        InputStreamReader in = new InputStreamReader(contentInput);
        // The false argument starts a fresh parse rather than resuming an earlier one.
        jparser.parse(in, xmlBridge, false);
      } catch (ParseException pe) {
        // Parse, IO and runtime failures are logged but not rethrown, so whatever the parser had
        // collected before the failure is still returned below.
        Log.e(TAG, "Parse Exception: (char " + pe.getPosition() + "): " + (pe.getMessage() == null ? "Error." : pe.getMessage()));
      } catch (IOException ioe) {
        Log.e(TAG, "IO Exception: " + ioe.getMessage());
      } catch (RuntimeException re) {
        Log.e(TAG, "Runtime Exception: " + re.getMessage());
      } catch (Error e) {
        Log.e(TAG, "Error: " + e.getMessage());
      } finally {
        // Runs whether or not parsing succeeded; if close throws, the outer catch returns null and
        // mResults is left unchanged.
        contentInput.close();
        httpClient.getConnectionManager().shutdown();
      }
      mResults = parser.getResults();
      return mResults;
    } catch (SocketTimeoutException e) {
      Log.d(TAG, "Connection was lost.");
    } catch (Exception e) {
      Log.d(TAG, "Exception " + e.getLocalizedMessage());
      e.printStackTrace();
    }
    return null;
  }
}
