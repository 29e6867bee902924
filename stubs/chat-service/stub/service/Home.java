/*
 * Registers the chat routes on a ChatService: opening or reusing a direct chat, listing chats,
 * reading and posting messages, paging shared files, matching phone numbers, uploading and
 * fetching media and JPEG avatars, and serving gallery assets. Responses are JSON built from the
 * shared in-memory maps. Each message is stored once and reshaped per viewer with an outgoing or
 * incoming direction. A file message must name media already uploaded to the same chat.
 */
package stub.service;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.service.ChatService.Call;
import stub.service.ChatService.Conversation;
import stub.service.ChatService.Fail;
import stub.service.ChatService.Media;
import stub.service.ChatService.Part;
import stub.service.ChatService.User;

/** The service stand-in's chats, media, avatars and gallery assets. */
final class Home {
    private Home() {}

    static JSONObject conversation(Conversation conversation, User viewer) throws Exception {
        User peer = conversation.members.stream().filter(u -> u != viewer).findFirst().orElse(viewer);
        String title = conversation.title != null ? conversation.title : peer.displayName;
        JSONObject json = new JSONObject().put("public_id", conversation.id).put("kind", conversation.title != null ? "group" : "direct")
                .put("title", title).put("display_name", title).put("peer", peer.json());
        if (!conversation.messages.isEmpty()) {
            json.put("last_message", message(conversation.messages.get(conversation.messages.size() - 1), viewer));
        }
        return json;
    }

    /** A message as its viewer sees it: the stored fields, and whether the viewer sent it. */
    static JSONObject message(JSONObject stored, User viewer) throws Exception {
        return new JSONObject(stored.toString()).put("direction",
                stored.getString("sender_id").equals(viewer.id) ? "outgoing" : "incoming");
    }

    static Part file(Call call) throws Fail {
        Part part = call.parts.get("file");
        if (part == null || part.data.length == 0) throw new Fail(422, "file_required", "Choose a file to send.");
        if (part.data.length > 10_000_000) throw new Fail(413, "file_too_large", "This file is too large to send.");
        return part;
    }

    static void routes(ChatService s) {
        s.route("POST", "/conversations", true, (c, m) -> {
            User peer = s.users.get(c.body.optString("user_id"));
            if (peer == null) throw new Fail(404, "not_found", "This person is not on FNF.");
            if (peer == c.user()) throw new Fail(422, "invalid_user", "Choose someone else to chat with.");
            for (Conversation existing : s.conversations.values()) {
                if (existing.title == null && existing.members.contains(peer) && existing.members.contains(c.user())) {
                    return conversation(existing, c.user());
                }
            }
            Conversation created = new Conversation();
            created.members.addAll(Arrays.asList(c.user(), peer));
            s.conversations.put(created.id, created);
            return conversation(created, c.user());
        });

        s.route("GET", "/conversations", true, (c, m) -> {
            JSONArray list = new JSONArray();
            for (Conversation conversation : s.conversations.values()) {
                if (conversation.members.contains(c.user())) list.put(conversation(conversation, c.user()));
            }
            return new JSONObject().put("conversations", list);
        });

        s.route("GET", "/conversations/([0-9A-Z]{26})", true, (c, m) -> {
            Conversation conversation = s.member(c, m.group(1));
            JSONArray messages = new JSONArray();
            for (JSONObject stored : conversation.messages) messages.put(message(stored, c.user()));
            return new JSONObject().put("conversation", conversation(conversation, c.user()))
                    .put("messages", messages).put("call_events", Calls.events(s, conversation, c.user()));
        });

        s.route("POST", "/conversations/([0-9A-Z]{26})/messages", true, (c, m) -> {
            Conversation conversation = s.member(c, m.group(1));
            JSONObject content = c.body.optJSONObject("content");
            String text = c.body.optString("body_text").trim();
            JSONObject stored = new JSONObject().put("id", s.nextMessage++).put("sender_id", c.user().id)
                    .put("sender_name", c.user().displayName).put("created_at", ChatService.now())
                    .put("message_type", "text").put("body_text", text);
            if (content != null && content.optJSONObject("file") != null) {
                Media item = s.media.get(c.body.optString("media_public_id"));
                if (item == null || !item.conversation.equals(conversation.id)) {
                    throw new Fail(422, "file_required", "Upload the file to this chat first.");
                }
                stored.put("message_type", c.body.optString("message_type", "file")).put("content", content)
                        .put("media_public_id", item.id).put("byte_size", item.part.data.length).put("mime_type", item.part.type);
            } else if (text.isEmpty()) {
                throw new Fail(422, "empty_message", "Write a message first.");
            }
            conversation.messages.add(stored);
            // The other members' phones get a push: the chat, who wrote, and what (a file by its name).
            JSONObject push = new JSONObject().put("type", "message").put("conversation_id", conversation.id).put("sender", c.user().displayName)
                    .put("text", content != null && content.optJSONObject("file") != null ? "Attachment · " + content.getJSONObject("file").optString("name") : text);
            for (User member : conversation.members) {
                if (member != c.user()) s.push(member, push);
            }
            return message(stored, c.user());
        });

        // Pages of file messages, newest first; before_id is where the next, older page starts.
        s.route("GET", "/conversations/([0-9A-Z]{26})/shared", true, (c, m) -> {
            Conversation conversation = s.member(c, m.group(1));
            long before = c.query("before_id").isEmpty() ? 0 : Long.parseLong(c.query("before_id"));
            JSONArray page = new JSONArray();
            long cursor = 0;
            boolean more = false;
            for (int i = conversation.messages.size() - 1; i >= 0; i--) {
                JSONObject stored = conversation.messages.get(i);
                if (!stored.has("media_public_id") || before > 0 && stored.getLong("id") >= before) continue;
                if (page.length() == 12) { more = true; break; }
                page.put(message(stored, c.user()));
                cursor = stored.getLong("id");
            }
            return new JSONObject().put("messages", page).put("before_id", cursor).put("has_more", more);
        });

        s.route("GET", "/account/phone", true, (c, m) -> new JSONObject().put("phone", c.user().phone));

        s.route("POST", "/contacts/discover", true, (c, m) -> {
            if (!c.body.optBoolean("consent")) throw new Fail(422, "consent_required", "Allow contact matching first.");
            JSONArray phones = c.body.optJSONArray("phones");
            if (phones == null || phones.length() > 100) throw new Fail(422, "too_many_numbers", "Send at most 100 numbers at a time.");
            JSONArray matches = new JSONArray();
            for (int i = 0; i < phones.length(); i++) {
                User user = s.userByPhone(phones.optString(i));
                if (user != null && user != c.user()) {
                    matches.put(new JSONObject().put("phone", user.phone).put("public_id", user.id)
                            .put("username", user.username).put("display_name", user.displayName));
                }
            }
            return new JSONObject().put("matches", matches);
        });

        s.route("POST", "/conversations/([0-9A-Z]{26})/media", true, (c, m) -> {
            Conversation conversation = s.member(c, m.group(1));
            Media item = new Media(conversation.id, file(c), c.body.optString("kind", "file"));
            s.media.put(item.id, item);
            return new JSONObject().put("media_public_id", item.id).put("byte_size", item.part.data.length)
                    .put("mime_type", item.part.type).put("name", item.part.filename).put("kind", item.kind);
        });

        s.route("GET", "/media/([0-9A-Z]{26})", true, (c, m) -> {
            Media item = s.media.get(m.group(1));
            if (item == null) throw new Fail(404, "file_unavailable", "File unavailable.");
            s.member(c, item.conversation);
            return item.part.data;
        });

        s.route("POST", "/account/avatar", true, (c, m) -> {
            Part part = file(c);
            if (part.data.length < 3 || (part.data[0] & 0xff) != 0xFF || (part.data[1] & 0xff) != 0xD8) {
                throw new Fail(422, "invalid_image", "Choose a JPEG photo.");
            }
            String key = ChatService.sha256(part.data).substring(0, 48) + ".jpg";
            s.avatars.put(key, part.data);
            c.user().avatar = key;
            return new JSONObject().put("avatar_key", key);
        });

        s.route("GET", "/avatars/([a-f0-9]{48}\\.jpg)", true, (c, m) -> {
            byte[] data = s.avatars.get(m.group(1));
            if (data == null) throw new Fail(404, "not_found", "Photo unavailable.");
            return data;
        });

        s.route("GET", "/assets/chat/((gif|stickers)/[a-z-]+\\.(gif|png))", false, (c, m) -> s.asset(m.group(1)));
    }
}
