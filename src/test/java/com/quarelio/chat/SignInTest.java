/*
 * Drives MainActivity through Robolectric against the test service. Each test starts the service,
 * opens the screen, waits for the country label, then types and taps by visible text. Outbox, code
 * and push endpoints on the service let tests read the SMS codes and pushes a person would
 * otherwise see on a phone. Tests cover PIN sign-up, approving a second device, password and
 * SMS-only accounts, and form error messages.
 */
package com.quarelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.device.Phone;
import stub.launcher.Screen;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Screen screen;

    @Before
    public void open() throws Exception {
        TestService.up();
        // A new activity for each test, so no screen state carries over between tests.
        screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Waiting for the country code label makes sure the first screen has drawn before a test
        // types into it.
        screen.waitFor("GB  +44");
    }

    private int outboxSize(String to) throws Exception {
        // Counts the SMS messages the service recorded for a number. The number is URL-encoded so
        // characters such as + survive in the query string.
        return TestService.stub("/stub/outbox?to=" + java.net.URLEncoder.encode(to, "UTF-8"), null)
                .getJSONArray("messages").length();
    }

    private void signIn(String phone, String pin) {
        // The labels must match the field hints and button text exactly.
        screen.type("Mobile number", phone);
        screen.type("Six-digit sign-in PIN", pin);
        screen.tap("Sign in");
    }

    @Test
    public void signUpSignOutAndSignInAgainWithThePinAlone() throws Exception {
        String phone = TestService.newPhone();
        screen.tap("Sign up");
        // Enters the national form: drops the first three characters, such as +44 for the GB
        // default, and adds a leading 0. The screen must then show the full number.
        screen.type("Mobile number", "0" + phone.substring(3));
        screen.tap("Send verification code");
        screen.waitFor("We sent a six-digit code by SMS to " + phone + ".");
        screen.type("••••••", TestService.code(phone));
        screen.waitFor("Save PIN & sign in");
        screen.type("New six-digit PIN", "246810");
        screen.type("Enter PIN again", "246810");
        screen.tap("Save PIN & sign in");
        screen.waitFor("Sign out");
        assertTrue(screen.shows(phone));
        assertNull("the first phone is approved", screen.find("Approve this device"));

        screen.tap("Sign out");
        screen.waitFor("Sign in");
        // The count is taken before signing in again; an equal count afterwards shows no SMS went
        // out for the trusted phone.
        int sent = outboxSize(phone);
        signIn(phone, "246810");
        screen.waitFor("Sign out");
        assertEquals("a trusted phone needs no code", sent, outboxSize(phone));
    }

    @Test
    public void aSecondPhoneTakesTheSmsCodeFromConsentThenIsApprovedByDeviceCode() throws Exception {
        String phone = TestService.newPhone();
        // Creates the account on another device with PIN 654321; approver keeps that device's id
        // and token.
        JSONObject approver = TestService.signUpElsewhere(phone);
        signIn(phone, "654321");
        screen.waitFor("Enter your six-digit verification code");

        // Play services hands the SMS to the consent receiver; the person allows it.
        String sms = TestService.stub("/stub/outbox?to=" + java.net.URLEncoder.encode(phone, "UTF-8"), null)
                .getJSONArray("messages").getJSONObject(outboxSize(phone) - 1).getString("text");
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        // Carries a success status and a consent intent, as Play services delivers them when an
        // SMS arrives.
        screen.activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), "com.google.android.gms.auth.api.phone.permission.SEND");
        // Lets the receiver run, which starts the consent intent for a result.
        screen.idle();
        Intent started = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        // Returns the SMS text as the consent result, as if the person had allowed it.
        shadowOf(screen.activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        screen.waitFor("Approve this device");

        screen.tap("Approve this device");
        screen.tap("Send code");
        screen.waitFor("Open FNF on Their first phone and approve this request. Then enter the code here.");
        // Their first phone's FNF is asked, not told the code; approving there shows it.
        JSONObject request = TestService.push(approver.getString("device_id"));
        assertEquals("device_approval", request.getString("type"));
        // Approving the challenge with the first device's token returns the code, which is then
        // typed on this phone.
        screen.type("••••••", TestService.stub("/api/v1/account/device-code/approve", new JSONObject()
                .put("challenge", request.getString("challenge")), approver.getString("access_token")).getString("code"));
        screen.waitFor("Sign out");
        assertEquals("This device is approved.", ShadowToast.getTextOfLatestToast());
        assertNull(screen.find("Approve this device"));

        // Now this phone is asked for a third one: its notification approves and shows the code.
        String third = java.util.UUID.randomUUID().toString();
        // Signs that device in directly through the API with the PIN and the SMS code, then starts
        // a device-code request as it.
        JSONObject login = TestService.stub("/api/v1/auth/phone/start", new JSONObject().put("phone", phone).put("pin", "654321")
                .put("purpose", "device_login").put("device_id", third));
        String token = TestService.stub("/api/v1/auth/phone/complete", new JSONObject().put("device_id", third)
                .put("challenge", login.getString("challenge")).put("code", TestService.code(phone))).getString("access_token");
        String challenge = TestService.stub("/api/v1/account/device-code/start", new JSONObject(), token).getString("challenge");
        // Hands this phone's pending push to the app as if it had just arrived.
        Phone.push(TestService.push(ApiClient.get(screen.activity).device));
        screen.idle();
        Screen.action(screen.activity, "Approve & show code", null);
        NotificationManager shade = screen.activity.getSystemService(NotificationManager.class);
        // Waits until the notification text starts with "Enter", then keeps only its digits as the
        // code.
        CallTest.until(screen, () -> shade.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TEXT).startsWith("Enter "), "the code showing");
        String code = shade.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TEXT).replaceAll("[^0-9]", "");
        // The third device finishes with that code and must be reported as approved.
        assertTrue(TestService.stub("/api/v1/account/device-code/complete", new JSONObject().put("challenge", challenge).put("code", code), token)
                .getBoolean("approved"));
    }

    /** Sends the code by SMS, types the one that arrived, and confirms with the button. */
    private void byCode(String number, String confirm) throws Exception {
        screen.tap("Send verification code");
        screen.waitFor("We sent a six-digit code");
        // Reads the code the service sent to that number.
        screen.type("Six-digit SMS code", TestService.code(number));
        screen.tap(confirm);
    }

    @Test
    public void anAccountLivesOnSmsCodesAlone() throws Exception {
        String phone = TestService.newPhone();
        screen.tap("Other sign-in options");
        screen.tap("Create an account");
        screen.type("Mobile number with country code (+91)", phone);
        screen.type("Display name", "Ada Lovelace");
        // Uses the tail of the number as the username suffix, so each run gets a different one.
        screen.type("Username", "ada" + phone.substring(8));
        byCode(phone, "Verify & create account");
        screen.waitFor("Sign out");
        assertTrue(screen.shows("Ada Lovelace"));

        screen.tap("Sign out");
        screen.waitFor("Other sign-in options");
        screen.tap("Other sign-in options");
        screen.tap("Forgot password");
        screen.type("Mobile number with country code (+91)", phone);
        screen.type("New password (12+ characters)", "correct horse battery");
        byCode(phone, "Verify & update password");
        screen.waitFor("Sign out");

        // Links a second number to the same account, then signs in with it by SMS alone; the same
        // display name showing proves it is the same account.
        String second = TestService.newPhone();
        screen.tap("Link a mobile number");
        screen.type("Mobile number with country code (+91)", second);
        screen.type("Current account password", "correct horse battery");
        byCode(second, "Verify mobile number");
        screen.waitFor("Sign out");
        assertTrue(screen.shows(second));

        screen.tap("Sign out");
        screen.waitFor("Other sign-in options");
        screen.tap("Other sign-in options");
        screen.type("Mobile number with country code (+91)", second);
        byCode(second, "Verify & sign in");
        screen.waitFor("Sign out");
        assertTrue(screen.shows("Ada Lovelace"));
    }

    @Test
    public void eachMistakeTheFormsCheckGetsItsOwnMessage() throws Exception {
        // An empty number and a too-short number give the same message.
        screen.tap("Sign in");
        assertTrue(screen.shows("Enter your mobile number and choose its country code."));
        screen.type("Mobile number", "12");
        screen.tap("Sign in");
        assertTrue(screen.shows("Enter your mobile number and choose its country code."));

        String phone = TestService.newPhone();
        TestService.signUpElsewhere(phone);
        // A five-digit PIN is caught on the screen before any request is sent.
        signIn(phone, "65432");
        assertTrue(screen.shows("Enter your separate six-digit sign-in PIN."));
        signIn(phone, "111111");
        screen.waitFor("That number and PIN do not match.");

        signIn(phone, "654321");
        screen.waitFor("Enter your six-digit verification code");
        String code = TestService.code(phone);
        // Types a code that is certain to differ from the real one.
        screen.type("••••••", code.equals("000000") ? "111111" : "000000");
        screen.waitFor("That code is not right. Check it and try again.");
        // After the wait, a failed ask for the next delivery option can be tried again.
        Thread.sleep(30_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Starts a new login for this device through the API, so the challenge on the screen is no
        // longer the current one.
        TestService.stub("/api/v1/auth/phone/start", new JSONObject().put("phone", phone).put("pin", "654321")
                .put("purpose", "device_login").put("device_id", ApiClient.get(screen.activity).device));
        screen.tap("Code not received?");
        screen.waitFor("This code request is no longer valid. Request a new code.");
        // After that failure the button stays enabled, so the person can try again.
        assertTrue(screen.find("Code not received?").isEnabled());

        screen.activity.onBackPressed();
        screen.tap("Sign up");
        String fresh = TestService.newPhone();
        screen.type("Mobile number", fresh);
        screen.tap("Send verification code");
        screen.waitFor("We sent a six-digit code");
        // Asking again for the same number right after a code was sent is refused by the resend
        // wait.
        screen.tap("Back to sign in");
        screen.tap("Sign up");
        screen.type("Mobile number", fresh);
        screen.tap("Send verification code");
        screen.waitFor("Please wait before requesting another code.");
    }
}
