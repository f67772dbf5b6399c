package com.velrerio.network;

import android.content.Context;
import android.util.Xml;

import com.velrerio.data.ReflectiveDataParser;
import com.velrerio.data.ReflectiveDiskCache;
import com.velrerio.security.CrcUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class XMLRequest {
  private HashMap<Long, ReflectiveDiskCache> mDiskCaches = new HashMap<Long, ReflectiveDiskCache>();

  private Class<?> mClazz;
  private String mSeperator;
  private ArrayList<Object> mResults = new ArrayList<Object>();
  private Field mField;
  private ArrayList<Long> mIds;
  private Context mContext;
  private ReflectiveDiskCache mDiskCache;

  public XMLRequest(final Context context, final Class<?> resultClazz, final String seperator) {
    mClazz = resultClazz;
    mSeperator = seperator;
    mContext = context;
  }

  private void setCacheField(String name) {
    try {
      mField = mClazz.getField(name);
    } catch (Exception e) {
    }
  }

  public ArrayList<Object> getLastResults() {
    return mResults;
  }

  /**
   * Cached objects for any ids in the uri replace mResults before the fetch. Parse errors
   * are logged and the stream is still closed. Only a non-empty parse replaces mResults and
   * refreshes the cache; otherwise the earlier results are returned. Any other failure returns
   * null.
   */
  public ArrayList<?> get(final String uri, final byte[] postdata, final String mimeType,
      final Map<String, String> headers) {
    try {
      populateResultsFromDiskCache(uri);
      InputStream content = HttpRequest.curl(mContext, uri, postdata, mimeType, headers);
      ReflectiveDataParser parser = new ReflectiveDataParser(mClazz, mSeperator);
      try {
        Xml.parse(content, Xml.Encoding.UTF_8, parser.getContentHandler());
      } catch (AssertionError ae) {
        ae.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        content.close();
      }
      ArrayList<Object> result = parser.getResults();
      if (result != null && result.size() > 0) {
        mResults = result;
        updateResultsToDiskCache();
      }
      return mResults;
    } catch (final Exception e) {
      // Retrieval failed; fall through and return null.
    }
    return null;
  }

  private void updateResultsToDiskCache() {
    if (mField != null && mDiskCache != null && mIds != null && mResults!=null && mResults.size() > 0) {
      final ArrayList<Object> results = mResults;
      int numResults = results.size();
      final Field field = mField;
      final ReflectiveDiskCache diskCache = mDiskCache;
      for (int i = 0; i < numResults; i++) {
        final Object object = results.get(i);
        if (null != object) {
          try {
            // The id field must read as a long. Objects whose field cannot be read are skipped
            // without being cached.
            long id = field.getLong(object);
            diskCache.putObject(id, object, 0);
          } catch (Exception e) {
          }
        }
      }
    }
  }

  private void populateResultsFromDiskCache(String uri) {
    if (uri.contains("ids")) {
      int queryoffset = uri.indexOf('?');
      if (queryoffset == -1) {
        return;
      }
      // Locate the parameter in the string.
      int index = uri.indexOf("ids", queryoffset);
      if (index == -1) {
        return;
      }
      // Find the start of the parameter that contains "ids".
      int paramstart = queryoffset + 1;
      while (paramstart < index) {
        int ampersand = uri.indexOf('&', paramstart);
        if (ampersand != -1 && ampersand < index) {
          paramstart = ampersand + 1;
        } else {
          break;
        }
      }
      // Check to see if there is a parameter in the string.
      int offset = uri.indexOf('=', index);
      if (offset == -1) {
        return;
      }
      // The parameter name without its last character names the id field.
      String tagname = uri.substring(paramstart, offset - 1);
      setCacheField(tagname);
      if (mField == null) {
        return;
      }
      offset++;
      int end = uri.length();
      if (offset < end) {
        ArrayList<Long> ids = new ArrayList<Long>();
        StringBuilder sb = new StringBuilder();
        // Ids are digit runs separated by commas. Each is added when its comma is reached, and the
        // scan stops at the first other character, such as '&'; the last id is added after it.
        while (offset < end) {
          char c = uri.charAt(offset);
          if (c == ',') {
            long id;
            try {
              id = Long.parseLong(sb.toString());
              ids.add(id);
            } catch (NumberFormatException nfe) {
            }
            sb.setLength(0);
          } else {
            if (c < '0' || c > '9') {
              break;
            }
            sb.append(c);
          }
          offset++;
        }
        if (sb.length() > 0) {
          try {
            ids.add(Long.parseLong(sb.toString()));
          } catch (NumberFormatException nfe) {
          }
        }
        final int numIds = ids.size();
        if (numIds > 0) {
          String baseuri = uri.substring(0, queryoffset - 1);
          // The cache key is a CRC64 of the uri before the query plus the result class. Different
          // endpoints or result types therefore use separate caches, each created once per key for
          // this instance.
          long crcid = CrcUtils.Crc64Long(baseuri + mClazz.toString());
          Long boxedDbId = new Long(crcid);
          ReflectiveDiskCache diskCache = mDiskCaches.get(boxedDbId);
          if (diskCache == null) {
            diskCache = new ReflectiveDiskCache(boxedDbId.toString(), mClazz);
            mDiskCaches.put(boxedDbId, diskCache);
          }
          mDiskCache = diskCache;
          mResults = new ArrayList<Object>();
          for (int i = 0; i < numIds; i++) {
            long id = ids.get(i);
            final Object object = diskCache.getObject(id, 0);
            if (object != null) {
              mResults.add(object);
            }
          }
          mIds = ids;
        }
      }
    }
  }
}
