package com.gallevo.sdk.utilities;

/**
 * HttpResponse
 * Contains status code and the response object from a http request
 */
public class HttpResponse {
    public int statusCode;
    /**
     * Holds a String body, or null when there is none.
     */
    public Object responseObject;

    public HttpResponse(int statusCode, Object responseObject) {
        this.statusCode = statusCode;
        this.responseObject = responseObject;
    }
}
