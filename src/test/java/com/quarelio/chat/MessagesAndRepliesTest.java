/*
 * Robolectric tests of three helpers: notification quick-reply tokens, which failures the cloud
 * picker retries and how long it waits, and the text shown to a person for an error. Each test
 * calls the helper directly with built inputs and checks what it returns.
 */
package com.quarelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesAndRepliesTest {
    /**
     * A 26-character uppercase id. The same id in lowercase is refused, so ids must match this
     * exact form.
     */
    private static final String CHAT = "01HZY3Q4W5E6R7T8Y9ABCDEFGH";

    @Test
    public void notificationRepliesAreSingleUseOwnedShapedAndShortLived() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String token = NotificationReply.create(context, CHAT, "👍", "me");
        // A consume by the wrong owner returns null and also removes the token, so the right owner
        // cannot use it afterwards.
        assertNull(NotificationReply.consume(context, token, "someone else"));
        assertNull("a rejected token is gone too", NotificationReply.consume(context, token, "me"));

        String good = NotificationReply.create(context, CHAT, "😊", "me");
        assertNotNull(NotificationReply.consume(context, good, "me"));
        // Tokens are single use: a second consume of the same token returns null.
        assertNull(NotificationReply.consume(context, good, "me"));

        // An empty emoji is accepted with CHAT, so this null comes from the lowercase id.
        assertNull(NotificationReply.consume(context, NotificationReply.create(context, "01hzy3q4w5e6r7t8y9abcdefgh", "", "me"), "me"));
        // create still returns a token for this emoji, yet consume refuses it.
        assertNull(NotificationReply.consume(context, NotificationReply.create(context, CHAT, "🔥", "me"), "me"));
        assertNull(NotificationReply.consume(context, "not-a-token", "me"));

        String old = NotificationReply.create(context, CHAT, "", "me");
        // Overwrites the stored record with an expiry 1 ms in the past; commit writes at once, so
        // consume sees the change. The preferences name and the key must match where
        // NotificationReply stores tokens.
        context.getSharedPreferences("fnf_notification_actions", Context.MODE_PRIVATE).edit().putString(old,
                new JSONObject().put("conversation", CHAT).put("emoji", "").put("owner", "me")
                        .put("expires", System.currentTimeMillis() - 1).toString()).commit();
        assertNull(NotificationReply.consume(context, old, "me"));
    }

    @Test
    public void cloudPickerRetriesOnlyTemporaryFailuresWithACappedBackoff() {
        assertTrue(CloudPickerRetryPolicy.retryable(new ApiClient.ApiException(503, "x", "x")));
        assertTrue(CloudPickerRetryPolicy.retryable(new ApiClient.ApiException(429, "x", "x")));
        assertFalse(CloudPickerRetryPolicy.retryable(new ApiClient.ApiException(404, "x", "x")));
        assertFalse(CloudPickerRetryPolicy.retryable(new SSLException("x")));
        assertFalse(CloudPickerRetryPolicy.retryable(new ProtocolException()));
        assertTrue(CloudPickerRetryPolicy.retryable(new SocketTimeoutException()));
        assertFalse(CloudPickerRetryPolicy.retryable(new IllegalStateException()));
        // Worked numbers: attempt 0 waits 4 s and attempt 3 waits 16 s. Attempt 9 reaches the 30 s
        // cap, and a 429 goes straight to the cap even at attempt 1.
        assertEquals(4_000, CloudPickerRetryPolicy.delay(0, 500));
        assertEquals(16_000, CloudPickerRetryPolicy.delay(3, 500));
        assertEquals(30_000, CloudPickerRetryPolicy.delay(9, 500));
        assertEquals(30_000, CloudPickerRetryPolicy.delay(1, 429));
    }

    @Test
    public void uiMessagesSayWhatAPersonCanDo() {
        // An API error shows its server message and a plain exception shows its own. Unknown host
        // and timeout share one offline text that never names the host, and an exception with no
        // message still gets non-empty text.
        assertEquals("Wrong PIN.", UiMessages.message(new ApiClient.ApiException(403, "wrong_pin", "Wrong PIN.")));
        assertEquals("Photo unavailable.", UiMessages.message(new IOException("Photo unavailable.")));
        String offline = UiMessages.message(new UnknownHostException("chat-service.example"));
        assertEquals(offline, UiMessages.message(new SocketTimeoutException("timeout")));
        assertFalse(offline.contains("chat-service"));
        assertEquals("Sign in first.", UiMessages.message(new Exception("Sign in first.")));
        assertFalse(UiMessages.message(new NullPointerException()).isEmpty());
    }
}
