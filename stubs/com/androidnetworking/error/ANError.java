// Stand-in for Fast Android Networking's error, which no registry serves.
package com.androidnetworking.error;

/**
 * A failed request. The detail is "connectionError" when the host could not be reached,
 * "responseFromServerError" for a status outside 2xx and "parseError" for a body that is not the
 * JSON asked for.
 */
public class ANError extends Exception {

    private final String errorDetail;

    public ANError(String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
