package com.quarelio.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private Application app;
    private ApiClient api;
    private String phone;

    @Before
    public void signUp() throws Exception {
        TestService.up();
        app = RuntimeEnvironment.getApplication();
        api = ApiClient.get(app);
        phone = TestService.newPhone();
        TestService.signUp(api, phone);
    }

    private ApiClient.ApiException failure(ThrowingRunnable action) throws Exception {
        try {
            action.run();
        } catch (ApiClient.ApiException e) {
            return e;
        }
        throw new AssertionError("expected the service to refuse");
    }

    interface ThrowingRunnable { void run() throws Exception; }

    /** Refreshes until the service answers 429, as it does after five refreshes in a minute. */
    private ApiClient.ApiException exhaustRefreshes() throws Exception {
        for (int i = 0; i < 6; i++) {
            try {
                api.restore();
            } catch (ApiClient.ApiException e) {
                return e;
            }
        }
        throw new AssertionError("the service never limited refreshes");
    }

    @Test
    public void aStoredRefreshTokenRestoresTheSessionInANewProcess() throws Exception {
        TestService.up();
        ApiClient restarted = ApiClient.get(app);
        assertTrue(restarted.ensureSession());
        assertEquals(phone, restarted.call("/me", "GET", null).getJSONObject("user").getString("phone"));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        String before = api.store.load();
        TestService.stub("/stub/expire-access", ApiClient.object("phone", phone));
        assertEquals(phone, api.call("/me", "GET", null).getJSONObject("user").getString("phone"));
        assertNotEquals(before, api.store.load());
    }

    @Test
    public void aRefusedRefreshForgetsTheSession() throws Exception {
        TestService.stub("/stub/expire-access", ApiClient.object("phone", phone));
        api.store.save("a-refresh-token-the-service-never-issued");
        ApiClient.ApiException e = failure(() -> api.call("/me", "GET", null));
        assertEquals(401, e.status);
        assertEquals("Please sign in again.", e.getMessage());
        assertEquals("", api.store.load());
        assertFalse(api.ensureSession());
    }

    @Test
    public void aRateLimitedRefreshBlocksFurtherRefreshesForSixtySeconds() throws Exception {
        ApiClient.ApiException limited = exhaustRefreshes();
        assertEquals(429, limited.status);
        TestService.stub("/stub/expire-access", ApiClient.object("phone", phone));
        ApiClient.ApiException local = failure(() -> api.call("/me", "GET", null));
        assertEquals("FNF is reconnecting. Please wait a moment and try again.", local.getMessage());
        // A request would meet the same block; an avatar key of the wrong shape fails before one.
        try {
            api.avatar("ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789.jpg");
            fail();
        } catch (IOException e) {
            assertFalse(e instanceof ApiClient.ApiException);
            assertEquals("Photo unavailable.", e.getMessage());
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        assertEquals(local.getMessage(), failure(api::restore).getMessage());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertEquals(limited.getMessage(), failure(api::restore).getMessage());
    }

    @Test
    public void logoutClearsTheLocalSessionEvenWhenTheServiceFails() throws Exception {
        exhaustRefreshes();
        TestService.stub("/stub/expire-access", ApiClient.object("phone", phone));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(429, failure(api::logout).status);
        assertEquals("", api.store.load());
        assertFalse(api.ensureSession());
    }

    @Test
    public void uploadsComeBackByteForByte() throws Exception {
        String other = TestService.signUpElsewhere(TestService.newPhone()).getString("public_id");
        JSONObject chat = api.call("/conversations", "POST", ApiClient.object("user_id", other));
        byte[] data = "a photo's bytes \u0000\u00ff".getBytes("ISO-8859-1");
        JSONObject media = api.upload(chat.getString("public_id"), data, "my photo.jpg", "image/jpeg", "image");
        assertEquals("my_photo.jpg", media.getString("name"));
        assertArrayEquals(data, api.download(media.getString("media_public_id")));

        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3};
        assertArrayEquals(photo, api.avatar(api.uploadAvatar(photo).getString("avatar_key")));
        byte[] sticker = api.asset("/assets/chat/stickers/wave.png");
        assertEquals((byte) 0x89, sticker[0]);
        assertEquals('P', sticker[1]);
    }

    @Test
    public void unreadableStoredTokenDataForgetsTheSession() throws Exception {
        app.getSharedPreferences("fnf_session", Context.MODE_PRIVATE).edit().putString("token", "not base64 !").commit();
        assertFalse(api.restore());
        assertEquals("", api.store.load());
        app.getSharedPreferences("fnf_session", Context.MODE_PRIVATE).edit().putString("iv", "AAAAAAAAAAAAAAAA")
                .putString("token", "AAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertFalse(api.restore());
    }
}
