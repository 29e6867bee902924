package stub.service;

import java.util.Iterator;

import org.json.JSONObject;

import stub.service.ChatService.Challenge;
import stub.service.ChatService.Device;
import stub.service.ChatService.Fail;
import stub.service.ChatService.Grant;
import stub.service.ChatService.Session;
import stub.service.ChatService.User;

/** The service stand-in's sign-in and session endpoints. */
final class Auth {
    private Auth() {}

    static String phone(JSONObject body) throws Fail {
        String phone = body.optString("phone");
        if (!phone.matches("\\+[1-9][0-9]{7,14}")) throw new Fail(422, "invalid_phone", "Enter a valid mobile number.");
        return phone;
    }

    /** A number as a person types it with its country code: spaces, dots, dashes and brackets go. */
    static String typedPhone(JSONObject body) throws Fail {
        String phone = body.optString("phone").replaceAll("[\\s().-]", "");
        if (!phone.matches("\\+[1-9][0-9]{7,14}")) {
            throw new Fail(422, "invalid_phone", "Enter your mobile number with its country code, like +447700900123.");
        }
        return phone;
    }

    static String device(JSONObject body) throws Fail {
        return ChatService.required(body, "device_id", "This device could not be identified.");
    }

    static User pinUser(ChatService s, JSONObject body) throws Fail {
        User user = s.userByPhone(phone(body));
        if (user == null || !body.optString("pin").equals(user.pin)) {
            throw new Fail(403, "wrong_pin", "That number and PIN do not match.");
        }
        return user;
    }

    /** A username the service makes for a phone sign-up, unlike any other account's. */
    static String username(ChatService s) {
        while (true) {
            String name = "fnf_" + Long.toString(ChatService.RANDOM.nextLong() & 0xffffffffL, 36);
            if (s.users.values().stream().noneMatch(other -> other.username.equals(name))) return name;
        }
    }

    /** A new code for this number and purpose, unless the last one is too recent to replace. */
    static Challenge issue(ChatService s, String purpose, String phone, String device) throws Exception {
        for (Iterator<Challenge> it = s.challenges.values().iterator(); it.hasNext(); ) {
            Challenge old = it.next();
            if (old.phone.equals(phone) && old.purpose.equals(purpose) && java.util.Objects.equals(old.device, device)) {
                if (old.resendAt > System.currentTimeMillis()) {
                    throw new Fail(429, "resend_too_soon", "Please wait before requesting another code.");
                }
                it.remove();
            }
        }
        Challenge challenge = new Challenge(purpose, phone, device);
        s.challenges.put(challenge.id, challenge);
        return challenge;
    }

    static JSONObject sent(Challenge challenge, String message) throws Exception {
        return new JSONObject().put("challenge", challenge.id).put("resend_after", ChatService.RESEND_SECONDS)
                .put("message", message);
    }

    /** The challenge the body names, once its code is right; wrong codes count towards a limit. */
    static Challenge check(ChatService s, JSONObject body, String... purposes) throws Fail {
        Challenge challenge = s.challenges.get(body.optString("challenge"));
        if (challenge == null || !java.util.Arrays.asList(purposes).contains(challenge.purpose)
                || challenge.device != null && !challenge.device.equals(body.optString("device_id", challenge.device))) {
            throw new Fail(404, "challenge_not_found", "This code request is no longer valid. Request a new code.");
        }
        if (challenge.expires < System.currentTimeMillis()) {
            s.challenges.remove(challenge.id);
            throw new Fail(410, "code_expired", "This code has expired. Request a new one.");
        }
        if (challenge.attempts >= 5) throw new Fail(429, "too_many_attempts", "Too many wrong codes. Request a new one.");
        if (!challenge.code.equals(body.optString("code"))) {
            challenge.attempts++;
            throw new Fail(422, "wrong_code", "That code is not right. Check it and try again.");
        }
        s.challenges.remove(challenge.id);
        return challenge;
    }

    static Device device(User user, JSONObject body) throws Fail {
        Device device = user.devices.computeIfAbsent(device(body), Device::new);
        if (!body.optString("device_name").isEmpty()) device.name = body.optString("device_name");
        return device;
    }

    static void routes(ChatService s) {
        // A caller on this machine is in this machine's region: its default locale's country
        // (-Duser.country on the service's command line), or none. The stand-in has no map of other
        // addresses to countries, so they get none either, and the app keeps its own default.
        s.route("GET", "/auth/country", false, (c, m) -> {
            String region = System.getProperty("user.country", "");
            return c.from.isLoopbackAddress() && !region.isEmpty() ? new JSONObject().put("country", region) : new JSONObject();
        });

        s.route("POST", "/auth/phone/login", false, (c, m) -> {
            User user = pinUser(s, c.body);
            String deviceId = device(c.body);
            Device device = user.devices.get(deviceId);
            if (device != null && device.trustedToken.equals(c.body.optString("trusted_device_token"))) {
                return s.session(user, device);
            }
            // A device not yet trusted for this account proves the number with a code first.
            JSONObject result = new JSONObject().put("requires_device_otp", true)
                    .put("approval_user", user.id).put("approval_available", Encryption.approver(user, device) != null);
            for (User other : s.users.values()) {
                if (other != user && other.devices.containsKey(deviceId)) {
                    result.put("replacement_device_id", java.util.UUID.randomUUID().toString());
                }
            }
            return result;
        });

        s.route("POST", "/auth/phone/start", false, (c, m) -> {
            String phone = phone(c.body);
            String deviceId = device(c.body);
            String purpose = c.body.optString("purpose");
            User user = s.userByPhone(phone);
            switch (purpose) {
                case "signup":
                    if (user != null) throw new Fail(409, "phone_taken", "This number already has an FNF account. Sign in instead.");
                    break;
                case "pin_recovery":
                    if (user == null) throw new Fail(404, "not_found", "No FNF account uses this number.");
                    break;
                case "device_login":
                    pinUser(s, c.body);
                    if (c.body.optJSONObject("encryption_identity") != null) {
                        device(user, c.body).identity = c.body.getJSONObject("encryption_identity");
                    }
                    break;
                default:
                    throw new Fail(422, "invalid_purpose", "This code cannot be sent.");
            }
            Challenge challenge = issue(s, purpose, phone, deviceId);
            s.deliver(phone, "sms", "Your FNF code is " + challenge.code + ". Do not share it.");
            return sent(challenge, "We sent a six-digit code by SMS to " + phone + ".");
        });

        s.route("POST", "/auth/phone/fallback", false, (c, m) -> {
            Challenge challenge = s.challenges.get(c.body.optString("challenge"));
            if (challenge == null || !challenge.device.equals(c.body.optString("device_id"))) {
                throw new Fail(404, "challenge_not_found", "This code request is no longer valid. Request a new code.");
            }
            if (challenge.resendAt > System.currentTimeMillis()) {
                throw new Fail(429, "resend_too_soon", "Please wait before trying the next delivery option.");
            }
            if (challenge.deliveries >= 2) {
                throw new Fail(429, "no_fallback", "No other delivery option is left. Try again later.");
            }
            challenge.deliveries++;
            challenge.resendAt = System.currentTimeMillis() + ChatService.RESEND_SECONDS * 1000L;
            s.deliver(challenge.phone, "voice", "Your FNF code is " + String.join(" ", challenge.code.split("")) + ".");
            return new JSONObject().put("resend_after", ChatService.RESEND_SECONDS)
                    .put("message", "We are calling " + challenge.phone + " to read your code.");
        });

        s.route("POST", "/auth/phone/complete", false, (c, m) -> {
            Challenge challenge = check(s, c.body, "device_login", "signup", "pin_recovery");
            if (challenge.purpose.equals("device_login")) {
                User user = s.userByPhone(challenge.phone);
                if (user == null) throw new Fail(404, "not_found", "No FNF account uses this number.");
                return s.session(user, device(user, c.body));
            }
            Grant grant = new Grant(challenge.purpose, challenge.phone);
            s.grants.put(grant.id, grant);
            return new JSONObject().put("pin_reset_id", grant.id).put("pin_reset_token", grant.token);
        });

        s.route("POST", "/auth/phone/reset", false, (c, m) -> {
            Grant grant = s.grants.get(c.body.optString("pin_reset_id"));
            if (grant == null || !grant.token.equals(c.body.optString("pin_reset_token"))) {
                throw new Fail(403, "invalid_grant", "This PIN reset is no longer valid. Start again.");
            }
            String pin = c.body.optString("pin");
            if (!pin.matches("[0-9]{6}") || !pin.equals(c.body.optString("pin_confirmation"))) {
                throw new Fail(422, "invalid_pin", "Enter the same six-digit PIN in both fields.");
            }
            s.grants.remove(grant.id);
            User user = s.userByPhone(grant.phone);
            if (grant.purpose.equals("signup")) {
                if (user != null) throw new Fail(409, "phone_taken", "This number already has an FNF account. Sign in instead.");
                user = new User(grant.phone, grant.phone);
                user.username = username(s);
                s.users.put(user.id, user);
            } else {
                // A new PIN signs out every other session of the account.
                for (Session old : s.byAccess.values().toArray(new Session[0])) if (old.user == user) s.endSession(old);
            }
            user.pin = pin;
            return s.session(user, device(user, c.body));
        });

        // Sign-in by SMS code alone, and password recovery.
        s.route("POST", "/auth/mobile/start", false, (c, m) -> {
            String purpose = c.body.optString("purpose");
            String phone = typedPhone(c.body);
            User user = s.userByPhone(phone);
            if (purpose.equals("register") && user != null) {
                throw new Fail(409, "phone_taken", "This number already has an FNF account. Sign in instead.");
            }
            if ((purpose.equals("login") || purpose.equals("recovery")) && user == null) {
                throw new Fail(404, "not_found", "No FNF account uses this number.");
            }
            if (!java.util.Arrays.asList("login", "register", "recovery").contains(purpose)) {
                throw new Fail(422, "invalid_purpose", "This code cannot be sent.");
            }
            Challenge challenge = issue(s, "mobile:" + purpose, phone, null);
            s.deliver(phone, "sms", "Your FNF code is " + challenge.code + ". Do not share it.");
            return sent(challenge, "We sent a six-digit code by SMS to " + phone + ".");
        });

        s.route("POST", "/auth/mobile/complete", false, (c, m) -> {
            Challenge pending = s.challenges.get(c.body.optString("challenge"));
            // The fields are checked before the code, so a mistake there does not use the code up.
            if (pending != null && pending.purpose.equals("mobile:register")) {
                ChatService.required(c.body, "display_name", "Enter the name people will see.");
                String username = c.body.optString("username").trim().toLowerCase();
                if (!username.matches("[a-z0-9_.]{3,30}")) {
                    throw new Fail(422, "invalid_username", "Choose a username of 3 to 30 letters, digits, dots or underscores.");
                }
                for (User other : s.users.values()) if (other.username.equals(username)) {
                    throw new Fail(409, "username_taken", "That username is taken. Choose another.");
                }
                String email = c.body.optString("email").trim();
                if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Fail(422, "invalid_email", "Enter a valid email address, or leave it empty.");
                }
            }
            if (pending != null && pending.purpose.equals("mobile:recovery") && c.body.optString("password").length() < 12) {
                throw new Fail(422, "weak_password", "Choose a password of at least 12 characters.");
            }
            Challenge challenge = check(s, c.body, "mobile:login", "mobile:register", "mobile:recovery");
            User user = s.userByPhone(challenge.phone);
            if (challenge.purpose.equals("mobile:register")) {
                if (user != null) throw new Fail(409, "phone_taken", "This number already has an FNF account. Sign in instead.");
                user = new User(challenge.phone, c.body.optString("display_name").trim());
                user.username = c.body.optString("username").trim().toLowerCase();
                user.email = c.body.optString("email").trim();
                s.users.put(user.id, user);
            } else if (user == null) {
                throw new Fail(404, "not_found", "No FNF account uses this number.");
            } else if (challenge.purpose.equals("mobile:recovery")) {
                user.password = c.body.optString("password");
                for (Session old : s.byAccess.values().toArray(new Session[0])) if (old.user == user) s.endSession(old);
            }
            return s.session(user, device(user, c.body));
        });

        // Linking another mobile number to the signed-in account.
        s.route("POST", "/account/phone/start", true, (c, m) -> {
            if (c.user().password.isEmpty() || !c.user().password.equals(c.body.optString("password"))) {
                throw new Fail(403, "wrong_password", "That password is not right. Set one with Forgot password if you have none.");
            }
            String phone = typedPhone(c.body);
            User owner = s.userByPhone(phone);
            if (owner != null) throw new Fail(409, "phone_taken", "This number already belongs to an FNF account.");
            Challenge challenge = issue(s, "link", phone, c.session.device.id);
            challenge.user = c.user();
            s.deliver(phone, "sms", "Your FNF code is " + challenge.code + ". Do not share it.");
            return sent(challenge, "We sent a six-digit code by SMS to " + phone + ".");
        });

        s.route("POST", "/account/phone/complete", true, (c, m) -> {
            Challenge challenge = check(s, c.body, "link");
            if (challenge.user != c.user()) throw new Fail(404, "challenge_not_found", "This code request is no longer valid. Request a new code.");
            if (s.userByPhone(challenge.phone) != null) throw new Fail(409, "phone_taken", "This number already belongs to an FNF account.");
            c.user().phone = challenge.phone;
            return new JSONObject().put("user", c.user().json()).put("message", "Your mobile number is linked.");
        });

        // Fingerprint sign-in: this device's public key, then a challenge it signs after the sensor.
        s.route("POST", "/auth/phone/biometric", true, (c, m) -> {
            String pem = c.body.optString("public_key");
            if (!pem.startsWith("-----BEGIN PUBLIC KEY-----")) throw new Fail(422, "invalid_key", "The fingerprint key was not accepted.");
            c.session.device.biometricKey = pem;
            return new JSONObject().put("trusted_device_token", c.session.device.trustedToken);
        });

        s.route("POST", "/auth/phone/biometric-challenge", false, (c, m) -> {
            User user = s.userByPhone(phone(c.body));
            Device device = user == null ? null : user.devices.get(c.body.optString("device_id"));
            if (device == null || device.biometricKey.isEmpty() || !device.trustedToken.equals(c.body.optString("trusted_device_token"))) {
                throw new Fail(403, "biometric_unavailable", "Sign in with your PIN, then enable fingerprint sign-in again.");
            }
            ChatService.Proof proof = new ChatService.Proof(user, device);
            s.proofs.put(proof.id, proof);
            return new JSONObject().put("proof_id", proof.id).put("challenge", proof.challenge);
        });

        s.route("POST", "/auth/phone/biometric-complete", false, (c, m) -> {
            ChatService.Proof proof = s.proofs.remove(c.body.optString("proof_id"));
            if (proof == null || proof.expires < System.currentTimeMillis() || !proof.challenge.equals(c.body.optString("challenge"))
                    || !proof.device.trustedToken.equals(c.body.optString("trusted_device_token"))) {
                throw new Fail(403, "biometric_expired", "Fingerprint sign-in timed out. Try again.");
            }
            String base64 = proof.device.biometricKey.replaceAll("-----[A-Z ]+-----|\\s", "");
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(java.security.KeyFactory.getInstance("EC").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(base64))));
            verifier.update(proof.challenge.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            boolean valid;
            try {
                valid = verifier.verify(java.util.Base64.getDecoder().decode(c.body.optString("signature")));
            } catch (Exception malformed) {
                valid = false;
            }
            if (!valid) throw new Fail(403, "biometric_invalid", "Fingerprint sign-in could not be verified. Use your PIN.");
            return s.session(proof.user, proof.device);
        });

        s.route("POST", "/auth/refresh", false, (c, m) -> {
            Session session = s.byRefresh.get(c.body.optString("refresh_token"));
            if (session == null) throw new Fail(401, "session_expired", "Please sign in again.");
            long now = System.currentTimeMillis();
            session.refreshes.removeIf(at -> at < now - 60_000);
            if (session.refreshes.size() >= 5) {
                throw new Fail(429, "rate_limited", "Too many session refreshes. Try again in a minute.");
            }
            // The refresh token rotates: the old pair stops working at once.
            s.endSession(session);
            session.refreshes.add(now);
            session.access = ChatService.token();
            session.refresh = ChatService.token();
            session.accessExpires = now + ChatService.ACCESS_MILLIS;
            s.byAccess.put(session.access, session);
            s.byRefresh.put(session.refresh, session);
            return ChatService.sessionJson(session);
        });

        s.route("POST", "/auth/logout", true, (c, m) -> {
            s.endSession(c.session);
            return new JSONObject();
        });

        s.route("GET", "/me", true, (c, m) -> new JSONObject().put("user", c.user().json())
                .put("device_approved", c.session.device.approved));

        s.route("GET", "/platform", false, (c, m) -> new JSONObject()
                .put("ratchet_e2ee_enabled", s.platform.optBoolean("ratchet_e2ee_enabled"))
                .put("design", s.platform.has("design") ? s.platform.getJSONObject("design") : new JSONObject()));

        s.route("POST", "/stub/platform", false, (c, m) -> {
            for (Iterator<String> keys = c.body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                s.platform.put(key, c.body.get(key));
            }
            return s.platform;
        });
    }
}
