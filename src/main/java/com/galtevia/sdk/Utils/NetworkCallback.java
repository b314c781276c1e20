/*
 * Receives either the body of a successful HttpClient request or the error that ended it.
 */
package com.galtevia.sdk.Utils;

public interface NetworkCallback {

    public void onFinish(String response);
    public void onError(Exception e);
}
