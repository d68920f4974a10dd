/*
 * Wraps Volley GET and POST calls that exchange JSON with a server and hand the result to a
 * Callbacks.OnObjectFoundListener. Each method builds a JsonObjectRequest whose
 * parseNetworkResponse decodes the body as UTF-8 JSON along with cache headers. It then queues the
 * request on the application's shared queue from MyApplication.getInstance(). Results arrive later
 * on the Volley listeners: getJson passes on the "data" string, or null for a 404 status, while
 * postJson passes the whole response object, or null on error.
 */
package chat.aman.socialchatapp.service;

import android.util.Log;

import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.app.MyApplication;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequester {

    /**
     * Returns at once; the listener is called later from Volley's response delivery, and only when
     * a response was parsed.
     */
    public void getJson(final String url, final Callbacks.OnObjectFoundListener listener) {

        Log.d("URL  ", "JSON REQUEST SEND FOR URL " + url);


        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {


                        try {
                            // A statusCode of 404 inside the JSON body, not the HTTP status,
                            // yields null. A missing statusCode or data key throws JSONException,
                            // which is printed, and the listener is never called.
                            if (response.getInt("statusCode") == 404) {
                                listener.onObjectFound(null);
                            } else {
                                String data = response.getString("data");
                                if (data != null)
                                    listener.onObjectFound(data);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and the ParseErrors from parseNetworkResponse end here; getJson
                // only logs them and never notifies its listener.
                Log.e("TAG", error.getMessage(), error);
            }

        }) {

            /**
             * Parses the response body as JSON
             */

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                try {

                    // The body is decoded as UTF-8 whatever charset the server declares.
                    String jsonString = new String(response.data,
                            "UTF-8");

                    Log.d("URL  ", url + " PARAM RESPONSE" + jsonString);

                    // Copies the value of the lower-case content-type header under the key
                    // Content-Type; with no lower-case entry the stored value is null.
                    response.headers.put("Content-Type", response.headers.get("content-type"));


                    // parseCacheHeaders turns the response headers into an entry for Volley's
                    // cache; a body that is not a JSON object makes the JSONObject constructor
                    // throw.
                    return Response.success(new JSONObject(jsonString),
                            com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    // Either failure becomes a ParseError, which Volley hands to the error
                    // listener instead of onResponse.
                    return Response.error(new com.android.volley.ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new com.android.volley.ParseError(je));
                }
            }
        };


        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Sends a POST request with a JSON body
     */

    public void postJson(final JSONObject jsonObject, final String url, final Callbacks.OnObjectFoundListener listener) {
        Log.d("TAG", url);

        try {

            // The given object is sent as the request body; a null listener is allowed, since both
            // callbacks check it.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("TAG", response.toString());
                            if (listener != null)
                                listener.onObjectFound(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("TAG", error.getMessage(), error);
                    // Callers can tell failure from success only by the null argument.
                    if (listener != null)
                        listener.onObjectFound(null);
                }

            }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() {
                    // Only Content-Type is sent; this map replaces any headers the base request
                    // would supply.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                    try {

                        String jsonString = new String(response.data,
                                "UTF-8");

                        Log.d("TAG", url + " PARAM " + jsonObject.toString() + " RESPONSE " + jsonString);

                        response.headers.put("Content-Type", response.headers.get("content-type"));


                        return Response.success(new JSONObject(jsonString),
                                com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new com.android.volley.ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new com.android.volley.ParseError(je));
                    }
                }
            };

            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);

        } catch (Exception e) {
            // Exceptions while building or queueing the request are printed, and the listener is
            // then not called.
            e.printStackTrace();
        }

    }

}
