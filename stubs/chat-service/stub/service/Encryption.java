package stub.service;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.service.ChatService.Challenge;
import stub.service.ChatService.Conversation;
import stub.service.ChatService.Device;
import stub.service.ChatService.Fail;
import stub.service.ChatService.User;

/** The service stand-in's device identities and the approval of a new device by code. */
final class Encryption {
    private Encryption() {}

    static Device approver(User user, Device except) {
        for (Device device : user.devices.values()) if (device.approved && device != except) return device;
        return null;
    }

    static JSONArray identities(Iterable<User> users) {
        JSONArray list = new JSONArray();
        for (User user : users) for (Device device : user.devices.values()) {
            if (device.approved && device.identity != null) list.put(device.identity);
        }
        return list;
    }

    static void routes(ChatService s) {
        s.route("POST", "/encryption/identity", true, (c, m) -> {
            JSONObject identity = c.body.optJSONObject("identity");
            Device device = c.session.device;
            if (identity == null || !c.user().id.equals(identity.optString("user_id"))
                    || !device.id.equals(identity.optString("device_id")) || identity.optString("public_key").isEmpty()) {
                throw new Fail(422, "invalid_identity", "This device's encryption identity was not accepted.");
            }
            device.identity = identity;
            // A person's first device is approved; later ones need a code from an approved one.
            if (approver(c.user(), device) == null) device.approved = true;
            return new JSONObject().put("approved", device.approved);
        });

        s.route("POST", "/account/device-code/start", true, (c, m) -> {
            Device device = c.session.device;
            if (device.approved) throw new Fail(409, "already_approved", "This device is already approved.");
            Device approver = approver(c.user(), device);
            if (approver == null) throw new Fail(409, "no_approved_device", "No approved device can confirm this one.");
            if (c.body.optJSONObject("encryption_identity") != null) device.identity = c.body.getJSONObject("encryption_identity");
            Challenge challenge = Auth.issue(s, "approval", c.user().phone, device.id);
            challenge.user = c.user();
            // Each approved phone is asked; only the one that approves is shown the code.
            JSONObject push = new JSONObject().put("type", "device_approval").put("challenge", challenge.id).put("device_name", device.name);
            for (Device other : c.user().devices.values()) if (other.approved) s.deliver(other.id, "push", push.toString());
            return Auth.sent(challenge, "").put("approval_device_name", approver.name);
        });

        s.route("POST", "/account/device-code/approve", true, (c, m) -> {
            Challenge challenge = s.challenges.get(c.body.optString("challenge"));
            if (challenge == null || challenge.user != c.user() || !challenge.purpose.equals("approval")) {
                throw new Fail(404, "challenge_not_found", "This approval request is no longer valid.");
            }
            if (!c.session.device.approved) throw new Fail(403, "not_approved", "Only an approved device can approve another.");
            return new JSONObject().put("code", challenge.code).put("device_name", c.user().devices.get(challenge.device).name);
        });

        s.route("POST", "/account/device-code/fallback", true, (c, m) -> {
            Challenge challenge = s.challenges.get(c.body.optString("challenge"));
            if (challenge == null || challenge.user != c.user() || !challenge.purpose.equals("approval")) {
                throw new Fail(404, "challenge_not_found", "This code request is no longer valid. Request a new code.");
            }
            if (challenge.resendAt > System.currentTimeMillis()) {
                throw new Fail(429, "resend_too_soon", "Please wait before trying the next delivery option.");
            }
            // After the approved device: the verified e-mail address where there is one, then SMS.
            boolean email = !c.user().email.isEmpty();
            if (challenge.deliveries >= (email ? 3 : 2)) throw new Fail(429, "no_fallback", "No other delivery option is left. Try again later.");
            challenge.deliveries++;
            challenge.resendAt = System.currentTimeMillis() + ChatService.RESEND_SECONDS * 1000L;
            String text = "Your FNF device approval code is " + challenge.code + ".";
            if (email && challenge.deliveries == 2) {
                s.deliver(c.user().email, "email", text);
                return new JSONObject().put("resend_after", ChatService.RESEND_SECONDS).put("message", "We sent the code to " + c.user().email + ".");
            }
            s.deliver(c.user().phone, "sms", text);
            return new JSONObject().put("resend_after", ChatService.RESEND_SECONDS).put("message", "We sent the code by SMS to " + c.user().phone + ".");
        });

        s.route("POST", "/account/device-code/complete", true, (c, m) -> {
            Challenge challenge = Auth.check(s, new JSONObject(c.body.toString()).put("device_id", c.session.device.id), "approval");
            if (challenge.user != c.user()) throw new Fail(404, "challenge_not_found", "This code request is no longer valid. Request a new code.");
            c.session.device.approved = true;
            return new JSONObject().put("approved", true);
        });

        s.route("GET", "/conversations/([0-9A-Z]{26})/identities", true, (c, m) -> {
            Conversation conversation = s.member(c, m.group(1));
            return new JSONObject().put("identities", identities(conversation.members));
        });
    }
}
