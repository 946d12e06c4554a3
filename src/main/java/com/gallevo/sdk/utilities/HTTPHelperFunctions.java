/*
 * Performs a blocking HTTP GET with the Apache client and wraps the outcome in an HttpResponse. A
 * 200 yields the body as a String. Any other status yields that code with a null object. A
 * protocol or I/O failure yields status 0 and null, so callers can tell transport errors from
 * server replies by the zero code.
 */
package com.gallevo.sdk.utilities;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPHelperFunctions {

    public static HttpResponse httpGetRequest(String urlString) {
        HttpClient httpclient = new DefaultHttpClient();
        // Execute HTTP Get Request
        try {
            org.apache.http.HttpResponse responseFromServer = httpclient.execute(new HttpGet(urlString));
            StatusLine statusLine = responseFromServer.getStatusLine();
            if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // writeTo drains the whole entity into memory before it is decoded.
                responseFromServer.getEntity().writeTo(out);
                out.close();
                // toString decodes the bytes with the platform default charset.
                String responseString = out.toString();
                return new HttpResponse(statusLine.getStatusCode(), responseString);
            } else{
                //Closes the connection.
                Log.d("GallevoSDKLog", "Failed with status code " + statusLine.getStatusCode());
                responseFromServer.getEntity().getContent().close();
                return new HttpResponse(statusLine.getStatusCode(), null);
            }
        } catch (ClientProtocolException e) {
            Log.e("GallevoSDKLog", e.toString());
        } catch (IOException e) {
            Log.d("GallevoSDKLog", e.toString());
        }
        // Reached only after a caught exception. Status 0 is not a real HTTP code.
        return new HttpResponse(0, null);
    }
}
