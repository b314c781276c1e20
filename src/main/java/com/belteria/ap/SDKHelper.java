/*
 * Bridges a Unity game to a native account, billing and analytics SDK reached through
 * activity.mGalteviaSDK, using only static members. Init must run first: it stores the activity
 * and context that almost every method dereferences, and it fixes the order of the update-server
 * addresses. Initialize then starts a one-minute timer whose task posts to the handler, which
 * sends a player heartbeat only after CY_LoginSuccessUpLoad has filled the four player fields.
 * Each call that hands the SDK a callback listener first shows a dialog. The listener then parses
 * the JSON result, normally reports to the Unity object "andriodObj" through
 * UnityPlayer.UnitySendMessage, and hides the dialog in a finally block.
 */
package com.belteria.ap;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galtevia.sdk.Utils.GalteviaJPSDKCallbackListener;
import com.galtevia.sdk.Utils.UserPurchaseCallbackListener;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKHelper {

    /**
     * Event tokens passed unchanged to adjustPlayerEventCalledWithEventToken: the account-regist
     * token by CY_RoleRegister and the tutorial token by CY_RoleTutorialComplete.
     */
    public final static String AdjustEventToken_AccountRegist ="YOUR_ADJUST_ACCOUNT_REGIST_TOKEN";
    public final static String AdjustEventToken_TutorialComplete = "YOUR_ADJUST_TUTORIAL_COMPLETE_TOKEN";
    public final static String AdjustEventToken_InAppBilling = "YOUR_ADJUST_IN_APP_BILLING_TOKEN";

    /**
     * Both ids go into the login payload built by CY_LoginCallBack as channelId and platformId,
     * and are also returned as they are by GetChannelId and GetPlatformId.
     */
    private final static String CHANNEL_ID = "5";
    private final static String Platform_ID = "7";
    /**
     * The page id fills the single %s in both format strings below. CY_OpenLobi uses the scheme
     * URL when LOBI_APP_PACKAGE has a launch intent, and the web URL otherwise.
     */
    private final static String LOBI_GAME_PAGE_ID = "songoftime";
    private final static String LOBI_APP_PACKAGE = "com.kayac.nakamap";
    private final static String LOBI_WEB_URL = "https://web.lobi.co/special/community-lp/%s";
    private final static String LOBI_URL_SCHEME = "lobi://game_community?gameId=%s";

    /**
     * Both fields are reassigned on every CY_GalteviaCopyTextToClipBoard call and are not read
     * anywhere else.
     */
    private static ClipboardManager cm;
    private static ClipData mClipData;

    /**
     * Maps each build kind to its lowercase string; now_ci_type holds DIS, so GetCIType returns
     * "dis".
     */
    enum CI_TYPE
    {
        DEBUG("debug"),
        DEV("dev"),
        DIS("dis");

        private final String mType;

        private CI_TYPE(final String type) {
            mType = type;
        }

        public String GetString() { return mType; }
    }

    /**
     * toString returns the stored address, so the enum constants can be used directly where a URL
     * string is needed, as now_update_addr1 and now_update_addr2 do.
     */
    enum SERVER_ADDR
    {
        Andorid_1("http://10.1.1.141:8083/LoginServer/GetLoginServer/"),
        Andorid_2("http://10.1.1.141:8083/LoginServer/GetLoginServer/"),

        Multi_1("http://10.1.1.141:8083/LoginServer/GetLoginServer/"),
        Multi_2("http://10.1.1.141:8083/LoginServer/GetLoginServer/"),

        Debug_1("https://dev.login.example:4040/LoginServer/GetLoginServer/"),
        Debug_2("https://dev.login.example:4040/LoginServer/GetLoginServer/");

        private final String addr;

        private SERVER_ADDR(final String ad) {
            addr = ad;
        }

        @Override
        public String toString() {
            return addr;
        }
    }

    /**
     * Numeric SDK codes; the sequence skips 4. GetNowSDKType reports the code held in
     * now_sdk_type, which is Japan, 7.
     */
    enum NOW_SDK_TYPE
    {
        BiliAndroid(1),
        BiliMulti(2),
        YYB(3),
        Efun(5),
        Rastar(6),
        Japan(7);

        private final int mType;

        private NOW_SDK_TYPE(final int type) {
            mType = type;
        }

        public int GetInt() {
            return mType;
        }
    }

    /**
     * Pool that GetRandomAddr draws from without repeats. It must hold at least
     * nowUpdateAddrs.length entries, or Random.nextInt gets a bound of zero or less and throws
     * IllegalArgumentException.
     */
    private static String[] addrs = {
            "https://line1.login.example/LoginServer/GetLoginServer/",
            "https://line2.login.example/LoginServer/GetLoginServer/"
    };

    /**
     * Filled by GetRandomAddr inside Init; both slots are null until then, and so are the values
     * returned by GetNowUpdateAddr1 and GetNowUpdateAddr2.
     */
    private static String[] nowUpdateAddrs = new String[2];

    /**
     * Assigned only in Init. Any method that reads context or activity throws NullPointerException
     * if it is called before Init.
     */
    private static Context context;
    private static UnityPlayerNativeActivity activity;


    private static String TAG = "Galtevia";
    /**
     * Set from the "userId" of a successful login result and used as createToken's user part; it
     * stays empty until a login succeeds.
     */
    private static String userID = "";

    /**
     * These four heartbeat fields stay empty until CY_LoginSuccessUpLoad fills them, and the
     * handler skips the heartbeat while any of them is empty.
     */
    public static String newtoken = "";
    public static String CurrentAppVersion = "";
    public static String GameServerId = "";
    public static String GameUserId = "";
    public static String GameUserRoleId = "";
    /**
     * Holds the one task below. A TimerTask can be scheduled only once, so a second Initialize
     * call throws IllegalStateException.
     */
    public static Timer timer = new Timer();
    /**
     * FinishGame finishes the activities in this list, starting from the last one in it.
     */
    public static List<Activity> AllActivityList = new ArrayList<>();

    //现在的地址
    public static String now_update_addr1 = SERVER_ADDR.Debug_1.toString();
    /**
     * The two public fields keep the Debug pair's address. GetNowUpdateAddr1 and GetNowUpdateAddr2
     * do not read them; those return the randomly ordered nowUpdateAddrs instead.
     */
    public static String now_update_addr2 = SERVER_ADDR.Debug_2.toString();

    //现在使用的sdk类型
    public static int now_sdk_type = NOW_SDK_TYPE.Japan.GetInt();

    public static String now_ci_type = CI_TYPE.DIS.GetString();

    /**
     * Built without a Looper argument, so it binds to the Looper of whichever thread runs this
     * class's static initialization, and that thread must have one. Messages posted by the timer
     * thread are handled on that thread.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Log.d(TAG,"handleMessage: "+CurrentAppVersion.length() + "  "+GameServerId.length() + 
            "  "+GameUserId.length() +"  " + GameUserRoleId.length());
            // Only what == 2 is acted on; that is the value the timer task sends, and any other
            // message is ignored after logging.
            switch (message.what) {
                case 2:
                // Example: before CY_LoginSuccessUpLoad runs, all four lengths are 0, so every
                // tick only logs and breaks without calling the SDK.
                if(CurrentAppVersion.length() == 0 || GameServerId.length() == 0
                    || GameUserId.length() == 0 ||GameUserRoleId.length() == 0)
                {
                    break;
                }
                Log.d(TAG,"handleMessage: ");
                activity.mGalteviaSDK.galteviaPlayerHeartBeat(CurrentAppVersion,GameServerId,GameUserId,GameUserRoleId);
                break;
            }
        }

    };


    /**
     * Runs on the Timer's background thread. It does not call the SDK itself but posts a message,
     * so the heartbeat runs on the handler's thread.
     */
    static TimerTask task = new TimerTask() {
        public void run() {
            Log.d(TAG,"run: ");
            Message message = new Message();
            message.what = 2;
            SDKHelper.handler.sendMessage(message);
            Log.d(TAG,"run end ");
        }
    };

    public static void FinishGame()
    {

        // Iterates over a snapshot, so any change to AllActivityList while activities finish does
        // not disturb the loop.
        List<Activity> temp = new ArrayList<>();
        temp.addAll(AllActivityList);
        int count = temp.size();

        //关闭所有存在的的Activity
        for (int index = count - 1 ; index >= 0 ; index--)
        {
            // Walks from the last index down to 0, so the most recently added activity is finished
            // first; System.exit then ends the process.
            temp.get(index).finish();
        }

        //关闭游戏自身
        System.exit(0);
    }


    public static String GetNowUpdateAddr1()
    {
        // Index 0 of the order chosen by GetRandomAddr; the result is null before Init.
        return nowUpdateAddrs[0];
    }

    public static String GetNowUpdateAddr2()
    {
        return nowUpdateAddrs[1];
    }

    public static int GetNowSDKType()
    {
        return now_sdk_type;
    }

    public static String GetCIType()
    {
        return  now_ci_type;
    }

    public static String GetVersion()
    {
        PackageManager  packageManager = activity.getPackageManager();

        // Returned if the package lookup throws NameNotFoundException; the exception is only
        // printed.
        String version_name = "0.0.1";
        try {
            version_name = packageManager.getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return  version_name;
    }

    public static void GetRandomAddr()
    {
        // Works on a clone because the inner loop shifts entries left, and addrs must stay intact
        // for later Init calls.
        String[] fullNums = addrs.clone();
        // Example with two addresses A and B: if nextInt(2) gives 0, slot 0 gets A and B shifts to
        // index 0, then nextInt(1) gives 0 and slot 1 gets B. If it gives 1, the slots end up B,
        // A. Either way both addresses are used, in random order.
        Random r = new Random();
        // 循环n次，每次挑选一个数到nums中
        for(int i=0; i<nowUpdateAddrs.length; i++) {
            // 生成【0，fullNums.length-i)】之间的随机数
            int index = r.nextInt(fullNums.length-i);
            // 获取随机索引上的数，放到nums中
            nowUpdateAddrs[i] = fullNums[index];
            // 删除fullNums中随机索引上的数，后边的数整体前移一位
            for(int j=index;j<fullNums.length-i-1;j++) {
                // Shifting drops the picked entry from the first length minus i positions, so the
                // next pick cannot return it again.
                fullNums[j] = fullNums[j+1];
            }
        }
    }

    public static String createToken(String androidId,String userid) {
        // The string to hash is "jp", then the user id, then the current date as yyyy-MM-dd, then
        // the Android id, joined with no separators.
        String token = "jp"+userid;
        // 获取当前时间
        Date date=new Date(System.currentTimeMillis());
        // 输出时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Uses the device clock in the default time zone, so the same user and device get a new
        // token after local midnight.
        token = token + format.format(date) ;
        token = token + androidId;

        // 获取 MD5 加密算法
        try {
            // MD5 yields 16 bytes, which the loop turns into 32 lowercase hex characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(token.getBytes());
            StringBuilder stringBuilder = new StringBuilder();
            for(int i = 0;i<bytes.length;i++){
                // Masking stops sign extension: the byte -5 becomes 251, and toHexString gives
                // "fb" rather than "fffffffb".
                int temp = bytes[i] & 0xff; //取字节md5的低8位有效值
                String stemp = Integer.toHexString(temp);
                // Values below 16 produce a single hex digit, so a 0 is written first: 11 gives
                // "b", which is written as "0b". This keeps every byte at two characters.
                if(stemp.length()<2){
                    stringBuilder.append(0); //如果遇到1位16进制字符，就在字节缓冲区插入一个0 凑齐8位。 比如  b 变为 0b
                }
                stringBuilder.append(stemp);
            }
            Log.d(TAG, "MD5: is computed");
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above; callers receive null instead of a
        // token.
        return null;
    }

    public static void Init(UnityPlayerNativeActivity acty, Context ctx)
    {
        Log.d(TAG,"Init: ");
        context = ctx;
        activity = acty;
        // The address order is drawn once per Init call, and Initialize does not change it.
        GetRandomAddr();

    }

    public static void Initialize()
    {
        Log.d(TAG,"Initialize: ");
        // First run has no delay, then the task repeats every 60000 ms, which is one minute.
        timer.schedule(task,0, 60000);
    }

    public  static  String getAppName() {
        // Stays null if the package is not found or getPackageInfo returns null.
        String appName = null;
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            if (packageInfo != null) {
                appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    public static void CY_Login(String code)
    {
        Log.d(TAG,"CY_Login: the code is "+code);
        int type;
        // A null code makes the String switch throw NullPointerException. Codes "1", "2" and "3"
        // become 0, 1 and 2 for guest login, the Twitter route and the Facebook route.
        switch (code) {
            case "1":
                type = 0;
                break;
            case "2":
                type = 1;
                break;
            case "3":
                type = 2;
                break;
            // Any other code becomes -1, which shows no dialog and makes no SDK call.
            default:
                type = -1;
        }
        switch (type) {
            case 0:
                //guest_login
                activity.ShowDiaLog();
                Log.d(TAG,"CY_Login: is guestLogin");
                // The dialog shown just above stays up until CY_LoginCallBack hides it in its
                // finally block; the three routes below share that callback.
                activity.mGalteviaSDK.guestLogin(new GalteviaJPSDKCallbackListener() {
                    @Override
                    public void onResult(String result) {
                        CY_LoginCallBack(result);
                    }
                });
                break;
            case 1: {
                activity.ShowDiaLog();
                Log.d(TAG, "CY_Login: is twitterLogin");
                activity.mGalteviaSDK.twitterMigrate(new GalteviaJPSDKCallbackListener() {
                    @Override
                    public void onResult(String result) {
                        CY_LoginCallBack(result);
                    }
                });
              }
              break;
            case 2: {
                activity.ShowDiaLog();
                Log.d(TAG, "CY_Login: is FBLoing");
                activity.mGalteviaSDK.facebookMigrate(new GalteviaJPSDKCallbackListener() {
                    @Override
                    public void onResult(String result) {
                        CY_LoginCallBack(result);
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * Shared result handler for guest, Twitter, Facebook and migrate logins. On status 200 it
     * sends "LoginBack" with a JSON payload; on any other status it sends "LoginBackFailed" with
     * the status text.
     */
    public static void CY_LoginCallBack(String result)
    {
        Log.d(TAG, "CY_LoginCallBack: ");
        try {
            JSONObject obj = new JSONObject(result);
            JSONObject send_data = new JSONObject();
            // A result missing "status", or one that is not valid JSON, throws JSONException. It
            // is caught below, so Unity gets no message, although finally still hides the dialog.
            if (obj.getInt("status") == 200) {
                JSONObject json_data = obj.getJSONObject("data");
                // userID is stored before the payload is built because createToken reads it as its
                // user part.
                userID = json_data.get("userId").toString();
                Log.d(TAG, "status:" + obj.get("status") + ", userId:" + json_data.get("userId") + ", message:" + obj.get("msg"));
                // Inner catch: a failure while building or sending the payload is only printed,
                // and neither message reaches Unity.
                try {
                    Log.d(TAG,"token is created");
                    send_data.put("platformId", Platform_ID);
                    send_data.put("channelId", CHANNEL_ID);
                    send_data.put("uid", json_data.get("userId"));
                    // createToken returns null if hashing fails. Android's org.json put removes
                    // the mapping for a null value, so the payload would then have no access_token
                    // key.
                    send_data.put("access_token", createToken(activity.androidID,userID));
                    // A fixed placeholder string, not a real time value.
                    send_data.put("timestamp", "no");
                    // Sends whatever token the activity holds at this moment.
                    send_data.put("pushRegisterId",activity.token);
                    UnityPlayer.UnitySendMessage("andriodObj", "LoginBack", send_data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                UnityPlayer.UnitySendMessage("andriodObj", "LoginBackFailed", obj.get("status").toString());
                Log.d(TAG, "status:" + obj.get("status") + ", message:" + obj.get("msg"));
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including parse failures, so the dialog never stays up after a
            // callback.
            activity.HideDiaLog();
        }
    }

    public static void CY_MigrateLogin(String id, String pass)
    {

        Log.d(TAG, "CY_MigrateLogin: ");
        activity.ShowDiaLog();
        // Reuses CY_LoginCallBack, so Unity receives the same LoginBack or LoginBackFailed
        // messages as the other sign-in routes.
        activity.mGalteviaSDK.migratedevice(id, pass, new GalteviaJPSDKCallbackListener() {
            @Override
            public void onResult(String result) {
                CY_LoginCallBack(result);
            }
        });
    }

    public static boolean CY_MigratePsd() {
        // Synchronous: no dialog is shown and nothing is sent to Unity.
        return activity.mGalteviaSDK.isPasswordSet();
    }

    public static void CY_SetMigratePass(String pass1,String pass2)
    {

        Log.d(TAG, "CY_SetMigratePass:");
        activity.ShowDiaLog();
        activity.mGalteviaSDK.setMigratePass(pass1, pass2, new GalteviaJPSDKCallbackListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Log.d(TAG, "status:" + obj.get("status") + ", message:" + obj.get("msg"));
                    // Forwards the raw result whatever its status, so the Unity side has to read
                    // "status" itself. A parse failure sends nothing.
                    UnityPlayer.UnitySendMessage("andriodObj", "GalteviaIsSetMigratePassSuccess", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    activity.HideDiaLog();
                }
            }
        });
    }

    public static void LogOut()
    {
        Log.d(TAG,"LogOut:");
        activity.mGalteviaSDK.userLogout();
        // Sent right after userLogout returns, with an empty payload and no check of any outcome.
        UnityPlayer.UnitySendMessage("andriodObj", "LogOutBack", "");
    }

    /**
     * Queries isTwitterBind twice, once for the log line and once for the return value.
     */
    private static boolean CY_isGalteviaTwitterBind(){
        Log.d(TAG,"CY_isGalteviaTwitterBind: "+activity.mGalteviaSDK.isTwitterBind());
        return activity.mGalteviaSDK.isTwitterBind();
    }

    public static void CY_Twitter()
    {

        Log.d(TAG, "bind CY_Twitter");
        activity.ShowDiaLog();
        activity.mGalteviaSDK.bindTwitter(new GalteviaJPSDKCallbackListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Log.d(TAG, "status:"+obj.get("status")+", message:"+obj.get("msg"));
                    // The raw result is passed through as for the other bind calls; success and
                    // failure share this message name.
                    UnityPlayer.UnitySendMessage("andriodObj", "GalteviaTwitterSuccess", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    activity.HideDiaLog();
                }
            }
        });
    }

    public static void CY_UnBingTwitter()
    {
        Log.d(TAG,"CY_UnBingTwitter: ");
        activity.ShowDiaLog();
        activity.mGalteviaSDK.unbindTwitter(new GalteviaJPSDKCallbackListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Log.d(TAG,"status:"+obj.get("status")+", message:"+obj.get("msg"));
                    // The raw result goes to Unity unchanged; the method name alone does not mean
                    // success.
                    UnityPlayer.UnitySendMessage("andriodObj", "GalteviaUnBingTwitterSuccess", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    activity.HideDiaLog();
                }
            }
        });
    }

    public static void CY_TwitterShare(String imagePath,String message,String tags){
        Log.d(TAG, "CY_TwitterShare: ");
        Uri uri = Uri.fromFile(new File(imagePath));
        activity.mGalteviaSDK.twitterShareMsgTagsAndImage(message,tags,uri);
    }

    public static boolean CY_isGalteviaFBBind()
{
    // Like the Twitter check, the SDK is queried once for the log and once for the return value.
    Log.d(TAG,"CY_isGalteviaFBBind: "+activity.mGalteviaSDK.isFacebookBind());
   return activity.mGalteviaSDK.isFacebookBind();
}

    public static void CY_FBBind()
    {
        Log.d(TAG,"CY_FBBind: ");
        activity.ShowDiaLog();
        activity.mGalteviaSDK.bindFacebook(new GalteviaJPSDKCallbackListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Log.d(TAG, "status:"+obj.get("status")+", message:"+obj.get("msg"));
                    // Unity receives the unparsed result under a success-named method, whatever
                    // the status.
                    UnityPlayer.UnitySendMessage("andriodObj", "GalteviaFBSuccess", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    activity.HideDiaLog();
                }
            }
        });
    }
    public static void CY_FBUnbind()
    {
        Log.d(TAG,"CY_FBUnbind: ");
        activity.ShowDiaLog();
        activity.mGalteviaSDK.unbindFacebook(new GalteviaJPSDKCallbackListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Log.d(TAG, "status:"+obj.get("status")+", message:"+obj.get("msg"));
                    // Same pass-through pattern: the status inside result decides the outcome.
                    UnityPlayer.UnitySendMessage("andriodObj", "GalteviaFBUnbindSuccess", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    activity.HideDiaLog();
                }
            }
        });
    }

    public static void CY_FBShare(String imagePath,String message,String tags) {
        Log.d(TAG, "CY_FBShare: ");
        activity.ShowDiaLog();
        // The tags argument is not passed on; only message and the image URI reach the SDK.
        Uri uri = Uri.fromFile(new File(imagePath));
        activity.mGalteviaSDK.facebookShareMsgTagsAndImage(message, uri, new GalteviaJPSDKCallbackListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // Reduces the result to "success" for status 200 and "failed" for every other
                    // status, so the detail in the result is not forwarded.
                    if (obj.getInt("status") == 200) {
                        UnityPlayer.UnitySendMessage("andriodObj", "RastarShareBack", "success");
                        Log.d(TAG, "Demo facebook share ok:status:" + obj.get("status") + ", message:" + obj.get("msg"));
                    } else {
                        UnityPlayer.UnitySendMessage("andriodObj", "RastarShareBack", "failed");
                        Log.d(TAG, "facebook share failed result:status:" + obj.get("status") + ", message:" + obj.get("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    activity.HideDiaLog();
                }

            }
        });
    }

    //账号转移
    public static void CY_MigrateID()
    {
        Log.d(TAG,"CY_MigrateIDLogin: ");
        activity.ShowDiaLog();
        activity.mGalteviaSDK.getMigrateId(new GalteviaJPSDKCallbackListener() {
            @Override
            public void onResult(String result) {
                JSONObject send_data = new JSONObject();
                try {
                    JSONObject obj = new JSONObject(result);
                    // On status 200 the payload carries status, msg and migrateId; otherwise only
                    // status and msg.
                    if(obj.getInt("status") == 200){
                        JSONObject json_data = obj.getJSONObject("data");
                        Log.d(TAG, "status:"+obj.get("status")+", migrateId:"+json_data.get("migrateId")+", message:"+obj.get("msg"));
                        send_data.put("status",obj.get("status"));
                        send_data.put("msg",obj.get("msg"));
                        send_data.put("migrateId",json_data.get("migrateId"));

                        UnityPlayer.UnitySendMessage("andriodObj", "GalteviaGetMigrateIdSuccess",send_data.toString());
                    }else {
                        Log.d(TAG, "status:"+obj.get("status")+", message:"+obj.get("msg"));
                        send_data.put("status",obj.get("status"));
                        send_data.put("msg",obj.get("msg"));
                        // Both branches call the same Unity method, so the receiver has to tell
                        // them apart by status or by whether migrateId is present.
                        UnityPlayer.UnitySendMessage("andriodObj", "GalteviaGetMigrateIdSuccess",send_data.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    activity.HideDiaLog();
                }
            }
        });
    }

    //-------------------agreement---------------------//
    /**
     * open homepage
     */
    public static void CY_GalteviaOpenHomePageUrl() {
        Log.d(TAG, "CY_GalteviaOpenHomePageUrl: ");
        activity.mGalteviaSDK.openHomePageUrl();
    }

    /**
     * open twitter official page
     */
    public static void CY_GalteviaOpenOfficialTwitterPageUrl() {
        Log.d(TAG, "CY_GalteviaOpenOfficialTwitterPageUrl: ");
        activity.mGalteviaSDK.openOfficialTwitterPageUrl();
    }

    /**
     * send email
     */
    public static void CY_GalteviaOpenCSMail(String address,String subject,String content,
                                            String attachmentPic) {
        // Any exception from the SDK is printed and swallowed, so the caller cannot tell that the
        // mail did not open.
        try {
            activity.mGalteviaSDK.openCSMail(address,subject,content,attachmentPic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
      //--------------compliance---------------//
    /**
     * user compliance: is the in-app billing age limit on
     */
    public static boolean CY_IsInAppBillingAgeLimitOn() {
        Log.d(TAG, "CY_IsInAppBillingAgeLimitOn: ");
        // Synchronous pass-through with no dialog.
        return activity.mGalteviaSDK.isInAppBillingAgeLimitOn();
    }

    public static boolean CY_IsBirthdaySet() {
        Log.d(TAG, "CY_IsBirthdaySet: ");
        // The SDK is queried twice, once here for the log and once for the return value.
        Log.d(TAG,"CY_IsBirthdaySet: the "+activity.mGalteviaSDK.isBirthdaySet());
        return activity.mGalteviaSDK.isBirthdaySet();
    }

    /**
     * set birthday
     */
    public static void CY_SetBirthday(String birthday){
        Log.d(TAG, "CY_SetBirthday: ");
        activity.ShowDiaLog();
        activity.mGalteviaSDK.setBirthday(birthday, new GalteviaJPSDKCallbackListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Log.d(TAG, "status:"+obj.get("status")+", message:"+obj.get("msg"));
                    // Raw result forwarded as it is; a parse failure sends nothing to Unity.
                    UnityPlayer.UnitySendMessage("andriodObj", "GalteviaSetBirthdaySuccess", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    activity.HideDiaLog();
                }
            }
        });
    }

    /**
     * check player could buy a product with paymentAmount
     */
    public static void CY_IsInChargeLimit(String paymentAmount)
    {
        Log.d(TAG,"CY_IsInChargeLimit: ");
        activity.ShowDiaLog();
        // paymentAmount must be a decimal integer string. Long.parseLong throws
        // NumberFormatException to the caller otherwise, and the listener is never registered.
        activity.mGalteviaSDK.isInChargeLimit(Long.parseLong(paymentAmount), new GalteviaJPSDKCallbackListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Log.d(TAG, "status:"+obj.get("status")+", message:"+obj.get("msg"));
                    UnityPlayer.UnitySendMessage("andriodObj", "GalteviaIsInChargeLimitSuccess", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    activity.HideDiaLog();
                }
            }
        });
    }
    //-------------------billing------------------//
    /**
     * pay
     */
    public static void Pay(String productId,String developerPayload) {
        Log.d(TAG,"Pay: ");
        activity.ShowDiaLog();
        Log.d(TAG, "Pay: the id and para is "+productId + "   "+developerPayload);
        activity.mGalteviaSDK.purchaseItem(productId, developerPayload, new UserPurchaseCallbackListener() {
            @Override
            public void onUserPurchaseResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    Log.d(TAG, "onUserPurchaseResult: the status is "+obj.get("status"));
                    // Status 200 is a purchase, 300 sends "PayError", and every other status sends
                    // "PayFailed"; the last branch is logged as a cancelled purchase.
                    if(obj.getInt("status") == 200){
                        Log.d(TAG, "购买成功"+"   status:"+obj.get("status")+", receipt:"+obj.get("receipt")+", signature:"
                                +obj.get("signature")+", googleOrderId:"+obj.get("googleOrderId")+", productId:"+obj.get("productId"));
                        UnityPlayer.UnitySendMessage("andriodObj", "GalteviaPaySuccess",result);
                        // A second message carries only googleOrderId as text. A missing key
                        // throws JSONException after the first message has already been sent.
                        UnityPlayer.UnitySendMessage("andriodObj", "GalteviaPaySuccessUpLoadEvent",obj.get("googleOrderId").toString());
                    }else if(obj.getInt("status") == 300){
                        Log.d(TAG, "购买失败"+"   status:"+obj.get("status")+", message:"+obj.get("msg"));
                        UnityPlayer.UnitySendMessage("andriodObj", "PayError",obj.get("status").toString());
                    }else{
                        Log.d(TAG, "取消购买"+"   status:"+obj.get("status")+", message:"+obj.get("msg"));
                        UnityPlayer.UnitySendMessage("andriodObj", "PayFailed",obj.get("status").toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    activity.HideDiaLog();
                }
            }
        });
    }

    /**
     * do player have any payInfo left?
     */
    public static String CY_CheckIsPayInfoLeft(){
        Log.d(TAG,"CY_CheckIsPayInfoLeft: ");
        // Returns the SDK's string directly; no dialog and no Unity message.
        return activity.mGalteviaSDK.checkIsPayInfoLeft();
    }

    //-------------Other-------------//
    /**
     * get application name
     */
    public static String CY_GetPackageName()
    {
        // Returns the app's display label from getAppName, not the package name, and can be null.
        return getAppName();
    }

    public static void CY_ClearPayInfo(){
        Log.d(TAG, "CY_ClearPayInfo: ");
        // Synchronous call with nothing reported back to Unity.
        activity.mGalteviaSDK.clearPayInfo();
    }

    public static void CY_RoleRegister()
    {
        Log.d(TAG, "RoleRegister: ");
        activity.mGalteviaSDK.adjustPlayerEventCalledWithEventToken(AdjustEventToken_AccountRegist);
    }

    public static void CY_RoleTutorialComplete()
    {
        Log.d(TAG, "RoleTutorialComplete: ");
        activity.mGalteviaSDK.adjustPlayerEventCalledWithEventToken(AdjustEventToken_TutorialComplete);
    }

    public static void CY_RolePay(String eventToken,String price,String receiptId)
    {
        Log.d(TAG, "RolePay: "+eventToken+", mount: " +price+", id = "+receiptId);
        // The currency is fixed as "JPY"; the price string is passed through without parsing.
        activity.mGalteviaSDK.adjustPlayerIapEventCalledWithEventTokenAndProductPriceAndCurrencyAndReceiptId(eventToken,price,"JPY",receiptId);
    }
    public static void CY_GalteviaAdjustUpLoad(String infoID)
    {
        Log.d(TAG,"CY_GalteviaAdjustUpLoad: "+infoID);
        // The event token comes straight from the caller instead of from the constants above.
        activity.mGalteviaSDK.adjustPlayerEventCalledWithEventToken(infoID);
    }

    public static void CY_OperationUpLoad(String code,String appVersion,String serverId,String userId,String roleId)
    {
        Log.d(TAG, "CY_OperationUpLoad: the code is "+code);
        int operation_type;
        // Codes "1" to "4" map to register, login, tutorial begin and tutorial complete. Any other
        // code maps to -1, which calls nothing. These calls do not set the heartbeat fields.
        switch (code) {
            case "1":
                operation_type = 0;
                break;
            case "2":
                operation_type = 1;
                break;
            case "3":
                operation_type = 2;
                break;
            case "4":
                operation_type = 3;
                break;
            default:
                operation_type = -1;
        }
        switch (operation_type)
        {
            case 0:
                //regist
                activity.mGalteviaSDK.galteviaPlayerRegist(appVersion,serverId,userId,roleId);
                break;
            case 1:
                //login
                activity.mGalteviaSDK.galteviaPlayerLogin(appVersion,serverId,userId,roleId);
                break;
            case 2:
                //begin tutorial
                activity.mGalteviaSDK.galteviaPlayerTutorialBegin(appVersion,serverId,userId,roleId);
                break;
            case 3:
                activity.mGalteviaSDK.galteviaPlayerTutorialComplete(appVersion,serverId,userId,roleId);
            default:
                break;
        }
    }

    public static void CY_PlayerLevelUpUpLoad(String levelStr,String appVersion,
                                              String serverId,String userId,String roleId)
    {
        Log.d(TAG,"CY_PlayerLevelUpUpLoad: ");
        // The level string goes last, after the four player fields, unlike its position in this
        // method's own parameters.
        activity.mGalteviaSDK.galteviaPlayerLevelup(appVersion, serverId, userId, roleId,levelStr);
    }

    public static void CY_GalteviaPlayerBilling(String itemId,String appVersion,
                                               String serverId,String userId,String roleId,
                                               String amount,String payInfo,String levelID)
    {
        Log.d(TAG,"CY_PlayerBilling: ");
        // amount must parse as a long, or NumberFormatException reaches the caller. The currency
        // is fixed as "JPY".
        activity.mGalteviaSDK.galteviaPlayerBilling(itemId,appVersion, serverId,userId,roleId,Long.parseLong(amount),"JPY",payInfo,levelID);
    }

    public static void CY_LoginSuccessUpLoad(String appVersion,String serverId,String userId,String roleId)
    {
        Log.d(TAG,"CY_LoginSuccessUpLoad: ");
        // Storing all four values enables the heartbeat from the next timer tick on; an empty
        // argument keeps it disabled.
        CurrentAppVersion = appVersion;
        GameServerId = serverId;
        GameUserId = userId;
        GameUserRoleId = roleId;
        Log.d(TAG,"CY_LoginSuccessUpLoad: "+CurrentAppVersion + "  "+GameServerId +"  "+GameUserId + "  "+GameUserRoleId);
    }

    public static String CY_GetCDNResourcesUrl()
    {
        Log.d(TAG,"CY_GetCDNResourcesUrl: ");
        // Returns a fixed URL with no lookup.
        return "https://cdn.game.example/Data/CDN_Resources_3/";
    }

    public static String CY_GetCDNResourcesSize()
    {
        Log.d(TAG,"CY_GetCDNResourcesSize: ");
        // Returns a fixed string with a comma group separator, so a caller that parses it as a
        // number must handle the comma.
        return "1,013.90";
    }

    public static void CY_OpenLobi()
    {
        Log.d(TAG,"CY_OpenLobi: ");
        // A non-null launch intent means the package is installed. Example: if it is missing, the
        // %s in the web URL is filled with the page id instead of the scheme URL.
        String url = context.getPackageManager().getLaunchIntentForPackage(LOBI_APP_PACKAGE) == null
                ? String.format(LOBI_WEB_URL, LOBI_GAME_PAGE_ID)
                : String.format(LOBI_URL_SCHEME, LOBI_GAME_PAGE_ID);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Uses the context stored by Init, with no options bundle.
        ContextCompat.startActivity(context, intent, null);
    }
    public static void CY_GalteviaCopyTextToClipBoard(String text)
    {
        // Replaces the current primary clip with a plain-text clip whose label is null.
        Log.d(TAG,"CY_GalteviaCopyTextToClipBoard: ");
        // 创建剪贴板管理器对象
        cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建ClipData对象
        mClipData = ClipData.newPlainText(null, text);
        cm.setPrimaryClip(mClipData);
    }


    // JPUSH
    public static void ActJPush(String... args) {
        // Only logs; the arguments are ignored.
        Log.d("JPush", "ActJPush end");
    }

    public static void CheckHasLogin() {
    }

    public static void Register() {
    }

    public static void OpenLoginUI() {
    }

    public static void ActJPushInner(int act, int hour, String key, String code) {
    }

    public static void AddLocalNotification(String _builderId, String _title, String _content, String _type, String _timeLeftSeconds, String _day) {
        // Nothing is scheduled; the method only logs. The parse calls still throw
        // NumberFormatException if _builderId, _timeLeftSeconds or _day is not numeric.
        Log.d("biliAndroid", "AddLocalNotification  _title: " + _title);
        Log.d("biliAndroid", "_content: " + _content);
        Log.d("biliAndroid", "_extras: " + _type);
        Log.d("biliAndroid", "builderId: " + Integer.parseInt(_builderId));
        Log.d("biliAndroid", "notificationId: " + Long.parseLong(_timeLeftSeconds));
        Log.d("biliAndroid", "notificationTime: " + Long.parseLong(_day));
        Log.d("biliAndroid", "AddLocalNotification  _title  end");
    }

    public static void RemoveLocalNotification(String _id) {
        // Only logs the id; no notification is touched.
        Log.d("biliAndroid", "RemoveLocalNotification: _id = " + _id);
        Log.d("biliAndroid", "RemoveLocalNotification  end");
    }

    public static void ClearAllNotifications() {
        Log.d("biliAndroid", "ClearAllNotifications start");
        Log.d("biliAndroid", "ClearAllNotifications end");
    }

    public static String GetChannelId() {
        // Returns the same constant that CY_LoginCallBack sends as channelId.
        return CHANNEL_ID;
    }

    public static String GetPlatformId() {
        // Returns the same constant that CY_LoginCallBack sends as platformId.
        return Platform_ID;
    }

    public static void TrackEvent(String str, String str1, String str2, String str3, String str4, String str5, String str6) {
    }

    public static void EventTrack(String str) {
    }

    private static void checkPhoneValid(String str, String str1, String str2) {
    }

    private static void bindPhone(String str, String str2) {
    }

    public static void CheckIsRealNameAuth() {
    }

    public static void BindPhone(String str, String str1, String str2, String str3) {
    }

    public static void MemberCenter(String str, String str1, String str2, String str3, String str4, String str5) {
    }

    public static void RoleLogin(String str, String str1, String str2, String str3, String str4, String str5) {

    }

    public static void CreateRole(String str, String str1) {
        // Only logs; both arguments are ignored.
        Log.d("biliAndroid", "CreateRole");
    }

    public static void LoadInServer(String str, String str1) {
        // Only logs its two arguments.
        Log.d("biliAndroid", "LoadInServer: " + str + " " + str1);
    }

    public static void GetUserInfo() {
    }

    public static void ServiceCenter() {
    }


    public static void Rastar_FlowWindow() {
    }

    public static void ExitGame() {
    }

    public static void SwitchAccount() {
    }

    public static void PlatformEntity(String str, String str1, String str2, String str3, String str4, String str5, String str6) {
    }

    public static void push(int i, String str, String str1, int i2, boolean z) {
    }

    public static void LocalPush(String str, String str1, String str2, int i, String str3) {
    }

    public static void GuildPush(String str, String str1, String str2, String str3, String str4, String str5, String str6, boolean z, boolean z2) {
    }

    public static void GlobalPush(String str, String str1, String str2) {
    }

    public static String GetPushRegisterId() {
        return "";
    }

    public static void Rastar_ShareImg(String str) {
    }
    
    public static void PayProductDetail(String[] strArr) {
    }

    public static void PayCheckOrder(String str, String str1, String str2, String str3, String str4) {
    }
}
