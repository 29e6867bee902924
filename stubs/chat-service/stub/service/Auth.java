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

    static void routes(ChatService s) {
        s.route("GET", "/auth/country", false, (c, m) -> new JSONObject().put("country", "GB"));

        s.route("POST", "/auth/phone/login", false, (c, m) -> {
            User user = pinUser(s, c.body);
            String deviceId = device(c.body);
            Device device = user.devices.get(deviceId);
            if (device != null && device.trustedToken.equals(c.body.optString("trusted_device_token"))) {
                return s.session(user, device);
            }
            // A device not yet trusted for this account proves the number with a code first.
            JSONObject result = new JSONObject().put("requires_device_otp", true)
                    .put("approval_user", user.id).put("approval_available", user.devices.values().stream()
                            .anyMatch(d -> d.approved && !d.id.equals(deviceId)));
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
                    break;
                default:
                    throw new Fail(422, "invalid_purpose", "This code cannot be sent.");
            }
            for (Iterator<Challenge> it = s.challenges.values().iterator(); it.hasNext(); ) {
                Challenge old = it.next();
                if (old.phone.equals(phone) && old.purpose.equals(purpose) && old.device.equals(deviceId)) {
                    if (old.resendAt > System.currentTimeMillis()) {
                        throw new Fail(429, "resend_too_soon", "Please wait before requesting another code.");
                    }
                    it.remove();
                }
            }
            Challenge challenge = new Challenge(purpose, phone, deviceId);
            s.challenges.put(challenge.id, challenge);
            s.deliver(phone, "sms", "Your FNF code is " + challenge.code + ". Do not share it.");
            return new JSONObject().put("challenge", challenge.id).put("resend_after", ChatService.RESEND_SECONDS)
                    .put("message", "We sent a six-digit code by SMS to " + phone + ".");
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
            Challenge challenge = s.challenges.get(c.body.optString("challenge"));
            if (challenge == null || !challenge.device.equals(c.body.optString("device_id"))) {
                throw new Fail(404, "challenge_not_found", "This code request is no longer valid. Request a new code.");
            }
            if (challenge.expires < System.currentTimeMillis()) {
                s.challenges.remove(challenge.id);
                throw new Fail(410, "code_expired", "This code has expired. Request a new one.");
            }
            if (challenge.attempts >= 5) throw new Fail(429, "too_many_attempts", "Too many wrong codes. Request a new one.");
            if (!challenge.code.equals(c.body.optString("code"))) {
                challenge.attempts++;
                throw new Fail(422, "wrong_code", "That code is not right. Check it and try again.");
            }
            s.challenges.remove(challenge.id);
            if (challenge.purpose.equals("device_login")) {
                User user = s.userByPhone(challenge.phone);
                if (user == null) throw new Fail(404, "not_found", "No FNF account uses this number.");
                Device device = user.devices.computeIfAbsent(challenge.device, Device::new);
                return s.session(user, device);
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
                s.users.put(user.id, user);
            } else {
                // A new PIN signs out every other session of the account.
                for (Session old : s.byAccess.values().toArray(new Session[0])) if (old.user == user) s.endSession(old);
            }
            user.pin = pin;
            return s.session(user, user.devices.computeIfAbsent(device(c.body), Device::new));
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
