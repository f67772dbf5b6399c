package com.velrerio.utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for constructing the parameters of an HTTP GET or POST request.
 * The methods of the class allow the caller to chain together calls to succinctly add the necessary parameters. This object is designed to be used by a single thread, without any thread safety constructs
 * in place.
 */
public final class UrlQuery {

    /** Stores the parameters to be inserted into the query. */
    private final Map<String, String> mParams = new HashMap<String, String>();

    /** URL method name. */
    private String mMethod;

    /** URL base. */
    private String mBaseUrl;

    /**
     * Creates an empty <code>UrlQuery</code> object.
     */
    public UrlQuery() {
        // We start with an empty map.
    }

    /**
     * Creates a <code>UrlQuery</code> object that will be used to call the specified method.
     * 
     * @param method
     *            The name of the method call associated with the request; e.g. "getUser".
     */
    public UrlQuery(String method) {
        mMethod = method;
    }

    /**
     * Creates a <code>UrlQuery</code> object with the specified root URL and method.
     * 
     * @param pBaseUrl
     *            The root URL of the query (before the question mark).
     * @param method
     *            A string to append to the URL to indicate the method that the query invokes.
     */
    public UrlQuery(String pBaseUrl, String method) {
        mBaseUrl = pBaseUrl;
        mMethod = method;
    }

    /**
     * Creates a <code>UrlQuery</code> object with the specified root URL and method, initializing it with the specified map of query parameter key-value pairs.
     * 
     * @param pBaseUrl
     *            The root URL of the query (before the question mark).
     * @param method
     *            A string to append to the URL to indicate the method that the query invokes.
     * @param params
     *            A map of string key-value pairs; each pair corresponds to a parameter in the query string.
     */
    public UrlQuery(String pBaseUrl, String method, Map<String, String> params) {
        mMethod = method;
        mBaseUrl = pBaseUrl;
        importParams(params);
    }

    /**
     * Creates a <code>UrlQuery</code> object that will be used to call the specified method, initializing it with the specified map of query parameter key-value pairs.
     * 
     * @param method
     *            The name of the method call associated with the request.
     * @param params
     *            A map of string key-value pairs; each pair corresponds to a parameter in the query string.
     */
    public UrlQuery(String method, Map<String, String> params) {
        mMethod = method;
        importParams(params);
    }

    /**
     * Creates a <code>UrlQuery</code> object initialized with the specified query parameters.
     * 
     * @param params
     *            A map of string key-value pairs; each pair corresponds to a parameter in the query string.
     * */
    public UrlQuery(Map<String, String> params) {
        importParams(params);
    }

    /**
     * Sets the base URL for this query.
     * 
     * @param baseUrl
     *            The base URL for this query, including the protocol scheme and host portion of the URL.
     */
    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * Sets the method name for this query.
     * 
     * @param pMethod
     *            The name of the method, as supported by the endpoint of this query's target URL.
     */
    public void setMethod(String pMethod) {
        mMethod = pMethod;
    }

    /**
     * Adds a single URL parameter to the query string, and returns a reference to this object.
     * <p>
     * If the key's value string is blank or null, it will be discarded.
     * 
     * @param key
     * @param value
     */
    public final UrlQuery addParam(String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            // Keys and values are URL-encoded once, on insertion; toString joins them as stored.
            // Blank values (null, empty or whitespace) are dropped, and re-adding a key replaces
            // its value.
            mParams.put(URLEncoder.encode(key), URLEncoder.encode(value));
        }
        return this;
    }

    /**
     * Adds a single boolean parameter to the query string, coerced to "true" or "false," respectively.
     * 
     * @see #addParam
     */
    public final UrlQuery addParam(String key, boolean value) {
        // The value is always "true" or "false", never blank, so the parameter is always added.
        return addParam(key, String.valueOf(value));
    }

    /**
     * Adds a single <code>CharSequence</code> parameter to the query string.
     * 
     * @see #addParam
     */
    public final <T extends CharSequence> UrlQuery addParam(String key, T value) {
        if (value != null) {
            addParam(key, value.toString());
        }
        return this;
    }

    /**
     * Adds a single <code>Number</code> parameter to the query string.
     * 
     * @see #addParam
     * @see String#valueOf
     */
    public final <T extends Number> UrlQuery addParam(String key, T value) {
        if (value != null) {
            String valueStr = String.valueOf(value);
            if (!valueStr.equals("null")) {
                addParam(key, valueStr);
            }
        }
        return this;
    }

    /**
     * Adds a single <code>Collection</code> of objects to the query string. A comma-separated list is used as the argument's value.
     * 
     * @see #addParam
     * @see StringUtils#join
     */
    public final UrlQuery addParam(String key, Collection<?> value) {
        if (value != null) {
            // An empty collection joins to "", which addParam drops. The joined string is encoded
            // as a whole, so the commas are percent-encoded too.
            final String csv = StringUtils.join(value, ',');
            addParam(key, csv);
        }
        return this;
    }

    /**
     * Adds a multple parameters to the query string from the specified map's <i>String</i> key-value pairs.
     * 
     * @param params
     *            The parameter map to import into the query.
     */
    public final UrlQuery addParams(Map<String, String> params) {
        importParams(params);
        return this; // return a reference to allow command-chaining
    }

    /**
     * Adds multple parameters to the query string, imported from the specified <code>UrlQuery</code> object.
     * 
     * @param query
     *            The <code>UrlQuery</code> object from which to import the query parameters.
     */
    public final UrlQuery addParams(UrlQuery query) {
        // Copies already-encoded pairs directly, bypassing addParam, so they are not encoded a
        // second time. Keys present in both queries take the other query's value.
        mParams.putAll(query.mParams);
        return this; // return a reference to allow command-chaining
    }

    /**
     * Adds multiple parameters to the query string from the specified map.
     * 
     * @param params
     *            A Map containing the parameters to import into the query.
     */
    private void importParams(Map<String, String> params) {
        // params must not be null. Each entry passes through addParam, so blank values are skipped
        // here as well.
        for (Map.Entry<String, String> e : params.entrySet()) {
            addParam(e.getKey(), e.getValue());
        }
    }

    @Override
    public String toString() {
        // HashMap iteration order is unspecified, so parameters may not appear in the order they
        // were added.
        ArrayList<String> pairs = new ArrayList<String>(mParams.size());
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            pairs.add(e.getKey() + "=" + e.getValue());
        }
        StringBuilder sb = new StringBuilder();
        // Base "base", method "getUser" and one pair a=1 give "base/getUser?a=1". Without a method
        // no "?" is written, so the pairs follow "base/" directly. With a method and no pairs, the
        // result ends in "?".
        if (StringUtils.isNotBlank(mBaseUrl)) {
            sb.append(mBaseUrl);
            sb.append("/");
        }
        if (StringUtils.isNotBlank(mMethod)) {
            sb.append(mMethod);
            sb.append("?");
        }
        sb.append(StringUtils.join(pairs, "&"));
        return sb.toString();
    }
}
