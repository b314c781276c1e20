/*
 * Stores and derives device identifiers and SDK state in the private "GalteviaSDK"
 * SharedPreferences file, with one key per value. getOrCreateDeviceId keeps a random id.
 * getRealDeviceId builds a hashed id from a Build-based id and a network interface MAC address,
 * then caches it under GalteviaRealDeviceID so later calls skip the derivation. The other public
 * methods are setters and getters over fixed Galtevia* keys or prefixed flag keys, and the getters
 * return false or an empty string for keys never written. Every write uses apply, so it is visible
 * in memory at once and reaches disk later.
 */
package com.galtevia.sdk.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Device identifiers and SDK state, all kept in the "GalteviaSDK" shared preferences file.
 */
public class DeviceInfo {

    // Pseudo id built from the lengths of the Build fields plus the serial
    private static  String computeHardwareId(){
        // Each Build field adds one digit, its length modulo 10, after the fixed prefix: a BRAND
        // of length 7 adds "7" and a MODEL of length 12 adds "2". The string is the prefix plus 13
        // digits, and it is equal on any two devices whose field lengths agree.
        String hwId = "35" +
                Build.BOARD.length()%10+ Build.BRAND.length()%10 +
                Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
                Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
                Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
                Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
                Build.TAGS.length()%10 + Build.TYPE.length()%10 +
                Build.USER.length()%10 ;
        try{
            // SERIAL is read by reflection, so a missing field, a failing read or a null value
            // lands in the catch below instead of failing the call.
            String serialRealHWId= android.os.Build.class.getField("SERIAL").get(null).toString();
            // The two int hash codes become the high and low 64-bit halves of the UUID, so the
            // dashed UUID string depends only on the digit string and the serial.
            return new UUID(hwId.hashCode(), serialRealHWId.hashCode()).toString();
        }
        catch(Exception e){
            // Without a readable serial, the low half comes from a constant string, so the id
            // depends on the Build digits alone.
            return new UUID(hwId.hashCode(), "serial".hashCode()).toString();
        }

    }

    /**
     * Returns the stored id. When the stored value is missing or empty, it makes a random UUID
     * with dashes removed (32 hex characters) and saves it. clearUserData leaves this key
     * untouched.
     */
    public static String getOrCreateDeviceId(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        String deviceID = prefs.getString("GalteviaDeviceID", "");
        if (deviceID.length() == 0) {
            deviceID = UUID.randomUUID().toString();
            deviceID = deviceID.replace("-", "");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("GalteviaDeviceID", deviceID);
            editor.apply();
        }
        return deviceID;
    }

    /**
     * prefixKey("abc") returns "snsabc". setFlag and getFlag use it so their keys stay apart from
     * the fixed Galtevia* keys.
     */
    public static String prefixKey(String key) {
        String prefix = "sns{0}";
        return prefix.replace("{0}", key);
    }

    /**
     * Returns the MD5 digest of the string's bytes, in the platform default charset, as 32 hex
     * characters, or an empty string if the digest cannot be made.
     */
    private static  String md5Hex(String s, boolean uppercase)
    {
        String out_hex = "";
        try{
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(s.getBytes());
            out_hex = toHex(digest, uppercase);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return out_hex;
    }

    /**
     * Encodes each byte as two characters, high nibble first; the loop already emits lowercase, so
     * only the uppercase flag changes the case.
     */
    private static  String toHex(byte[] data, boolean uppercase)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            // The byte is sign-extended to int before the shift, and the mask keeps only the high
            // nibble: for 0xA3 (-93) the int 0xFFFFFFA3 shifts to 0x0FFFFFFA and masks to 10,
            // which appends 'a'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The do-while runs exactly twice, first with the high nibble and then with the low
            // nibble set at the end of the first pass, so 0xA3 becomes "a3".
            do
            {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }

        if (uppercase) {
            return buf.toString().toUpperCase();
        } else {
            return buf.toString().toLowerCase();
        }
    }




    public static void setPassSetted(Context galtevia, Boolean flag){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("GalteviaIsPassSetted", flag);
        editor.apply();
    }

    public static void setUserId(Context galtevia, String value){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GalteviaUserID", value);
        editor.apply();
    }

    /**
     * Writes under prefixKey(flag_name), so setFlag(ctx, "x", true) writes key "snsx"; getFlag
     * reads the same key with default false.
     */
    public static void setFlag(Context galtevia, String flag_name, Boolean flag){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefixKey(flag_name), flag);
        editor.apply();
    }

    public static String getUserId(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getString("GalteviaUserID", "");
    }

    public static void setBirthdaySet(Context galtevia, Boolean flag){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("GalteviaIsBirthdaySet", flag);
        editor.apply();
    }

    public static void setMigrateId(Context galtevia, String value){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GalteviaMigrateID", value);
        editor.apply();
    }

    public static String getMigrateId(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getString("GalteviaMigrateID", "");
    }

    public static void setChargeProtecOn(Context galtevia, Boolean flag){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("GalteviaIsChargeProtecOn", flag);
        editor.apply();
    }

    public static boolean getFlag(Context galtevia, String flag_name){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getBoolean(prefixKey(flag_name), false);
    }

    public static void setChargeLimit(Context galtevia, Boolean flag){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("GalteviaChargeLimit", flag);
        editor.apply();
    }

    /**
     * Keeps receipts as one semicolon-separated string: with "r1" stored, appending "r2" stores
     * "r1;r2", and with nothing stored it stores "r2" alone. A value that itself contains a
     * semicolon reads back as several entries.
     */
    public static void appendReceiptInfo(Context galtevia, String value){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        String old_value = prefs.getString("GalteviaReceiptInfo", "");
        if (old_value.length() > 0)
        {
            old_value += ";";
            old_value += value;
        }
        else
            old_value = value;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GalteviaReceiptInfo", old_value);
        editor.apply();
    }

    public static boolean isPassSetted(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getBoolean("GalteviaIsPassSetted", false);
    }

    public static void setCpBillingPara(Context galtevia, String value){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GalteviaCpBillingPara", value);
        editor.apply();
    }

    public static boolean isBirthdaySet(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getBoolean("GalteviaIsBirthdaySet", false);
    }

    private static void saveRealDeviceId(Context galtevia, String realDeviceId){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GalteviaRealDeviceID", realDeviceId);
        editor.apply();
    }


    public static boolean isChargeProtecOn(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getBoolean("GalteviaIsChargeProtecOn", false);
    }

    public static boolean isChargeLimit(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getBoolean("GalteviaChargeLimit", false);
    }

    /**
     * Resets the user id, the migrate id and the pass, birthday and charge-protection flags. The
     * device ids, receipt info, billing parameter and GalteviaChargeLimit keep their values.
     */
    public static void clearUserData(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("GalteviaUserID", "");
        editor.putBoolean("GalteviaIsPassSetted", false);
        editor.putBoolean("GalteviaIsBirthdaySet", false);
        editor.putBoolean("GalteviaIsChargeProtecOn", false);
        editor.putString("GalteviaMigrateID", "");

        editor.apply();
    }

    public static String getReceiptInfo(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getString("GalteviaReceiptInfo", "");
    }

    /**
     * Stores an empty string rather than removing the key; getReceiptInfo and appendReceiptInfo
     * both treat that as no receipts.
     */
    public static void clearReceiptInfo(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("GalteviaReceiptInfo", "");

        editor.apply();
    }

    public static String getCpBillingPara(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getString("GalteviaCpBillingPara", "");
    }

    public static String getAdjustMedia(Context galtevia){
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getString("GalteviaAdjustMedia", "Organic");
    }

    /**
     * Returns the cached id when one exists. Otherwise it joins the dash-free hardware id and the
     * colon-free MAC address, falls back to a random UUID only when both are empty, and hashes the
     * result to 32 lowercase hex characters. Because that hash is cached, later hardware or
     * network changes do not alter the returned id.
     */
    public static String getRealDeviceId(Context galtevia) {
        String saved_real_device_id = getStoredRealDeviceId(galtevia);
        if (saved_real_device_id.length() > 0) {
            return saved_real_device_id;
        }

        StringBuffer sb = new StringBuffer();
        // Each source has its own try, so a failure in one still lets the other contribute.
        try {
            String hw_real_id = computeHardwareId();
            hw_real_id = hw_real_id.replace("-", "");
            sb.append(hw_real_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String mac_addr = getMacAddress(galtevia);
            mac_addr = mac_addr.replace(":", "");
            sb.append(mac_addr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only reached when both sources produced nothing; the save below then fixes the random
        // value for later calls.
        if (sb.length() <= 0) {
            UUID uuid = UUID.randomUUID();
            String uuid_str = uuid.toString();
            uuid_str = uuid_str.replace("-", "");
            sb.append(uuid_str);
        }

        // If md5Hex fails, it yields an empty string, which is stored but treated as absent on the
        // next call, so the derivation repeats.
        String device_id = md5Hex(sb.toString(), false);
        System.out.println("Demo getRealDeviceID:" + device_id);

        if (sb.length() > 0) {
            saveRealDeviceId(galtevia, device_id);
        }
        return device_id;
    }

    private static String getStoredRealDeviceId(Context galtevia) {
        SharedPreferences prefs = galtevia.getSharedPreferences("GalteviaSDK", Context.MODE_PRIVATE);
        return prefs.getString("GalteviaRealDeviceID", "");
    }

    /**
     * Tries interface eth1 first and wlan0 second. It returns an empty string when neither exists
     * or a SocketException occurs; other exceptions reach the caller.
     */
    private static String getMacAddress(Context galtevia){
        StringBuffer buf = new StringBuffer();
        try{
            byte[] macAddr;
            NetworkInterface ifc = NetworkInterface.getByName("eth1");
            if(ifc==null) ifc = NetworkInterface.getByName("wlan0");
            if (ifc == null) return "";
            macAddr = ifc.getHardwareAddress();
            for(byte b:macAddr)
            {
                // %02X on a byte prints its unsigned value as two uppercase digits, so -1 becomes
                // "FF"; the trailing colon is removed after the loop, giving for example "0A:1B".
                buf.append(String.format("%02X:", b));
            }
            if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
        return buf.toString();

    }
}
