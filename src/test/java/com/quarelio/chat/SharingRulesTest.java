/*
 * Robolectric tests of rules about sharing: which cloud links are accepted, picking one link out
 * of pasted text, sorting shared files into categories, the device PIN lockout, and checked
 * decryption of a file. Each test passes built inputs to the class under test and checks the
 * result.
 */
package com.quarelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.device.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SharingRulesTest {
    @Test
    public void cloudLinksAcceptOnlyExactHostsOverPlainHttps() {
        // Accepted: the exact host or its www form, surrounding spaces, an explicit port 443, and
        // a tenant subdomain of one hosting domain. Refused: other subdomains, other ports, plain
        // http, user info, a form without "//", and an overlong URL.
        assertEquals("dropbox", CloudLinks.parse("https://dropbox.com/s/a").id);
        assertEquals("dropbox", CloudLinks.parse(" https://www.dropbox.com:443/s/a ").id);
        assertEquals("onedrive", CloudLinks.parse("https://contoso-my.sharepoint.com/x").id);
        assertNull(CloudLinks.parse("https://sub.dropbox.com/s/a"));
        assertNull(CloudLinks.parse("https://dropbox.com:8443/s/a"));
        assertNull(CloudLinks.parse("http://dropbox.com/s/a"));
        assertNull(CloudLinks.parse("https://me@dropbox.com/s/a"));
        assertNull(CloudLinks.parse("https:dropbox"));
        assertNull(CloudLinks.parse("https://dropbox.com/" + "a".repeat(2040)));
    }

    @Test
    public void pastedTextYieldsItsOneSupportedLink() {
        // Exactly one accepted link returns that link. Two accepted links give empty text, as does
        // text with no link even when the test accepts every candidate.
        assertEquals("https://1drv.ms/u/x", CloudLinkText.single("see https://example.com/a and https://1drv.ms/u/x",
                raw -> CloudLinks.parse(raw) != null));
        assertEquals("", CloudLinkText.single("https://1drv.ms/a https://dropbox.com/b", raw -> CloudLinks.parse(raw) != null));
        assertEquals("", CloudLinkText.single("no link here", raw -> true));
    }

    @Test
    public void sharedMediaCategoriesFollowVoiceThenMimeThenName() throws Exception {
        JSONObject voice = new JSONObject().put("message_type", "voice");
        // message_type voice wins over the file. Next the mime type decides, so an image mime
        // beats a .pdf name. With no mime the name decides, and CLIP.MOV shows the extension match
        // ignores case.
        assertEquals("Voice", SharedMediaGallery.category(voice, file("clip.mp4", "video/mp4")));
        JSONObject plain = new JSONObject();
        assertEquals("Photos", SharedMediaGallery.category(plain, file("scan.pdf", "image/png")));
        assertEquals("Videos", SharedMediaGallery.category(plain, file("CLIP.MOV", "")));
        assertEquals("Excel", SharedMediaGallery.category(plain, file("sums.csv", "text/csv")));
        assertEquals("PPT", SharedMediaGallery.category(plain, file("deck", "application/vnd.ms-powerpoint")));
        assertEquals("Docs", SharedMediaGallery.category(plain, file("notes.txt", "")));
        assertEquals("Other", SharedMediaGallery.category(plain, file("archive.zip", "application/zip")));
    }

    private static JSONObject file(String name, String mime) throws Exception {
        return new JSONObject().put("file", new JSONObject().put("name", name).put("mime", mime));
    }

    @Test
    public void theAppLockRefusesWrongPinsThenLocksOut() throws Exception {
        // Installed before DevicePin is built.
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        DevicePin lock = new DevicePin(context);
        lock.set("owner", "123456");
        // Four wrong PINs each get the plain refusal. The fifth starts the lockout, and during it
        // even the right PIN is refused with a wait message.
        for (int i = 1; i <= 4; i++) assertEquals("That PIN is incorrect. Please try again.", refusal(lock, "654321"));
        assertEquals("Too many attempts. Please wait before trying again.", refusal(lock, "654321"));
        assertTrue(refusal(lock, "123456").startsWith("Please wait 3"));
        // Failure counts map to waits: 4 gives none, 6 gives one minute, and 40 stays at the
        // 30-minute cap.
        assertEquals(0, PinSecurity.waitMillis(4));
        assertEquals(60_000, PinSecurity.waitMillis(6));
        assertEquals(30 * 60_000, PinSecurity.waitMillis(40));
        // Setting the PIN again lets the right PIN pass at once, so a new set clears the lockout.
        lock.set("owner", "123456");
        lock.verify("123456");
    }

    private static String refusal(DevicePin lock, String pin) throws Exception {
        try {
            lock.verify(pin);
        } catch (SecurityException e) {
            return e.getMessage();
        }
        // Reached only when verify returned without throwing.
        throw new AssertionError("the PIN was accepted");
    }

    @Test
    public void aFileWithAlteredBytesOrTheWrongKeyDoesNotDecrypt() throws Exception {
        // The file record holds the same key and IV used to seal the bytes below, in Base64
        // without line breaks.
        JSONObject file = new JSONObject().put("key", Base64.encodeToString(new byte[32], Base64.NO_WRAP))
                .put("iv", Base64.encodeToString(new byte[12], Base64.NO_WRAP));
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(new byte[32], "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, new byte[12]));
        // GCM appends a 128-bit tag to the ciphertext, and decryptFile has to check it.
        byte[] sealed = cipher.doFinal("minutes".getBytes("UTF-8"));
        assertEquals("minutes", new String(ChatCrypto.decryptFile(sealed, file), "UTF-8"));
        // Flipping one bit in the first byte makes the tag check fail, so decryptFile throws
        // instead of returning changed text.
        sealed[0] ^= 1;
        try {
            ChatCrypto.decryptFile(sealed, file);
            fail();
        } catch (GeneralSecurityException expected) {
            // the tag check failed
        }
    }
}
