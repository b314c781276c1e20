package signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Twitter and Facebook sign-in services, which are not rebuilt here. It signs the
 * user in to the named service at once and answers with the user's account id there: made on the
 * first sign-in on this device and kept in the stand-in's own preferences, apart from the game's
 * data, as the service's own app keeps its session; so the game's logout does not sign it out.
 */
public class SnsSignIn {
    public static String signIn(Context context, String service) {
        SharedPreferences prefs = context.getSharedPreferences("SnsSignIn", Context.MODE_PRIVATE);
        String account = prefs.getString(service, "");
        if (account.length() == 0) {
            account = service + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString(service, account).apply();
        }
        return account;
    }
}
