package stub.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.service.ChatService.Call;
import stub.service.ChatService.Conversation;
import stub.service.ChatService.Fail;
import stub.service.ChatService.Part;
import stub.service.ChatService.User;

/**
 * The service stand-in's one-to-one calls: ringing with a push to the callee's phones, signal
 * relay, hold, the end of a call and its history, evidence and telemetry, and the call mode.
 */
final class Calls {
    static final long RING_MILLIS = 60_000L;

    /** One call between the two people of a chat. */
    static final class Phone {
        final String id = ChatService.ulid();
        final Conversation conversation;
        final User caller, callee;
        final String kind;
        final String createdAt = ChatService.now();
        final long created = System.currentTimeMillis();
        String status = "ringing";
        String answeredAt;
        String conference;
        long answered, ended;
        final Map<User, Boolean> hold = new HashMap<>();
        final List<JSONObject> signals = new ArrayList<>();
        final List<JSONObject> evidence = new ArrayList<>();
        final List<JSONObject> telemetry = new ArrayList<>();
        final JSONObject moderation;

        Phone(Conversation conversation, User caller, User callee, String kind, JSONObject moderation) {
            this.conversation = conversation;
            this.caller = caller;
            this.callee = callee;
            this.kind = kind;
            this.moderation = moderation;
        }

        /** A call nobody answered in time is missed. */
        String status() {
            if (status.equals("ringing") && System.currentTimeMillis() - created > RING_MILLIS) {
                status = "missed";
                ended = System.currentTimeMillis();
            }
            return status;
        }

        boolean over() {
            return List.of("ended", "declined", "missed").contains(status());
        }

        User other(User user) {
            return user == caller ? callee : caller;
        }

        JSONObject row(User viewer) throws Exception {
            return new JSONObject().put("public_id", id).put("conversation_id", conversation.id)
                    .put("direction", viewer == caller ? "outgoing" : "incoming").put("status", status()).put("kind", kind)
                    .put("display_name", other(viewer).displayName).put("created_at", createdAt)
                    .put("answered_at", answeredAt == null ? JSONObject.NULL : answeredAt)
                    .put("duration_seconds", answeredAt == null || ended == 0 ? JSONObject.NULL : (ended - answered) / 1000);
        }
    }

    final Map<String, Phone> calls = new LinkedHashMap<>();
    final Map<User, String> mode = new HashMap<>();
    final Map<User, List<String>> businesses = new HashMap<>();
    final Map<User, Boolean> moderated = new HashMap<>();
    long nextSignal = 1;

    static JSONArray events(ChatService s, Conversation conversation, User viewer) throws Exception {
        JSONArray list = new JSONArray();
        for (Phone call : s.calls.calls.values()) if (call.conversation == conversation) list.put(call.row(viewer));
        return list;
    }

    Phone participant(Call c, String id) throws Fail {
        Phone call = calls.get(id);
        if (call == null || call.caller != c.user() && call.callee != c.user()) throw new Fail(404, "not_found", "This call is not available.");
        return call;
    }

    static JSONArray ice() throws Exception {
        return new JSONArray().put(new JSONObject().put("urls", new JSONArray().put("stun:chat-service.example:3478")));
    }

    JSONObject crypto(ChatService s, Phone call) throws Exception {
        return s.platform.optBoolean("ratchet_e2ee_enabled")
                ? new JSONObject().put("call_id", call.id).put("conversation_id", call.conversation.id).put("version", "fnf-call-v1") : null;
    }

    static void routes(ChatService s) {
        Calls state = s.calls;
        s.route("GET", "/calls/ice", true, (c, m) -> new JSONObject().put("ice_servers", ice()));

        s.route("POST", "/calls", true, (c, m) -> {
            Conversation conversation = s.member(c, c.body.optString("conversation_id"));
            String kind = c.body.optString("kind");
            if (!kind.equals("voice") && !kind.equals("video")) throw new Fail(422, "invalid_kind", "Choose a voice or video call.");
            User callee = conversation.members.stream().filter(u -> u != c.user()).findFirst().orElse(null);
            if (callee == null) throw new Fail(422, "no_callee", "There is nobody to call in this chat.");
            for (Phone busy : state.calls.values()) {
                if (!busy.over() && (busy.caller == callee || busy.callee == callee)) throw new Fail(409, "busy", callee.displayName + " is on another call.");
            }
            boolean recorded = state.moderated.getOrDefault(c.user(), false) || state.moderated.getOrDefault(callee, false);
            JSONObject moderation = new JSONObject().put("required", recorded).put("frame_interval_seconds", 10);
            // A caller in work mode calls for their business, in its words.
            String business = state.business(c.user());
            if (business != null) moderation.put("business", true).put("ui", wording(business, recorded));
            Phone call = new Phone(conversation, c.user(), callee, kind, moderation);
            state.calls.put(call.id, call);
            JSONObject push = new JSONObject().put("type", "call").put("call_id", call.id).put("kind", kind)
                    .put("peer_name", c.user().displayName).put("ice", ice().toString()).put("moderation", moderation.toString())
                    .put("conversation_id", conversation.id);
            s.push(callee, push);
            return new JSONObject().put("public_id", call.id).put("status", call.status).put("kind", kind)
                    .put("ice_servers", ice()).put("moderation", moderation).put("conversation_id", conversation.id);
        });

        s.route("GET", "/calls", true, (c, m) -> {
            JSONArray rows = new JSONArray();
            List<Phone> mine = new ArrayList<>(state.calls.values());
            java.util.Collections.reverse(mine);
            for (Phone call : mine) if (call.caller == c.user() || call.callee == c.user()) rows.put(call.row(c.user()));
            return new JSONObject().put("calls", rows);
        });

        s.route("GET", "/calls/([0-9A-Z]{26})/security", true, (c, m) -> {
            Phone call = state.participant(c, m.group(1));
            JSONObject crypto = state.crypto(s, call);
            return new JSONObject().put("crypto", crypto == null ? JSONObject.NULL : crypto);
        });

        s.route("GET", "/calls/([0-9A-Z]{26})/signals", true, (c, m) -> {
            Phone call = state.participant(c, m.group(1));
            // The callee's phone asking for the call's signals means the callee answered.
            if (c.user() == call.callee && call.status().equals("ringing")) {
                call.status = "active";
                call.answeredAt = ChatService.now();
                call.answered = System.currentTimeMillis();
            }
            long after = c.query("after_id").isEmpty() ? 0 : Long.parseLong(c.query("after_id"));
            JSONArray signals = new JSONArray();
            for (JSONObject signal : call.signals) {
                if (signal.getLong("id") > after && !signal.getString("sender").equals(c.user().id)) signals.put(signal);
            }
            JSONObject crypto = state.crypto(s, call);
            JSONObject result = new JSONObject().put("status", call.status()).put("signals", signals)
                    .put("hold", new JSONObject().put("self", call.hold.getOrDefault(c.user(), false))
                            .put("peer", call.hold.getOrDefault(call.other(c.user()), false)));
            if (crypto != null) result.put("crypto", crypto);
            if (call.conference != null) result.put("conference", new JSONObject().put("public_id", call.conference));
            return result;
        });

        s.route("POST", "/calls/([0-9A-Z]{26})/signals", true, (c, m) -> {
            Phone call = state.participant(c, m.group(1));
            if (call.over()) throw new Fail(410, "call_over", "This call has ended.");
            String type = c.body.optString("type");
            if (!List.of("offer", "answer", "ice").contains(type) || c.body.optJSONObject("payload") == null) {
                throw new Fail(422, "invalid_signal", "This call signal was not understood.");
            }
            JSONObject signal = new JSONObject().put("id", state.nextSignal++).put("signal_type", type)
                    .put("payload", c.body.getJSONObject("payload")).put("sender", c.user().id);
            call.signals.add(signal);
            return new JSONObject().put("id", signal.getLong("id"));
        });

        s.route("POST", "/calls/([0-9A-Z]{26})/capabilities", true, (c, m) -> {
            state.participant(c, m.group(1));
            return new JSONObject().put("conference", true);
        });

        s.route("POST", "/calls/([0-9A-Z]{26})/hold", true, (c, m) -> {
            Phone call = state.participant(c, m.group(1));
            if (call.over()) throw new Fail(410, "call_over", "This call has ended.");
            call.hold.put(c.user(), c.body.optBoolean("on_hold"));
            return new JSONObject().put("on_hold", c.body.optBoolean("on_hold"));
        });

        s.route("POST", "/calls/([0-9A-Z]{26})/video-consent", true, (c, m) -> {
            Phone call = state.participant(c, m.group(1));
            if (call.over()) throw new Fail(410, "call_over", "This call has ended.");
            return new JSONObject().put("consented", true);
        });

        s.route("POST", "/calls/([0-9A-Z]{26})", true, (c, m) -> {
            Phone call = state.participant(c, m.group(1));
            String next = c.body.optString("status");
            if (!next.equals("ended") && !next.equals("declined")) throw new Fail(422, "invalid_status", "A call can only be ended or declined.");
            if (call.over()) return call.row(c.user());
            // Only the person rung declines, and only while it rings.
            call.status = next.equals("declined") && c.user() == call.callee && call.status.equals("ringing") ? "declined" : "ended";
            call.ended = System.currentTimeMillis();
            return call.row(c.user());
        });

        // A recorded group call's evidence comes under its room's id.
        s.route("POST", "/calls/([0-9A-Z]{26})/evidence", true, (c, m) -> {
            Groups.Room room = s.groups.rooms.get(m.group(1));
            boolean group = room != null && room.members.containsKey(c.user());
            Phone call = group ? null : state.participant(c, m.group(1));
            if (group ? !room.recorded : !call.moderation.optBoolean("required")) throw new Fail(403, "not_recorded", "This call is not recorded.");
            List<JSONObject> evidence = group ? room.evidence : call.evidence;
            Part file = Home.file(c);
            JSONObject item = new JSONObject().put("mime", file.type).put("bytes", file.data.length);
            for (String key : new String[]{"client_id", "kind", "offset_ms", "sample_rate", "channels", "frame_count"}) {
                item.put(key, c.body.optString(key));
            }
            evidence.add(item);
            return new JSONObject().put("evidence_id", evidence.size());
        });

        s.route("POST", "/calls/([0-9A-Z]{26})/telemetry", true, (c, m) -> {
            Phone call = state.participant(c, m.group(1));
            JSONArray events = c.body.optJSONArray("events");
            if (events == null) throw new Fail(422, "invalid_events", "No events were sent.");
            for (int i = 0; i < events.length(); i++) call.telemetry.add(events.getJSONObject(i));
            return new JSONObject().put("accepted", events.length());
        });

        s.route("GET", "/stub/calls/([0-9A-Z]{26})", false, (c, m) -> {
            Phone call = state.calls.get(m.group(1));
            if (call == null) throw new Fail(404, "not_found", "No such call.");
            JSONArray types = new JSONArray();
            for (JSONObject event : call.telemetry) types.put(event.optString("type"));
            return call.row(call.caller).put("evidence", new JSONArray(call.evidence)).put("telemetry", types);
        });

        s.route("POST", "/stub/moderation", false, (c, m) -> {
            User user = s.userByPhone(c.body.optString("phone"));
            if (user == null) throw new Fail(404, "not_found", "No account uses this number.");
            state.moderated.put(user, c.body.optBoolean("required", true));
            return new JSONObject().put("required", state.moderated.get(user));
        });

        s.route("POST", "/stub/business", false, (c, m) -> {
            User user = s.userByPhone(c.body.optString("phone"));
            if (user == null) throw new Fail(404, "not_found", "No account uses this number.");
            state.businesses.computeIfAbsent(user, u -> new ArrayList<>()).add(ChatService.required(c.body, "name", "Name the business."));
            return new JSONObject().put("businesses", new JSONArray(state.businesses.get(user)));
        });

        s.route("GET", "/account/call-context", true, (c, m) -> context(state, c.user()));

        s.route("POST", "/account/call-context", true, (c, m) -> {
            List<String> mine = state.businesses.getOrDefault(c.user(), List.of());
            String next = c.body.optString("mode");
            if (next.equals("work")) {
                String id = c.body.optString("enterprise_id");
                if (!id.matches("B[0-9]+") || Integer.parseInt(id.substring(1)) >= mine.size()) {
                    throw new Fail(422, "invalid_business", "Choose one of your businesses.");
                }
                state.mode.put(c.user(), id);
            } else if (next.equals("personal")) {
                state.mode.remove(c.user());
            } else {
                throw new Fail(422, "invalid_mode", "Choose personal or work.");
            }
            return context(state, c.user());
        });
    }

    /** The business whose work mode this person is in, or null in personal mode. */
    String business(User user) {
        String current = mode.get(user);
        return current == null ? null : businesses.get(user).get(Integer.parseInt(current.substring(1)));
    }

    /** What the app shows on a work call or conference of this business. */
    static JSONObject wording(String business, boolean recorded) throws Exception {
        return new JSONObject().put("security_line", recorded ? "Recorded for " + business + "'s authorized review" : "Work call · " + business)
                .put("recording_line", "Audio recorded for " + business + "'s authorized review")
                .put("conference_on", "Work conference · " + business + " · recorded").put("conference_off", "Work conference · " + business);
    }

    static JSONObject context(Calls state, User user) throws Exception {
        List<String> mine = state.businesses.getOrDefault(user, List.of());
        JSONArray accounts = new JSONArray();
        for (int i = 0; i < mine.size(); i++) accounts.put(new JSONObject().put("public_id", "B" + i).put("name", mine.get(i)));
        String current = state.mode.get(user);
        JSONObject copy = new JSONObject().put("title", "Call mode").put("current_prefix", "Calls now:")
                .put("work_label", "Work").put("personal_label", "Personal").put("choose_business", "choose a business")
                .put("notice", "Work calls follow your business's rules, which may include recording.")
                .put("close", "Close").put("personal_button", "Use personal mode")
                .put("work_button", "Use work mode for {business}").put("work_saved", "Work mode is on.")
                .put("personal_saved", "Personal mode is on.");
        return new JSONObject().put("eligible", !mine.isEmpty()).put("mode", current == null ? "personal" : "work")
                .put("enterprise_name", current == null ? JSONObject.NULL : state.business(user))
                .put("accounts", accounts).put("copy", copy);
    }
}
