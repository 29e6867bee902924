package stub.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.service.ChatService.Call;
import stub.service.ChatService.Conversation;
import stub.service.ChatService.Device;
import stub.service.ChatService.Fail;
import stub.service.ChatService.User;

/**
 * The service stand-in's group calls: mesh rooms whose members join, send each other signals
 * through heartbeats, hold, invite and leave; the last one out ends the room. A one-to-one call
 * becomes a room when one side adds a third person.
 */
final class Groups {
    static final class Member {
        String status = "invited";
        boolean onHold;
        String joinedAt = "";
        Device device;
    }

    static final class Room {
        final String id = ChatService.ulid();
        final Conversation conversation;
        final String kind;
        final String title;
        String status = "ringing";
        final Map<User, Member> members = new LinkedHashMap<>();
        final List<JSONObject> signals = new ArrayList<>();
        final List<JSONObject> diagnostics = new ArrayList<>();
        final List<JSONObject> evidence = new ArrayList<>();
        String business;
        boolean recorded;

        Room(Conversation conversation, String kind, String title) {
            this.conversation = conversation;
            this.kind = kind;
            this.title = title;
        }

        JSONObject json(User viewer) throws Exception {
            JSONArray people = new JSONArray();
            for (Map.Entry<User, Member> entry : members.entrySet()) {
                Member member = entry.getValue();
                JSONObject identity = member.device == null ? null : member.device.identity;
                people.put(new JSONObject().put("user_id", entry.getKey().id).put("name", entry.getKey().displayName)
                        .put("is_self", entry.getKey() == viewer).put("status", member.status).put("on_hold", member.onHold)
                        .put("joined_at", member.joinedAt).put("identity", identity == null ? JSONObject.NULL : identity));
            }
            return new JSONObject().put("public_id", id).put("conversation_id", conversation.id).put("kind", kind)
                    .put("transport", "mesh").put("security_mode", business == null ? "e2ee" : "business").put("is_conference", true)
                    .put("title", title).put("status", status).put("recording_required", recorded)
                    .put("recording_call_id", recorded ? id : JSONObject.NULL)
                    .put("ui", business == null ? JSONObject.NULL : Calls.wording(business, recorded)).put("participants", people);
        }
    }

    final Map<String, Room> rooms = new LinkedHashMap<>();
    long nextSignal = 1;

    Room member(Call c, String id) throws Fail {
        Room room = rooms.get(id);
        if (room == null || !room.members.containsKey(c.user())) throw new Fail(404, "not_found", "This group call is not available.");
        if (room.status.equals("ended")) throw new Fail(410, "call_over", "This group call has ended.");
        return room;
    }

    static void join(Room room, User user, Device device) {
        Member member = room.members.get(user);
        if (!member.status.equals("joined")) {
            member.status = "joined";
            member.joinedAt = ChatService.now() + "." + System.nanoTime() % 1_000_000;
        }
        member.device = device;
        if (room.members.values().stream().filter(m -> m.status.equals("joined")).count() > 1) room.status = "active";
    }

    /** Rings everyone invited: a push to each of their phones with the room as they see it. */
    static void ring(ChatService s, Room room, User user) throws Exception {
        JSONObject push = new JSONObject().put("type", "group_call").put("room", room.json(user).toString());
        s.push(user, push);
    }

    static boolean busy(ChatService s, User user, Room except) {
        for (Room room : s.groups.rooms.values()) {
            Member member = room.members.get(user);
            if (room != except && member != null && member.status.equals("joined") && !room.status.equals("ended")) return true;
        }
        for (Calls.Phone call : s.calls.calls.values()) if (!call.over() && (call.caller == user || call.callee == user)) return true;
        return false;
    }

    /** The people who share a chat with this user, and whether each can be added now. */
    static JSONArray people(ChatService s, User user, java.util.function.Function<User, String> here) throws Exception {
        JSONArray people = new JSONArray();
        java.util.Set<User> known = new java.util.LinkedHashSet<>();
        for (Conversation conversation : s.conversations.values()) if (conversation.members.contains(user)) known.addAll(conversation.members);
        known.remove(user);
        for (User other : known) {
            String state = here.apply(other);
            people.put(new JSONObject().put("user_id", other.id).put("name", other.displayName).put("username", other.username)
                    .put("availability", state != null ? state : busy(s, other, null) ? "busy" : "available"));
        }
        return people;
    }

    static Room create(ChatService s, User owner, Device device, List<User> invited, String kind) throws Exception {
        Conversation conversation = new Conversation();
        conversation.members.add(owner);
        conversation.members.addAll(invited);
        s.conversations.put(conversation.id, conversation);
        StringBuilder title = new StringBuilder();
        for (User user : conversation.members) title.append(title.length() == 0 ? "" : ", ").append(user.displayName);
        conversation.title = title.toString();
        Room room = new Room(conversation, kind, title.toString());
        // The one who starts it decides work mode; anyone recorded for moderation records the room.
        room.business = s.calls.business(owner);
        for (User user : conversation.members) {
            room.members.put(user, new Member());
            room.recorded |= s.calls.moderated.getOrDefault(user, false);
        }
        join(room, owner, device);
        s.groups.rooms.put(room.id, room);
        return room;
    }

    static void routes(ChatService s) {
        Groups state = s.groups;
        s.route("POST", "/group-calls", true, (c, m) -> {
            String kind = c.body.optString("kind");
            if (!kind.equals("voice") && !kind.equals("video")) throw new Fail(422, "invalid_kind", "Choose a voice or video call.");
            JSONArray ids = c.body.optJSONArray("user_ids");
            List<User> invited = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                User user = s.users.get(ids.optString(i));
                if (user != null && user != c.user() && !invited.contains(user)) invited.add(user);
            }
            if (invited.isEmpty()) throw new Fail(422, "no_members", "Choose who to call.");
            Room room = create(s, c.user(), c.session.device, invited, kind);
            for (User user : invited) ring(s, room, user);
            return room.json(c.user());
        });

        s.route("POST", "/group-calls/([0-9A-Z]{26})/join", true, (c, m) -> {
            Room room = state.member(c, m.group(1));
            join(room, c.user(), c.session.device);
            return room.json(c.user());
        });

        // Each heartbeat returns the room and the signals sent to this member since after_id.
        // An invited member's first heartbeat joins, as answering does.
        s.route("POST", "/group-calls/([0-9A-Z]{26})/heartbeat", true, (c, m) -> {
            Room room = state.rooms.get(m.group(1));
            if (room == null || !room.members.containsKey(c.user())) throw new Fail(404, "not_found", "This group call is not available.");
            if (room.status.equals("ended")) return room.json(c.user()).put("signals", new JSONArray());
            Member member = room.members.get(c.user());
            if (member.status.equals("left")) throw new Fail(410, "left", "You left this group call.");
            if (member.status.equals("invited")) join(room, c.user(), c.session.device);
            long after = c.body.optLong("after_id");
            JSONArray signals = new JSONArray();
            for (JSONObject signal : room.signals) {
                if (signal.getLong("id") > after && signal.getString("recipient").equals(c.user().id)) signals.put(signal);
            }
            return room.json(c.user()).put("signals", signals);
        });

        s.route("POST", "/group-calls/([0-9A-Z]{26})/signals", true, (c, m) -> {
            Room room = state.member(c, m.group(1));
            User recipient = s.users.get(c.body.optString("recipient"));
            if (recipient == null || !room.members.containsKey(recipient) || c.body.optJSONObject("payload") == null
                    || !List.of("offer", "answer", "ice").contains(c.body.optString("type"))) {
                throw new Fail(422, "invalid_signal", "This call signal was not understood.");
            }
            JSONObject signal = new JSONObject().put("id", state.nextSignal++).put("sender", c.user().id)
                    .put("recipient", recipient.id).put("signal_type", c.body.getString("type")).put("payload", c.body.getJSONObject("payload"));
            room.signals.add(signal);
            return new JSONObject().put("id", signal.getLong("id"));
        });

        s.route("POST", "/group-calls/([0-9A-Z]{26})/hold", true, (c, m) -> {
            Room room = state.member(c, m.group(1));
            room.members.get(c.user()).onHold = c.body.optBoolean("on_hold");
            return room.json(c.user());
        });

        s.route("GET", "/group-calls/([0-9A-Z]{26})/people", true, (c, m) -> {
            Room room = state.member(c, m.group(1));
            return new JSONObject().put("people", people(s, c.user(), user -> {
                Member member = room.members.get(user);
                return member != null && member.status.equals("joined") ? "in_this_conference" : null;
            }));
        });

        s.route("POST", "/group-calls/([0-9A-Z]{26})/invite", true, (c, m) -> {
            Room room = state.member(c, m.group(1));
            User user = s.users.get(c.body.optString("user_id"));
            if (user == null) throw new Fail(404, "not_found", "This person is not on FNF.");
            Member member = room.members.get(user);
            if (member != null && member.status.equals("joined")) throw new Fail(409, "already_joined", user.displayName + " is already in this call.");
            if (busy(s, user, room)) throw new Fail(409, "busy", user.displayName + " is on another call.");
            if (member == null) room.members.put(user, new Member());
            else member.status = "invited";
            if (!room.conversation.members.contains(user)) room.conversation.members.add(user);
            ring(s, room, user);
            return room.json(c.user());
        });

        // A leave names the join it ends, so a late leave from an earlier join does not end a newer one.
        s.route("POST", "/group-calls/([0-9A-Z]{26})/leave", true, (c, m) -> {
            Room room = state.member(c, m.group(1));
            Member member = room.members.get(c.user());
            String expected = c.body.optString("expected_joined_at");
            if (!expected.isEmpty() && !expected.equals(member.joinedAt)) {
                throw new Fail(410, "stale_leave", "This leave is for an earlier join.");
            }
            member.status = "left";
            if (room.members.values().stream().noneMatch(x -> x.status.equals("joined"))) room.status = "ended";
            return room.json(c.user());
        });

        s.route("POST", "/group-calls/([0-9A-Z]{26})/diagnostics", true, (c, m) -> {
            Room room = state.member(c, m.group(1));
            room.diagnostics.add(c.body);
            return new JSONObject();
        });

        s.route("GET", "/group-calls/([0-9A-Z]{26})/identities", true, (c, m) -> {
            Room room = state.member(c, m.group(1));
            return new JSONObject().put("identities", Encryption.identities(room.members.keySet()));
        });

        s.route("GET", "/stub/group-calls/([0-9A-Z]{26})", false, (c, m) -> {
            Room room = state.rooms.get(m.group(1));
            if (room == null) throw new Fail(404, "not_found", "No such group call.");
            return room.json(null).put("diagnostics", new JSONArray(room.diagnostics)).put("evidence", new JSONArray(room.evidence));
        });

        // A one-to-one call becomes a conference: a room with both sides and the person added.
        s.route("GET", "/calls/([0-9A-Z]{26})/conference-people", true, (c, m) -> {
            Calls.Phone call = s.calls.participant(c, m.group(1));
            return new JSONObject().put("people", people(s, c.user(), user -> user == call.other(c.user()) ? "in_this_call" : null));
        });

        s.route("POST", "/calls/([0-9A-Z]{26})/conference", true, (c, m) -> {
            Calls.Phone call = s.calls.participant(c, m.group(1));
            if (call.over()) throw new Fail(410, "call_over", "This call has ended.");
            User user = s.users.get(c.body.optString("user_id"));
            if (user == null) throw new Fail(404, "not_found", "This person is not on FNF.");
            if (user == call.caller || user == call.callee) throw new Fail(409, "already_joined", user.displayName + " is already in this call.");
            if (busy(s, user, null)) throw new Fail(409, "busy", user.displayName + " is on another call.");
            Room room = create(s, c.user(), c.session.device, List.of(call.other(c.user()), user), call.kind);
            // Both sides move into the room; the one-to-one call is over.
            call.conference = room.id;
            call.status = "ended";
            call.ended = System.currentTimeMillis();
            ring(s, room, user);
            return room.json(c.user());
        });
    }
}
