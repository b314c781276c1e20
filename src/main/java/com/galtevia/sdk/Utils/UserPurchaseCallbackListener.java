/*
 * Single-method callback handed a result message string through onUserPurchaseResult.
 */
package com.galtevia.sdk.Utils;

public interface UserPurchaseCallbackListener {
    public void onUserPurchaseResult(String msg);
}
