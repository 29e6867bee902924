package stub.service;

import java.util.Arrays;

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
        return new JSONObject().put("public_id", conversation.id).put("kind", "direct")
                .put("title", peer.displayName).put("peer", peer.json());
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
                if (existing.members.contains(peer) && existing.members.contains(c.user())) {
                    return conversation(existing, c.user());
                }
            }
            Conversation created = new Conversation();
            created.members.addAll(Arrays.asList(c.user(), peer));
            s.conversations.put(created.id, created);
            return conversation(created, c.user());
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
