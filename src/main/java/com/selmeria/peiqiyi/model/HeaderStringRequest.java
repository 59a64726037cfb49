/*
 * Volley string request that sends a caller-supplied map as form parameters and decodes the
 * response body with the charset named in the response headers. The listener is also kept in a
 * field of its own and called directly from deliverResponse.
 */
package com.selmeria.peiqiyi.model;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HeaderStringRequest extends StringRequest {
    private Map<String, String> params;
    private Response.Listener<String> listener;

    public HeaderStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> params) {
        super(method,url,listener, errorListener);
        this.listener= listener;
        this.params= params;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley sends what getParams returns as the request body, so the map passed in as params
        // becomes form parameters, not HTTP headers.
        return params;
    }


    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // parseCharset falls back to ISO-8859-1 when Content-Type names no charset, so a body
            // without a declared charset is read one byte per char.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.i("tag", "-------rrrrrrr" + response.data.length);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
        // The cache entry handed to Volley is built from the response's caching headers.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

}
