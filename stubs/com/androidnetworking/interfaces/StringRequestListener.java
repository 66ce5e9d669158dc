// Stand-in for Fast Android Networking's StringRequestListener, which no registry serves.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Receives the outcome of a text request.
 */
public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError anError);
}
