// Stand-in for Fast Android Networking's response of a synchronous request, which no registry
// serves.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

/**
 * The result or the error of a synchronous request, with the HTTP response when one came back.
 */
public class ANResponse<T> {

    private final T result;
    private final ANError error;
    private final Response okHttpResponse;

    ANResponse(T result, ANError error, Response okHttpResponse) {
        this.result = result;
        this.error = error;
        this.okHttpResponse = okHttpResponse;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    public ANError getError() {
        return error;
    }

    /**
     * Null when the host could not be reached.
     */
    public Response getOkHttpResponse() {
        return okHttpResponse;
    }
}
