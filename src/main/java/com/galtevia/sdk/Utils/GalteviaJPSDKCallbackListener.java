/*
 * Single-method callback that receives a result as a string message.
 */
package com.galtevia.sdk.Utils;

public interface GalteviaJPSDKCallbackListener {
    public void onResult(String msg);
}
