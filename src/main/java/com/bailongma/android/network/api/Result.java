package com.bailongma.android.network.api;

/**
 * A request's answer: its HTTP status code (-1 when no answer came) and its body.
 */
public class Result {

    private final int statusCode;
    private final String response;

    public Result(int statusCode, String response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponse() {
        return response;
    }
}
