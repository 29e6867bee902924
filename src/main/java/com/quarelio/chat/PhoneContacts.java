/*
 * Shows a dialog that, once the Host grants permission, reads the device's phone contacts and
 * normalizes each number to E.164 for one chosen country. It sends the numbers in batches to the
 * discover endpoint and lists each contact as either a registered match or someone to invite. The
 * full result lives in contacts, and shown holds the subset that passes the search text; the
 * adapter reads shown. open must run first, because load, filter and the row buttons use the views
 * and dialog it creates. Starting a chat is handed to the Host, and invitations go to the SMS app.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneContacts {
    /**
     * Hooks the caller supplies. run receives load's work together with the result and error
     * callbacks, which update views. permission runs its Runnable once contacts access is granted.
     * chat opens a conversation by public id.
     */
    interface Host {
        void run(Callable<JSONObject> work, Consumer<JSONObject> done, Consumer<Exception> failed);
        void permission(Runnable granted);
        void chat(String publicId);
    }

    final Activity activity;
    final ApiClient api;
    final String sender;
    final Host host;
    AlertDialog dialog;
    /**
     * Starts as an empty array, so filter shows no rows until load returns.
     */
    JSONArray contacts = new JSONArray();
    /**
     * Subset of contacts that matches the search text, kept in contacts' order. filter rebuilds
     * it.
     */
    final List<JSONObject> shown = new ArrayList<>();
    BaseAdapter adapter;
    LinearLayout body;
    ListView listView;
    EditText search;
    TextView status;

    PhoneContacts(Activity activity, ApiClient api, String sender, Host host) {
        this.activity = activity;
        this.api = api;
        this.sender = sender;
        this.host = host;
    }

    void open() {
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(20, 8, 20, 8);
        status = FNFUi.label(activity,
                "Check who is on FNF. With your permission, phone numbers are sent securely for matching and are not saved as an address book. Contact names stay on this device. Invitations open in your SMS app for you to send.",
                13, FNFUi.MUTED);
        body.addView(status);

        Button check = new Button(activity);
        check.setAllCaps(false);
        check.setText("Check my contacts");
        check.setTextColor(FNFUi.BLUE);
        // The button is disabled only after permission is granted, so a denied request can be
        // retried. Once disabled, a second concurrent load cannot be started from it.
        check.setOnClickListener(view -> host.permission(() -> {
            check.setEnabled(false);
            load();
        }));
        body.addView(check);

        search = new EditText(activity);
        search.setHint("Search your contacts");
        search.setSingleLine(true);
        body.addView(search);

        listView = new ListView(activity);
        listView.setDividerHeight(0);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int position) { return shown.get(position); }
            @Override public long getItemId(int position) { return position; }
            // Builds a fresh row on every call and ignores the recycled view. The presence of a
            // "match" object decides whether the row shows a phone number and Invite, or a
            // username and Start chat.
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                JSONObject contact = shown.get(position);
                JSONObject match = contact.optJSONObject("match");
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, 12, 0, 12);
                row.addView(FNFUi.avatar(activity, contact.optString("name"), 42),
                        new LinearLayout.LayoutParams(FNFUi.dp(activity, 42), FNFUi.dp(activity, 42)));
                LinearLayout identity = new LinearLayout(activity);
                identity.setOrientation(LinearLayout.VERTICAL);
                identity.setPadding(14, 0, 10, 0);
                identity.addView(FNFUi.label(activity, contact.optString("name"), 15, FNFUi.INK));
                String detail = match == null ? contact.optString("phone")
                        : "On FNF · @" + match.optString("username");
                identity.addView(FNFUi.label(activity, detail, 11, FNFUi.MUTED));
                row.addView(identity, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button action = new Button(activity);
                action.setAllCaps(false);
                action.setText(match == null ? "Invite" : "Start chat");
                action.setTextSize(12);
                action.setTextColor(match == null ? 0xff008b70 : 0xffffffff);
                action.setBackground(FNFUi.ripple(FNFUi.bg(match == null ? 0xffe9f7f0 : FNFUi.BLUE,
                        FNFUi.dp(activity, 14)), activity));
                // Start chat closes the contacts dialog before asking the Host to open the
                // conversation with the match's public_id.
                action.setOnClickListener(view -> {
                    if (match == null) invite(contact);
                    else {
                        dialog.dismiss();
                        host.chat(match.optString("public_id"));
                    }
                });
                row.addView(action, new LinearLayout.LayoutParams(FNFUi.dp(activity, 100),
                        FNFUi.dp(activity, 46)));
                return row;
            }
        };
        listView.setAdapter(adapter);
        body.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, FNFUi.dp(activity, 360)));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { filter(); }
            @Override public void afterTextChanged(Editable value) {}
        });

        // dialog is assigned here, and load's callbacks check it so results that arrive after the
        // user closes the dialog are ignored.
        dialog = new ProtectedDialogBuilder(activity).setTitle("Let’s talk with friends")
                .setView(body).setNegativeButton("Close", null).create();
        dialog.show();
    }

    /**
     * Case-insensitive substring search over name and phone together, using the ROOT locale. An
     * empty query matches every contact, because contains("") is true. For example, "98" keeps a
     * contact whose phone is "+9198…". It runs on every keystroke and after each load.
     */
    void filter() {
        String query = search.getText().toString().toLowerCase(Locale.ROOT);
        shown.clear();
        for (int index = 0; index < contacts.length(); index++) {
            JSONObject contact = contacts.optJSONObject(index);
            String haystack = (contact.optString("name") + " " + contact.optString("phone"))
                    .toLowerCase(Locale.ROOT);
            if (haystack.contains(query)) shown.add(contact);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Everything inside the Callable runs through host.run, and only the two callbacks touch
     * views. The status text is set first so the user sees progress while the work runs.
     */
    void load() {
        status.setText("Finding your friends on FNF…");
        host.run(() -> {
            JSONObject account = api.call("/account/phone", "GET", null);
            String country = Locale.getDefault().getCountry();
            // The country used for local numbers defaults to the device locale. If PhoneTrustStore
            // has an entry for the account's own phone, that entry's "country" value wins.
            JSONObject locked = new PhoneTrustStore(activity).get(account.optString("phone", ""));
            if (locked != null) country = locked.optString("country", country);
            JSONObject selected = null;
            try (InputStream input = activity.getAssets().open("countries.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                JSONArray all = new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
                // The whole list is scanned without breaking. If two rows share a country code,
                // the last one is used.
                for (int index = 0; index < all.length(); index++) {
                    if (all.getJSONObject(index).optString("country").equals(country))
                        selected = all.getJSONObject(index);
                }
            }
            // With no matching row, local numbers are treated as dial code 91 with a leading 0
            // trunk prefix.
            if (selected == null) selected = ApiClient.object("dial", "91", "national_prefix", "0");

            // Keyed by normalized phone. With rows sorted by display name, putIfAbsent keeps the
            // alphabetically first name for a number that appears under several contacts.
            // LinkedHashMap keeps that name order for the result.
            Map<String, JSONObject> uniqueContacts = new LinkedHashMap<>();
            try (Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    }, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
                while (cursor != null && cursor.moveToNext()) {
                    String phone = PhoneCountries.normalize(selected, cursor.getString(1));
                    // normalize returns "" for invalid numbers, so those are dropped here. The
                    // user's own number is also left out of matching.
                    if (!phone.isEmpty() && !phone.equals(account.optString("phone"))) {
                        uniqueContacts.putIfAbsent(phone, ApiClient.object(
                                "name", cursor.getString(0) == null ? phone : cursor.getString(0),
                                "phone", phone));
                    }
                }
            }
            List<JSONObject> candidates = new ArrayList<>(uniqueContacts.values());
            // Numbers are sent at most 100 per request. For example, 250 contacts become requests
            // of 100, 100 and 50. If any request throws, the whole load goes to the error
            // callback.
            for (int offset = 0; offset < candidates.size(); offset += 100) {
                JSONArray numbers = new JSONArray();
                for (int index = offset; index < Math.min(candidates.size(), offset + 100); index++)
                    numbers.put(candidates.get(index).getString("phone"));
                JSONArray discovered = api.call("/contacts/discover", "POST",
                        ApiClient.object("phones", numbers, "consent", true)).getJSONArray("matches");
                for (int index = 0; index < discovered.length(); index++) {
                    JSONObject match = discovered.getJSONObject(index);
                    // Matches are keyed back by the phone string the server returns. A phone that
                    // was not in this batch's map is ignored, and a found contact gets the match
                    // object that getView reads.
                    JSONObject foundContact = uniqueContacts.get(match.getString("phone"));
                    if (foundContact != null) foundContact.put("match", match);
                }
            }
            JSONArray result = new JSONArray();
            int matches = 0;
            for (JSONObject contact : candidates) {
                result.put(contact);
                if (contact.has("match")) matches += 1;
            }
            return ApiClient.object("contacts", result, "friends", matches);
        }, response -> {
            // The dialog may have been closed while the work ran. In that case the result is
            // dropped instead of updating hidden views.
            if (!dialog.isShowing()) return;
            contacts = response.optJSONArray("contacts");
            status.setText(response.optInt("friends") + " contacts on FNF. Start a chat or invite someone to join you.");
            filter();
        }, error -> {
            if (dialog.isShowing()) status.setText(UiMessages.message(error));
        });
    }

    /**
     * The message is placed as sms_body on an smsto: intent, so the user reviews and sends it in
     * their SMS app. Nothing is sent from here.
     */
    void invite(JSONObject contact) {
        String name = contact.optString("name");
        String message = "Hi " + name + ", it’s " + sender +
                ". Join me on FNF for chats and calls: https://messenger.example";
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.optString("phone")));
        sms.putExtra("sms_body", message);
        // Without any app for smsto:, startActivity throws ActivityNotFoundException and the
        // status line explains instead.
        try {
            activity.startActivity(sms);
        } catch (ActivityNotFoundException unavailable) {
            status.setText("No SMS app is available on this device. You can share https://messenger.example instead.");
        }
    }
}
