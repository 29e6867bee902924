/*
 * Tests the home screen and chats under Robolectric, with the fingerprint shadow installed. Each
 * test signs up this phone and a friend elsewhere. It builds content as the friend through the
 * stub service with the friend's token, using chatFromFriend and sendFile. It then launches
 * MainActivity with launch and drives it through Screen. pick answers the system file picker with
 * a local file, and opened finds a full-size image viewer by its content description. After each
 * test the platform design is reset to empty, so a wallpaper stub cannot affect the next test.
 */
package com.quarelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import stub.device.ContactsProvider;
import stub.device.FingerprintSensor;
import stub.device.Phone;
import stub.launcher.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FingerprintSensor.class)
public class HomeTest {
    private Application app;
    private String phone;
    /**
     * friend is the sign-up response for the other person; its access_token and public_id are used
     * to act and check as them.
     */
    private JSONObject friend;
    private String friendPhone;
    private Screen screen;

    @Before
    public void twoPeople() throws Exception {
        TestService.up();
        app = RuntimeEnvironment.getApplication();
        phone = TestService.newPhone();
        TestService.signUp(ApiClient.get(app), phone);
        friendPhone = TestService.newPhone();
        friend = TestService.signUpElsewhere(friendPhone);
    }

    @After
    public void plainDesign() throws Exception {
        // Resetting the design stops theServiceDesignColoursTheChatWallpaper's colour from leaking
        // into later tests.
        TestService.stub("/stub/platform", new JSONObject().put("design", new JSONObject()));
    }

    private void launch(String shown) {
        // Each call builds a new MainActivity and waits until the given text shows.
        screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        screen.waitFor(shown);
    }

    /** A chat the friend started, with their messages and files in it. */
    private String chatFromFriend(String... texts) throws Exception {
        // The friend opens the conversation with this account's public_id, read from /me, so the
        // chat is owned by the friend.
        String id = TestService.stub("/api/v1/conversations", new JSONObject().put("user_id",
                ApiClient.get(app).call("/me", "GET", null).getJSONObject("user").getString("public_id")),
                friend.getString("access_token")).getString("public_id");
        for (String text : texts) {
            // Each text is posted as the friend, in argument order.
            TestService.stub("/api/v1/conversations/" + id + "/messages", new JSONObject().put("body_text", text),
                    friend.getString("access_token"));
        }
        return id;
    }

    /** The friend's FNF encrypts a file as the app does, uploads it and sends it. */
    private void sendFile(String chat, byte[] data, String name, String mime) throws Exception {
        // The file is encrypted with the same ChatCrypto call the app uses and uploaded as
        // octet-stream. The message then carries the media id plus the name and mime in its
        // content.
        JSONObject file = new JSONObject().put("name", name).put("mime", mime);
        String media = TestService.upload(friend.getString("access_token"), "/conversations/" + chat + "/media",
                ChatCrypto.encryptFile(data, file), name, "application/octet-stream").getString("media_public_id");
        TestService.stub("/api/v1/conversations/" + chat + "/messages", new JSONObject().put("media_public_id", media)
                .put("content", new JSONObject().put("file", file)), friend.getString("access_token"));
    }

    /** The person taps a button that opens the system's file picker and chooses this file. */
    private void pick(String button, java.io.File chosen) {
        screen.tap(button);
        // The tap must have started ACTION_OPEN_DOCUMENT for a result; the chosen file's Uri is
        // then returned with RESULT_OK, and idle lets the app handle it.
        Intent picker = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(screen.activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(chosen)));
        screen.idle();
    }

    private static java.io.File file(String name, byte[] data) throws Exception {
        // A new temporary directory per call keeps files with the same name apart.
        java.io.File file = new java.io.File(java.nio.file.Files.createTempDirectory("picked").toFile(), name);
        java.nio.file.Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] picture(String format) throws Exception {
        // A blank 40 by 30 RGB image is encoded in the given ImageIO format, such as "png" or
        // "jpg".
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private ImageView opened(String title) {
        for (View view : screen.views()) {
            // A match needs the content description to equal the title exactly; no match returns
            // null, so callers can poll.
            if (view instanceof ImageView && title.equals(String.valueOf(view.getContentDescription()))) return (ImageView) view;
        }
        return null;
    }

    private void openChatWithFriend() {
        screen.tap(friendPhone);
        screen.waitFor("Share from cloud");
    }

    @Test
    public void contactsOnFnfAreFoundSearchedChattedOrInvited() throws Exception {
        // The country entry is stored for this phone before the contacts are read.
        new PhoneTrustStore(app).put(phone, new JSONObject().put("country", "GB"));
        ContactsProvider.clear();
        // The friend is saved in a national form: a leading 0, then friendPhone's characters from
        // index 3, split by a space.
        ContactsProvider.add("Zoe Friend", "0" + friendPhone.substring(3, 7) + " " + friendPhone.substring(7));
        // This phone's own number is also a contact, but the count below is 1, so it is not
        // counted.
        ContactsProvider.add("Me Myself", phone);
        // More than two batches of 100; the friend sorts last.
        for (int i = 0; i < 230; i++) ContactsProvider.add("Neighbour " + (1000 + i), "+1202555" + (1000 + i));
        launch("Contacts");
        screen.tap("Contacts");
        screen.tap("Check my contacts");
        // The first permission asked for must be READ_CONTACTS.
        assertEquals("android.permission.READ_CONTACTS", shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
        screen.allow("android.permission.READ_CONTACTS");
        screen.waitFor("1 contacts on FNF. Start a chat or invite someone to join you.");

        screen.type("Search your contacts", "neighbour 1004");
        assertTrue(screen.shows("Neighbour 1004"));
        assertFalse(screen.shows("Zoe Friend"));
        screen.tap("Invite");
        Intent sms = shadowOf(app).getNextStartedActivity();
        // The invite opens an SMS to the tapped neighbour's number.
        assertEquals("smsto:+12025551004", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Join me on FNF"));

        screen.type("Search your contacts", "zoe");
        String username = TestService.username(friend);
        // The friend's row shows their @username, which must be non-empty.
        assertTrue("the service made a username", !username.isEmpty() && screen.shows("On FNF · @" + username));
        screen.tap("Start chat");
        screen.waitFor("Share from cloud");
        assertTrue(screen.shows(friendPhone));
    }

    @Test
    public void aChatShowsItsMessagesWithSupportedCloudLinksClickableOverTheWallpaper() throws Exception {
        chatFromFriend("Holiday photos: https://www.dropbox.com/s/abc/beach.jpg and https://files.example/x");
        launch(friendPhone);
        openChatWithFriend();
        // The chat's wallpaper is the background of the share button's parent.
        assertNotNull(((View) screen.find("Share from cloud").getParent()).getBackground());
        TextView bubble = null;
        for (View view : screen.views()) {
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("Holiday photos")) bubble = (TextView) view;
        }
        URLSpan[] links = ((Spanned) bubble.getText()).getSpans(0, bubble.getText().length(), URLSpan.class);
        // Of the two URLs in the message, only the first becomes a clickable link.
        assertEquals(1, links.length);
        assertEquals("https://www.dropbox.com/s/abc/beach.jpg", links[0].getURL());
    }

    @Test
    public void aPushedMessageIsAnsweredFromItsNotificationOnceForEachReply() throws Exception {
        launch("Sign out");
        String chat = chatFromFriend("Menu: https://www.dropbox.com/s/abc/menu.pdf");
        // The friend's message is pushed to this device, so its notification actions can be used.
        Phone.push(TestService.push(ApiClient.get(app).device));
        screen.idle();
        // Two thumbs-up actions and one typed reply are sent, and only two replies may arrive.
        Screen.action(app, "👍", null);
        Screen.action(app, null, "See you at one");
        Screen.action(app, "👍", null);
        screen.idle();
        CallTest.until(screen, () -> replies(chat).size() == 2, "both replies arriving");
        // The half-second wait gives a late duplicate the chance to appear before the check.
        Thread.sleep(500);
        // replies sorts, so the expected list is in sorted order, not sending order.
        assertEquals("the replayed 👍 posts nothing", java.util.List.of("See you at one", "👍"), replies(chat));
    }

    /** What was said in the chat after the friend's first message, as the friend's client reads it. */
    private java.util.List<String> replies(String chat) {
        // The friend's first message is skipped, so only what this phone sent is returned, sorted
        // so that arrival order does not matter.
        java.util.List<String> sent = new java.util.ArrayList<>();
        try {
            org.json.JSONArray messages = TestService.stub("/api/v1/conversations/" + chat, null, friend.getString("access_token")).getJSONArray("messages");
            for (int i = 1; i < messages.length(); i++) sent.add(messages.getJSONObject(i).getString("body_text"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        java.util.Collections.sort(sent);
        return sent;
    }

    @Test
    public void sharingFromACloudSendsTheChosenLinkIntoTheChat() throws Exception {
        chatFromFriend("hi");
        launch(friendPhone);
        openChatWithFriend();
        screen.tap("Share from cloud");
        screen.waitFor("Choose from Dropbox");
        screen.type("Paste your HTTPS sharing link", "https://files.example/report.pdf");
        // A link from an unsupported host shows the hint and keeps the add button disabled.
        assertTrue(screen.shows("Use a sharing link from one of the supported providers."));
        assertFalse(screen.find("Add link to message").isEnabled());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText("link", "Look: https://1drv.ms/u/s!report"));
        screen.tap("Paste sharing link");
        screen.tap("Add link to message");
        // The sent message shows a provider label, then the link on its own line.
        screen.waitFor("Photos · OneDrive\nhttps://1drv.ms/u/s!report");

        screen.tap("Share from cloud");
        screen.waitFor("Choose from Dropbox");
        screen.tap("Choose from Dropbox");
        screen.waitFor("Choose your file in the browser, then return to FNF.");
        // The picker is a web page the app opens in a browser.
        String picker = shadowOf(app).getNextStartedActivity().getDataString();
        // The person chooses a file on the picker page in the browser.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(picker)
                .post(new FormBody.Builder().add("url", "https://www.dropbox.com/s/xyz/notes.pdf").build()).build()).execute()) {
            assertTrue(page.body().string().contains("Return to FNF"));
        }
        // Idling five seconds of main looper time lets the app pick up the choice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.waitFor("Photos · Dropbox\nhttps://www.dropbox.com/s/xyz/notes.pdf");
    }

    @Test
    public void sharedMediaShowsDecryptedPreviewsPagesOpensAndTheProfilePhoto() throws Exception {
        String chat = chatFromFriend();
        sendFile(chat, "%PDF-1.4 minutes".getBytes("UTF-8"), "minutes.pdf", "application/pdf");
        // Twelve photos are sent after the PDF, so the first page holds only the photos.
        for (int i = 1; i <= 12; i++) sendFile(chat, picture("png"), "photo-" + i + ".png", "image/png");
        TestService.upload(friend.getString("access_token"), "/account/avatar", picture("jpg"), "profile.jpg", "image/jpeg");
        launch(friendPhone);
        openChatWithFriend();
        screen.tap("Shared media");
        screen.waitFor("12 shared attachments");
        screen.tap("PDF");
        // The PDF filter is empty until the earlier page with minutes.pdf is loaded.
        assertTrue(screen.shows("No pdf in these attachments."));
        screen.tap("Load earlier attachments");
        screen.waitFor("13 shared attachments");
        assertTrue(screen.shows("minutes.pdf"));
        // After the second page there is nothing earlier, so the button is gone.
        assertNull(screen.find("Load earlier attachments"));

        screen.tap("Photos");
        long end = System.currentTimeMillis() + 10_000;
        int previews = 0;
        // Previews are recounted on each pass, up to 10 seconds, until all twelve images have
        // decrypted drawables.
        while (previews < 12 && System.currentTimeMillis() < end) {
            screen.idle();
            previews = 0;
            for (View view : screen.views()) if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) previews++;
        }
        assertEquals(12, previews);
        screen.tap("Open photo-3.png");
        end = System.currentTimeMillis() + 10_000;
        while (opened("photo-3.png") == null && System.currentTimeMillis() < end) screen.idle();
        // The viewer must hold a drawable, which is only there once the download is decrypted.
        assertNotNull("the photo opens, decrypted", opened("photo-3.png").getDrawable());
        screen.tap("Close");
        screen.tap("View profile photo");
        end = System.currentTimeMillis() + 10_000;
        while (opened(friendPhone) == null && System.currentTimeMillis() < end) screen.idle();
        assertNotNull("the profile photo opens", opened(friendPhone));
    }

    @Test
    public void aFileSentFromTheChatIsSharedEncryptedAndAnUnreadableOneIsNot() throws Exception {
        String chat = chatFromFriend("hi");
        launch(friendPhone);
        openChatWithFriend();
        pick("Send file", file("holiday.png", picture("png")));
        screen.waitFor("Attachment · holiday.png");
        // A path that cannot be read must fail with a toast and send nothing.
        pick("Send file", new java.io.File("/nonexistent/minutes.pdf"));
        CallTest.until(screen, () -> "This file could not be read.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "the error");
        org.json.JSONArray messages = TestService.stub("/api/v1/conversations/" + chat, null, friend.getString("access_token")).getJSONArray("messages");
        assertEquals("image/png", messages.getJSONObject(1).getJSONObject("content").getJSONObject("file").getString("mime"));
        // The friend sees "hi" plus the one picture, so the unreadable file never became a
        // message.
        assertEquals("only the readable file is sent", 2, messages.length());
        screen.tap("Shared media");
        screen.waitFor("1 shared attachments");
        screen.tap("Open holiday.png");
        long end = System.currentTimeMillis() + 10_000;
        while (opened("holiday.png") == null && System.currentTimeMillis() < end) screen.idle();
        assertNotNull("the photo opens, decrypted", opened("holiday.png").getDrawable());
    }

    @Test
    public void aProfilePhotoChosenOnHomeIsWhatTheOtherPersonSees() throws Exception {
        String chat = chatFromFriend("hi");
        launch("Profile photo");
        byte[] photo = picture("jpg");
        pick("Profile photo", file("me.jpg", photo));
        CallTest.until(screen, () -> "Your profile photo is set.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "the photo saving");
        // The friend reads this account's avatar_key from their view of the chat.
        String key = TestService.stub("/api/v1/conversations/" + chat, null, friend.getString("access_token"))
                .getJSONObject("conversation").getJSONObject("peer").getString("avatar_key");
        // The bytes fetched by that key must equal the picked photo exactly.
        org.junit.Assert.assertArrayEquals(photo, ApiClient.get(app).avatar(key));
    }

    @Test
    public void anAppLockPinGuardsTheAppUntilTurnedOff() throws Exception {
        launch("App lock");
        screen.tap("App lock");
        screen.type("New app lock PIN", "112233");
        // The two PINs differ, so the lock is refused with the mismatch message.
        screen.type("Enter app lock PIN again", "112234");
        screen.tap("Turn on app lock");
        assertTrue(screen.shows("Enter the same six-digit PIN in both fields."));
        screen.type("Enter app lock PIN again", "112233");
        screen.tap("Turn on app lock");
        screen.waitFor("Turn off app lock");

        // A new launch while the lock is on opens on the lock screen.
        launch("FNF is locked");
        screen.type("App lock PIN", "999999");
        screen.tap("Unlock");
        // A wrong PIN is refused, and the lock screen stays up for another try.
        screen.waitFor("That PIN is incorrect. Please try again.");
        screen.type("App lock PIN", "112233");
        screen.tap("Unlock");
        screen.waitFor("Turn off app lock");
        screen.tap("Turn off app lock");
        screen.waitFor("App lock");

        launch("Sign out");
        // With the lock off, a relaunch goes straight home with no Unlock button.
        assertNull(screen.find("Unlock"));
    }

    @Test
    public void fingerprintSignInWorksOnceTurnedOn() throws Exception {
        launch("Fingerprint sign-in");
        screen.tap("Fingerprint sign-in");
        screen.idle();
        long end = System.currentTimeMillis() + 10_000;
        // Turning fingerprint sign-in on finishes asynchronously, so the toast is polled for up to
        // 10 seconds.
        while (!"Fingerprint sign-in is on for this phone.".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && System.currentTimeMillis() < end) screen.idle();
        assertEquals("Fingerprint sign-in is on for this phone.", ShadowToast.getTextOfLatestToast());
        screen.tap("Sign out");
        screen.waitFor("Use fingerprint");
        screen.type("Mobile number", phone);
        screen.tap("Use fingerprint");
        end = System.currentTimeMillis() + 10_000;
        while (ShadowBiometricPrompt.getCurrentPrompt() == null && System.currentTimeMillis() < end) screen.idle();
        // touch returns true when the touch was taken.
        assertTrue(FingerprintSensor.touch());
        screen.waitFor("Sign out");
        assertTrue(screen.shows(phone));
    }

    @Test
    public void theServiceDesignColoursTheChatWallpaper() throws Exception {
        chatFromFriend("hello");
        TestService.stub("/stub/platform", new JSONObject().put("design", new JSONObject()
                .put("chat_background", "#112233").put("chat_gradient", false).put("chat_pattern", false)));
        launch(friendPhone);
        openChatWithFriend();
        GradientDrawable wallpaper = (GradientDrawable) ((View) screen.find("Share from cloud").getParent()).getBackground();
        // "#112233" becomes the opaque ARGB value 0xFF112233.
        assertEquals(0xFF112233, wallpaper.getColor().getDefaultColor());
    }
}
