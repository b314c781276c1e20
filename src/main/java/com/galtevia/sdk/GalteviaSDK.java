/*
 * Connects the game to a remote account server, and also to Google Play billing, Adjust, and share
 * and link intents. Most account, age and report calls go through post. It builds a body carrying
 * deviceId, realDeviceId and userId from DeviceInfo, sends it to serverUrl plus a request name,
 * and lets an OnAnswer update DeviceInfo from the parsed answer. It then hands the answer text to
 * the listener. Login answers store the user id, so every later body carries it. A purchase first
 * stores the developer payload and the listener; onPurchasesUpdated reads both back, so store
 * answers go to the listener of the latest purchaseItem call.
 */
package com.galtevia.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.galtevia.sdk.Utils.DeviceInfo;
import com.galtevia.sdk.Utils.GalteviaJPSDKCallbackListener;
import com.galtevia.sdk.Utils.HttpClient;
import com.galtevia.sdk.Utils.NetworkCallback;
import com.galtevia.sdk.Utils.UserPurchaseCallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.List;

import signin.SnsSignIn;

/**
 * The Galtevia SDK: account and transfer, Twitter and Facebook, age rules, billing, Adjust events
 * and links. It talks to the Galtevia server through HttpClient and keeps its state in DeviceInfo.
 * Server answers reach the listeners on HttpClient's worker threads; a network failure answers
 * with status -1.
 */
public class GalteviaSDK implements PurchasesUpdatedListener {
    private static final String TAG = "GalteviaSDK";
    private static final String TWITTER = "twitter";
    private static final String FACEBOOK = "facebook";

    private final Activity activity;
    private final String serverUrl;
    /**
     * Built on the first purchaseItem call and reused by every later one.
     */
    private BillingClient billingClient;
    /**
     * Replaced on each purchaseItem call, so every store answer goes to whichever listener was set
     * last, even one for an earlier purchase.
     */
    private UserPurchaseCallbackListener purchaseListener;

    /** What a request does with the server's answer before the listener gets it. */
    private interface OnAnswer {
        /**
         * Runs before the listener, and only when the answer parsed as JSON; a JSONException
         * thrown here turns the listener's answer into status -1.
         */
        void onAnswer(JSONObject answer) throws JSONException;
    }

    /** Keeps the user id of a login answer. */
    private final OnAnswer keepUserId = new OnAnswer() {
        @Override
        public void onAnswer(JSONObject answer) throws JSONException {
            // Only a status 200 answer changes the stored id; a 200 answer without data.userId
            // throws, and post then reports status -1.
            if (isOk(answer)) {
                DeviceInfo.setUserId(activity, answer.getJSONObject("data").getString("userId"));
            }
        }
    };

    public GalteviaSDK(Activity activity) {
        this.activity = activity;
        // Read once; each request URL is this string with the request name appended, such as this
        // URL followed by guestLogin.
        serverUrl = activity.getString(R.string.galtevia_server_url);
    }

    //-------------------account---------------------//
    public void guestLogin(GalteviaJPSDKCallbackListener listener) {
        // The Adjust media value is sent with each kind of login: guest, transfer and SNS.
        post("guestLogin", body("adjustMedia", DeviceInfo.getAdjustMedia(activity)), keepUserId, listener);
    }

    public void migratedevice(String migrateId, String password, GalteviaJPSDKCallbackListener listener) {
        // On success, keepUserId stores the transferred account's user id in place of the local
        // one, so later bodies carry that user.
        post("migrateLogin", body("migrateId", migrateId, "password", password,
                "adjustMedia", DeviceInfo.getAdjustMedia(activity)), keepUserId, listener);
    }

    public void getMigrateId(GalteviaJPSDKCallbackListener listener) {
        post("migrateId", body(), new OnAnswer() {
            @Override
            public void onAnswer(JSONObject answer) throws JSONException {
                if (isOk(answer)) {
                    // Stored locally only; the answer text still reaches the listener unchanged.
                    DeviceInfo.setMigrateId(activity, answer.getJSONObject("data").getString("migrateId"));
                }
            }
        }, listener);
    }

    public void setMigratePass(String password, String confirm, GalteviaJPSDKCallbackListener listener) {
        // Both password and confirm are sent and the server decides whether they match; only a 200
        // answer marks the password as set locally.
        post("migratePassword", body("password", password, "confirm", confirm), new OnAnswer() {
            @Override
            public void onAnswer(JSONObject answer) {
                if (isOk(answer)) {
                    DeviceInfo.setPassSetted(activity, true);
                }
            }
        }, listener);
    }

    /**
     * Answered from local storage without a request, so it reflects the last 200 answer to
     * setMigratePass on this install.
     */
    public boolean isPasswordSet() {
        return DeviceInfo.isPassSetted(activity);
    }

    public void userLogout() {
        // Local only: no request reaches the server.
        DeviceInfo.clearUserData(activity);
    }

    //-------------------operation reports---------------------//
    public void galteviaPlayerRegist(String appVersion, String serverId, String userId, String roleId) {
        report("regist", appVersion, serverId, userId, roleId);
    }

    public void galteviaPlayerLogin(String appVersion, String serverId, String userId, String roleId) {
        report("login", appVersion, serverId, userId, roleId);
    }

    public void galteviaPlayerTutorialBegin(String appVersion, String serverId, String userId, String roleId) {
        report("tutorialBegin", appVersion, serverId, userId, roleId);
    }

    public void galteviaPlayerTutorialComplete(String appVersion, String serverId, String userId, String roleId) {
        report("tutorialComplete", appVersion, serverId, userId, roleId);
    }

    public void galteviaPlayerHeartBeat(String appVersion, String serverId, String userId, String roleId) {
        report("heartBeat", appVersion, serverId, userId, roleId);
    }

    public void galteviaPlayerLevelup(String appVersion, String serverId, String userId, String roleId, String level) {
        report("levelUp", appVersion, serverId, userId, roleId, "level", level);
    }

    /** The amount counts against the user's monthly charge limit on the server. */
    public void galteviaPlayerBilling(String itemId, String appVersion, String serverId, String userId, String roleId,
                                      long amount, String currency, String payInfo, String level) {
        // amount goes into the JSON body as a number, not as text.
        report("billing", appVersion, serverId, userId, roleId, "itemId", itemId, "amount", amount,
                "currency", currency, "payInfo", payInfo, "level", level);
    }

    private void report(String type, String appVersion, String serverId, String userId, String roleId, Object... more) {
        // Caller pairs go in first and the fixed fields after, so a pair in more named type,
        // appVersion, serverId, gameUserId or roleId is overwritten. The body's userId is the
        // SDK's stored id, while gameUserId is the caller's argument.
        JSONObject body = body(more);
        put(body, "type", type, "appVersion", appVersion, "serverId", serverId, "gameUserId", userId, "roleId", roleId);
        // No OnAnswer and no listener, so the report's answer and any failure are dropped.
        post("report", body, null, null);
    }

    //-------------------Twitter and Facebook---------------------//
    public void bindTwitter(GalteviaJPSDKCallbackListener listener) {
        bind(TWITTER, listener);
    }

    public void unbindTwitter(GalteviaJPSDKCallbackListener listener) {
        unbind(TWITTER, listener);
    }

    public boolean isTwitterBind() {
        return DeviceInfo.getFlag(activity, TWITTER);
    }

    public void twitterMigrate(GalteviaJPSDKCallbackListener listener) {
        snsLogin(TWITTER, listener);
    }

    public void bindFacebook(GalteviaJPSDKCallbackListener listener) {
        bind(FACEBOOK, listener);
    }

    public void unbindFacebook(GalteviaJPSDKCallbackListener listener) {
        unbind(FACEBOOK, listener);
    }

    public boolean isFacebookBind() {
        return DeviceInfo.getFlag(activity, FACEBOOK);
    }

    public void facebookMigrate(GalteviaJPSDKCallbackListener listener) {
        snsLogin(FACEBOOK, listener);
    }

    /**
     * The per-service flag set here is what isTwitterBind and isFacebookBind read; it changes only
     * on a 200 answer.
     */
    private void bind(final String service, GalteviaJPSDKCallbackListener listener) {
        // SnsSignIn.signIn is called before the request is sent, and whatever it returns goes into
        // the body as account.
        post("bind", body("service", service, "account", SnsSignIn.signIn(activity, service)),
                new OnAnswer() {
                    @Override
                    public void onAnswer(JSONObject answer) {
                        if (isOk(answer)) {
                            DeviceInfo.setFlag(activity, service, true);
                        }
                    }
                }, listener);
    }

    private void unbind(final String service, GalteviaJPSDKCallbackListener listener) {
        post("unbind", body("service", service), new OnAnswer() {
            @Override
            public void onAnswer(JSONObject answer) {
                if (isOk(answer)) {
                    DeviceInfo.setFlag(activity, service, false);
                }
            }
        }, listener);
    }

    private void snsLogin(String service, GalteviaJPSDKCallbackListener listener) {
        // Uses keepUserId like the other logins, so a successful SNS login switches the local user
        // to the account the server returns.
        post("snsLogin", body("service", service, "account", SnsSignIn.signIn(activity, service),
                "adjustMedia", DeviceInfo.getAdjustMedia(activity)), keepUserId, listener);
    }

    public void twitterShareMsgTagsAndImage(String message, String tags, Uri image) {
        try {
            // The text is the message and tags joined by one space: "hello" and "#tag" give "hello
            // #tag". There is no listener, so a missing Twitter app is only logged.
            activity.startActivity(shareIntent("com.twitter.android", message + " " + tags, image));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "twitterShareMsgTagsAndImage: no Twitter app", e);
        }
    }

    /** Answers 200 when an app on the device takes the share, 404 when none does. */
    public void facebookShareMsgTagsAndImage(String message, Uri image, GalteviaJPSDKCallbackListener listener) {
        Intent intent = shareIntent("com.facebook.katana", message, image);
        // Checking resolveActivity first means a missing app gives 404 and no
        // ActivityNotFoundException is thrown.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onResult(status(404, "no app takes the share"));
            return;
        }
        activity.startActivity(intent);
        // 200 means only that the share screen was started, not that anything was posted.
        listener.onResult(status(200, "shared"));
    }

    private static Intent shareIntent(String app, String text, Uri image) {
        // setPackage limits the share to the one app, and FLAG_GRANT_READ_URI_PERMISSION lets that
        // app read the image Uri.
        return new Intent(Intent.ACTION_SEND)
                .setPackage(app)
                .setType("image/*")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_STREAM, image)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    //-------------------age rules---------------------//
    /** The birthday is a date such as 2012-01-31. */
    public void setBirthday(String birthday, GalteviaJPSDKCallbackListener listener) {
        post("birthday", body("birthday", birthday), new OnAnswer() {
            @Override
            public void onAnswer(JSONObject answer) throws JSONException {
                if (isOk(answer)) {
                    // The birthday flag is set before data.limited is read, so an answer without
                    // that field still marks the birthday as set, while the listener sees status
                    // -1.
                    DeviceInfo.setBirthdaySet(activity, true);
                    DeviceInfo.setChargeProtecOn(activity, answer.getJSONObject("data").getBoolean("limited"));
                }
            }
        }, listener);
    }

    public boolean isBirthdaySet() {
        return DeviceInfo.isBirthdaySet(activity);
    }

    public boolean isInAppBillingAgeLimitOn() {
        return DeviceInfo.isChargeProtecOn(activity);
    }

    /** Answers 200 when the amount in JPY fits what the user may still spend this month. */
    public void isInChargeLimit(long amount, GalteviaJPSDKCallbackListener listener) {
        post("chargeLimit", body("amount", amount), new OnAnswer() {
            @Override
            public void onAnswer(JSONObject answer) {
                // Unlike the other requests, this one stores a result for every parsed answer:
                // true on 200, false otherwise. A network failure never gets here and leaves the
                // last value in place.
                DeviceInfo.setChargeLimit(activity, isOk(answer));
            }
        }, listener);
    }

    //-------------------billing---------------------//
    /**
     * Buys one item through Google Play. The listener gets 200 with the receipt for a bought item,
     * 300 for a store error (the store unavailable included) and 400 for a cancel.
     */
    public void purchaseItem(final String productId, String developerPayload, UserPurchaseCallbackListener listener) {
        // Stored before the store is reached, so onPurchasesUpdated can send it with the receipt;
        // the next purchaseItem call overwrites it.
        DeviceInfo.setCpBillingPara(activity, developerPayload);
        purchaseListener = listener;
        if (billingClient == null) {
            // This object is the purchases listener, so every store result for this client arrives
            // in onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        }
        // A connection is started on every purchase, whether or not the client was just built.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // The answer carries the store's response code and debug message, such as
                    // "store error 3: " followed by the store's text.
                    answerPurchase(status(300, "store error " + result.getResponseCode() + ": " + result.getDebugMessage()));
                    return;
                }
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                billingClient.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
                                // Only the first returned detail is used; a non-OK code or an
                                // empty list gives 300 naming the product id.
                                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                                    answerPurchase(status(300, "no such product: " + productId));
                                    return;
                                }
                                BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams
                                        .newBuilder().setProductDetails(details.get(0)).build();
                                BillingResult launch = billingClient.launchBillingFlow(activity,
                                        BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params)).build());
                                if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    // When the flow cannot start, its result goes to
                                    // onPurchasesUpdated with no purchases, so USER_CANCELED gives
                                    // 400 and any other code gives 300.
                                    onPurchasesUpdated(launch, null);
                                }
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
                answerPurchase(status(300, "store disconnected"));
            }
        });
    }

    /** The store's answer to a purchase: each bought item is reported, kept and consumed. */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancel is checked first because it comes with no purchase list, which the next check
        // would report as a store error.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            answerPurchase(status(400, "canceled"));
            return;
        }
        // A null list counts as a store error even when the code is OK.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            answerPurchase(status(300, "store error " + result.getResponseCode() + ": " + result.getDebugMessage()));
            return;
        }
        for (Purchase purchase : purchases) {
            // Only the first product id of each purchase is used.
            String productId = purchase.getProducts().get(0);
            // This upload has no listener, so its outcome does not change the answer the game
            // gets.
            post("purchase", body("productId", productId, "orderId", purchase.getOrderId(),
                    "receipt", purchase.getOriginalJson(), "signature", purchase.getSignature(),
                    "developerPayload", DeviceInfo.getCpBillingPara(activity)), null, null);
            // Kept locally until clearPayInfo, so checkIsPayInfoLeft can return it later.
            DeviceInfo.appendReceiptInfo(activity, purchase.getOriginalJson());
            // Consuming lets the same item be bought again. The result is only logged, so the 200
            // answer below is sent whether or not consumption succeeds.
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult result, String token) {
                            Log.d(TAG, "onConsumeResponse: " + result.getResponseCode());
                        }
                    });
            JSONObject answer = new JSONObject();
            put(answer, "status", 200, "receipt", purchase.getOriginalJson(), "signature", purchase.getSignature(),
                    "googleOrderId", purchase.getOrderId(), "productId", productId);
            // One answer per purchase, so a list of two purchases calls the listener twice.
            answerPurchase(answer.toString());
        }
    }

    private void answerPurchase(String result) {
        // Store answers that arrive before any purchaseItem call are dropped.
        if (purchaseListener != null) {
            purchaseListener.onUserPurchaseResult(result);
        }
    }

    public String checkIsPayInfoLeft() {
        return DeviceInfo.getReceiptInfo(activity);
    }

    public void clearPayInfo() {
        DeviceInfo.clearReceiptInfo(activity);
    }

    //-------------------Adjust---------------------//
    public void adjustPlayerEventCalledWithEventToken(String eventToken) {
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    public void adjustPlayerIapEventCalledWithEventTokenAndProductPriceAndCurrencyAndReceiptId(
            String eventToken, String price, String currency, String receiptId) {
        AdjustEvent event = new AdjustEvent(eventToken);
        // price must parse as a double, so "480" gives 480.0; text that is not a number throws
        // NumberFormatException to the caller.
        event.setRevenue(Double.parseDouble(price), currency);
        event.setOrderId(receiptId);
        Adjust.trackEvent(event);
    }

    //-------------------links---------------------//
    public void openHomePageUrl() {
        openUrl(R.string.galtevia_home_page_url);
    }

    public void openOfficialTwitterPageUrl() {
        openUrl(R.string.galtevia_official_twitter_page_url);
    }

    private void openUrl(int url) {
        // url is a string resource id; the address itself is read from resources.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(url))));
    }

    /** Opens the mail composer; the picture is attached when the path names a file. */
    public void openCSMail(String address, String subject, String content, String attachmentPic) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{address})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, content);
        File picture = new File(attachmentPic);
        // isFile is false for a missing path or a directory, and the mail then goes without an
        // attachment.
        if (picture.isFile()) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        }
        activity.startActivity(intent);
    }

    //-------------------server---------------------//
    /** A request body with the device and the user, and the given name-value pairs. */
    private JSONObject body(Object... pairs) {
        JSONObject body = new JSONObject();
        // Every request body starts with these three fields; a caller pair with the same name
        // overwrites one.
        put(body, "deviceId", DeviceInfo.getOrCreateDeviceId(activity),
                "realDeviceId", DeviceInfo.getRealDeviceId(activity),
                "userId", DeviceInfo.getUserId(activity));
        put(body, pairs);
        return body;
    }

    private static void put(JSONObject object, Object... pairs) {
        try {
            // pairs alternate name and value, with each even index a String name. An odd count
            // throws ArrayIndexOutOfBoundsException and a non-String name throws
            // ClassCastException; neither is caught here.
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, such as one for a NaN double, is logged and skips the pairs that
            // follow.
            Log.e(TAG, "put: " + e);
        }
    }

    /**
     * onAnswer and listener may each be null; reports and purchase uploads pass null for both.
     */
    private void post(String name, JSONObject body, final OnAnswer onAnswer, final GalteviaJPSDKCallbackListener listener) {
        HttpClient.httpPost(serverUrl + name, body.toString(), new NetworkCallback() {
            @Override
            public void onFinish(String response) {
                // The listener gets the server's text as it came, unless parsing or the OnAnswer
                // throws.
                String result = response;
                try {
                    JSONObject answer = new JSONObject(response);
                    if (onAnswer != null) {
                        onAnswer.onAnswer(answer);
                    }
                } catch (JSONException e) {
                    // Covers both a body that is not JSON and an OnAnswer that cannot read its
                    // fields; the listener then sees status -1 with the exception text.
                    result = status(-1, e.toString());
                }
                if (listener != null) {
                    listener.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "post " + name + ": " + e);
                if (listener != null) {
                    listener.onResult(status(-1, e.toString()));
                }
            }
        });
    }

    private static boolean isOk(JSONObject answer) {
        // optInt gives 0 when status is missing or not a number, so such an answer is never OK.
        return answer.optInt("status") == 200;
    }

    private static String status(int status, String msg) {
        // Builds an answer in the server's form: status(404, "x") gives an object with status 404
        // and msg "x".
        JSONObject answer = new JSONObject();
        put(answer, "status", status, "msg", msg);
        return answer.toString();
    }
}
