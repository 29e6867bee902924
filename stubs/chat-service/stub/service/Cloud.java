package stub.service;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.service.ChatService.CloudSession;
import stub.service.ChatService.Fail;

/**
 * The service stand-in's cloud sharing: which providers show, and picker sessions. A picker page
 * stands in for the provider's file picker: the person, in a browser, submits the sharing link of
 * the file they chose.
 */
final class Cloud {
    /** Every provider shows; these have a picker session, the others open their own site or app. */
    static final String[] PROVIDERS = {"google-drive", "google-photos", "onedrive", "dropbox", "icloud", "yandex", "mailru"};
    static final String[] PICKERS = {"google-photos", "onedrive", "dropbox", "icloud"};

    private Cloud() {}

    static CloudSession session(ChatService s, String id) throws Fail {
        CloudSession session = s.cloudSessions.get(id);
        if (session == null) throw new Fail(404, "not_found", "This file selection is no longer available.");
        if (session.expires < System.currentTimeMillis()) throw new Fail(410, "expired", "This file selection has expired.");
        return session;
    }

    static String page(String title, String body) {
        return "<!doctype html><html><head><meta name=viewport content=\"width=device-width\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    static void routes(ChatService s) {
        s.route("GET", "/cloud/options", true, (c, m) -> {
            JSONArray list = new JSONArray();
            for (String id : PROVIDERS) {
                list.put(new JSONObject().put("id", id).put("visible", true)
                        .put("enabled", java.util.Arrays.asList(PICKERS).contains(id)));
            }
            return new JSONObject().put("providers", list);
        });

        s.route("POST", "/cloud/start", true, (c, m) -> {
            String provider = c.body.optString("provider");
            if (!java.util.Arrays.asList(PICKERS).contains(provider)) {
                throw new Fail(422, "provider_unavailable", "Choose files from this provider in its own app.");
            }
            CloudSession session = new CloudSession(provider, c.user());
            s.cloudSessions.put(session.id, session);
            return new JSONObject().put("session_id", session.id).put("expires_in", 600)
                    .put("picker_url", "https://chat-service.example/stub/cloud/picker/" + session.id + "?provider=" + provider);
        });

        s.route("GET", "/cloud/sessions/([0-9a-f]+)", true, (c, m) -> {
            CloudSession session = session(s, m.group(1));
            if (session.user != c.user()) throw new Fail(404, "not_found", "This file selection is no longer available.");
            JSONObject result = new JSONObject().put("complete", !session.url.isEmpty());
            if (!session.url.isEmpty()) result.put("selection", new JSONObject().put("url", session.url));
            return result;
        });

        s.route("DELETE", "/cloud/sessions/([0-9a-f]+)", true, (c, m) -> {
            CloudSession session = s.cloudSessions.get(m.group(1));
            if (session != null && session.user == c.user()) s.cloudSessions.remove(session.id);
            return new JSONObject();
        });

        s.route("GET", "/stub/cloud/picker/([0-9a-f]+)", false, (c, m) -> {
            CloudSession session = session(s, m.group(1));
            return page("Choose a file", "<p>Paste the sharing link of the file to share from " + session.provider + ".</p>"
                    + "<form method=post><input name=url type=url size=60 required> <button>Share this file</button></form>");
        });

        s.route("POST", "/stub/cloud/picker/([0-9a-f]+)", false, (c, m) -> {
            CloudSession session = session(s, m.group(1));
            String url = c.body.optString("url").trim();
            if (!url.startsWith("https://")) return page("Choose a file", "<p>That is not a sharing link. Go back and try again.</p>");
            session.url = url;
            return page("File chosen", "<p>Return to FNF.</p>");
        });
    }
}
