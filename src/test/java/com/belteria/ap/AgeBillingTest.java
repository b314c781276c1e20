/*
 * Checks the age rules, the monthly charge limit, purchase answers, Adjust events and link intents
 * through the engine bridge, after a launch and a guest login before each test. status runs one
 * call and reads the status field of the named answer; setBirthday and chargeLimit build on it.
 */
package com.belteria.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AgeBillingTest {
    private UnityPlayerNativeActivity game;

    @Before
    public void launch() throws Exception {
        game = GameHost.launch();
        AccountTest.guestLogin();
    }

    private static int status(String call, String answer) throws Exception {
        GameHost.call(call);
        return new JSONObject(GameHost.last(answer)).getInt("status");
    }

    private static int setBirthday(int age) throws Exception {
        // Going back age years and then one more day puts the birthday at yesterday, age years
        // ago, so the user has just turned that age: 14 gives someone 14 years and one day old.
        return status("CY_SetBirthday|" + LocalDate.now().minusYears(age).minusDays(1), "GalteviaSetBirthdaySuccess");
    }

    private static int chargeLimit(int amount) throws Exception {
        return status("CY_IsInChargeLimit|" + amount, "GalteviaIsInChargeLimitSuccess");
    }

    @Test
    public void underSixteenMayChargeFiveThousandYenAMonthLessWhatWasBought() throws Exception {
        // A birthday that is not a date is rejected and leaves the birthday unset.
        assertNotEquals(200, status("CY_SetBirthday|abc", "GalteviaSetBirthdaySuccess"));
        assertEquals(false, GameHost.call("CY_IsBirthdaySet"));

        assertEquals(200, setBirthday(14));
        assertEquals(true, GameHost.call("CY_IsBirthdaySet"));
        assertEquals(true, GameHost.call("CY_IsInAppBillingAgeLimitOn"));
        // Under sixteen, 3000 fits within the 5000 monthly cap and 6000 does not.
        assertEquals(200, chargeLimit(3000));
        assertNotEquals(200, chargeLimit(6000));

        // A billing report of 3000 counts against the cap, and its request is read before the next
        // check. 5000 - 3000 leaves 2000, so 3000 now fails and 2000 passes.
        GameHost.call("CY_GalteviaPlayerBilling|item1|1.0.15|s1|g1|r1|3000|info|5");
        GameHost.requests("report", 1);
        assertNotEquals(200, chargeLimit(3000));
        assertEquals(200, chargeLimit(2000));
    }

    @Test
    public void twentyAndOverHaveNoLimit() throws Exception {
        assertEquals(200, setBirthday(20));
        assertEquals(false, GameHost.call("CY_IsInAppBillingAgeLimitOn"));
        // At twenty even 60000 is within the limit.
        assertEquals(200, chargeLimit(60000));
    }

    @Test
    public void aPurchaseWithNoStoreIsAnErrorAndABoughtItemIsKeptUntilCleared() throws Exception {
        GameHost.call("Pay|item1|payload");
        // The test environment has no store, so the purchase answers 300 and the dialog closes.
        assertEquals("300", GameHost.last("PayError"));
        assertFalse(GameHost.loading());
        assertEquals("", GameHost.call("CY_CheckIsPayInfoLeft"));

        String receipt = "{\"orderId\":\"GPA.1\",\"productId\":\"item1\",\"purchaseToken\":\"token1\",\"purchaseState\":1}";
        // The store's answer is fed in directly with a hand-made purchase, as if the purchase flow
        // had finished.
        game.mGalteviaSDK.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(receipt, "signature1")));
        JSONObject paid = new JSONObject(GameHost.last("GalteviaPaySuccess"));
        assertEquals(Arrays.asList(200, receipt, "signature1", "item1"), Arrays.asList(paid.get("status"),
                paid.get("receipt"), paid.get("signature"), paid.get("productId")));
        // The order id is also sent on a message of its own.
        assertEquals("GPA.1", GameHost.last("GalteviaPaySuccessUpLoadEvent"));
        assertEquals(receipt, GameHost.call("CY_CheckIsPayInfoLeft"));
        assertEquals("GPA.1", GameHost.requests("purchase", 1).get(0).getString("orderId"));
        GameHost.call("CY_ClearPayInfo");
        assertEquals("", GameHost.call("CY_CheckIsPayInfoLeft"));

        game.mGalteviaSDK.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        assertEquals("400", GameHost.last("PayFailed"));
    }

    @Test
    public void adjustGetsTheEventsWithTheirTokensAndTheRevenue() throws Exception {
        AdjustRecorder adjust = AdjustRecorder.install();
        // The call string carries the token, price and order id; JPY is expected even though no
        // currency is passed.
        GameHost.call("CY_RolePay|abc123abc123|480|GPA.1");
        GameHost.call("CY_RoleRegister");
        GameHost.call("CY_RoleTutorialComplete");
        GameHost.call("CY_GalteviaAdjustUpLoad|tok777");
        AdjustEvent pay = adjust.events.get(0);
        assertEquals(Arrays.asList("abc123abc123", 480.0, "JPY", "GPA.1"),
                Arrays.asList(pay.eventToken, pay.revenue, pay.currency, pay.orderId));
        // The register and tutorial events use the tokens held in SDKHelper, and a custom call
        // passes its own token through.
        assertEquals(Arrays.asList(SDKHelper.AdjustEventToken_AccountRegist, SDKHelper.AdjustEventToken_TutorialComplete,
                "tok777"), Arrays.asList(adjust.events.get(1).eventToken, adjust.events.get(2).eventToken,
                adjust.events.get(3).eventToken));
    }

    @Test
    public void linksOpenThePagesAndTheMailComposer() throws Exception {
        GameHost.call("CY_GalteviaOpenHomePageUrl");
        // getNextStartedActivity returns the started intents in order, so each check reads the
        // next one.
        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals(game.getString(com.otakugames.songoftime.R.string.galtevia_home_page_url), home.getDataString());
        GameHost.call("CY_GalteviaOpenOfficialTwitterPageUrl");
        assertEquals(game.getString(com.otakugames.songoftime.R.string.galtevia_official_twitter_page_url),
                shadowOf(game).getNextStartedActivity().getDataString());

        File picture = new File(game.getCacheDir(), "shot.png");
        // A real file is needed, because only an existing file is attached.
        assertTrue(picture.createNewFile());
        GameHost.call("CY_GalteviaOpenCSMail|a@b.c|Subj|Body|" + picture);
        Intent mail = shadowOf(game).getNextStartedActivity();
        assertEquals(Arrays.asList("a@b.c", "Subj", "Body", Uri.fromFile(picture)),
                Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0], mail.getStringExtra(Intent.EXTRA_SUBJECT),
                        mail.getStringExtra(Intent.EXTRA_TEXT), mail.<Uri>getParcelableExtra(Intent.EXTRA_STREAM)));
        GameHost.call("CY_GalteviaOpenCSMail|a@b.c|Subj|Body|/no/such/file.png");
        // A missing path still opens the mail composer, just without an attachment.
        assertFalse(shadowOf(game).getNextStartedActivity().hasExtra(Intent.EXTRA_STREAM));
    }
}
