/*
 * Fetches the SDK key for an API key. It appends the API key to the authentication URL, sends a
 * GET through HTTPHelperFunctions, and on a 200 replaces the body string with the sdk_key value
 * from the JSON. The status code passes through unchanged, so a 200 with a null object means the
 * body lacked the key or did not parse.
 */
package com.gallevo.sdk.utilities;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKApiClient {
    private static final String SDK_KEY_FETCH_API_URL =
            "https://api.sdk-service.example/v1/authenticate_sdk?apikey=";
    private static final String SDK_KEY_API_RESPONSE_KEY = "sdk_key";

    public static HttpResponse getSDKKeyString(String apiKey) {
        // The API key is appended as given, with no URL encoding.
        String getSDKKeyurl = SDK_KEY_FETCH_API_URL + apiKey;
        HttpResponse response = HTTPHelperFunctions.httpGetRequest(getSDKKeyurl);

        /* A successful response carries the key under SDK_KEY_API_RESPONSE_KEY,
           otherwise the response object is cleared. */

        if (HttpStatus.SC_OK == response.statusCode && null != response.responseObject) {
            // extract key from response
            String jsonObjectMessage = (String)response.responseObject;
            try {
                JSONObject jsonObject = new JSONObject(jsonObjectMessage);
                if (jsonObject.has(SDK_KEY_API_RESPONSE_KEY)) {
                    String sdkKey = (String) jsonObject.get(SDK_KEY_API_RESPONSE_KEY);
                    response.responseObject = sdkKey;
                } else {
                    response.responseObject = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON clears the object but leaves the 200 status in place.
                response.responseObject = null;
            }
        }

        return response;

    }
}
