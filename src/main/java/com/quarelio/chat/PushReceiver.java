package com.quarelio.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import org.json.JSONObject;

/**
 * FNF's own push receiver: Play services hands it each push from the service, the push's fields as
 * string extras. A call or a group call rings as a notification tagged with its id, so
 * CallNotifications.markClosed removes it: Answer or Join opens the call screen, Decline goes to
 * CallActionReceiver. A device approval request and a new message show with the actions that
 * NotificationActionReceiver carries out.
 */
public final class PushReceiver extends BroadcastReceiver {
    /** Where a typed quick reply's text comes back. */
    static final String TYPED = "fnf_reply";

    @Override
    public void onReceive(Context context, Intent push) {
        // A missing type becomes "null" and matches no branch instead of throwing.
        String type = String.valueOf(push.getStringExtra("type"));
        if (type.equals("call")) {
            String id = push.getStringExtra("call_id");
            // An id that fails validId rings nothing.
            if (!CallNotifications.validId(id)) return;
            Intent answer = new Intent(context, CallActivity.class).putExtra("incoming", true);
            // Only these extras reach the call screen.
            for (String extra : new String[]{"call_id", "kind", "peer_name", "ice", "moderation", "conversation_id"}) {
                answer.putExtra(extra, push.getStringExtra(extra));
            }
            ring(context, id, push.getStringExtra("peer_name"), "Incoming " + push.getStringExtra("kind") + " call", answer, false);
        } else if (type.equals("group_call")) {
            JSONObject room;
            try {
                // A missing or unreadable room drops the push.
                room = new JSONObject(push.getStringExtra("room"));
            } catch (Exception unreadable) {
                return;
            }
            String id = room.optString("public_id");
            if (!CallNotifications.validId(id)) return;
            ring(context, id, room.optString("title"), "Group " + room.optString("kind") + " call",
                    new Intent(context, MeshCallActivity.class).putExtra("room", room.toString()), true);
        } else if (type.equals("device_approval")) {
            // A missing challenge still gives a string for the tag and the hashCode below.
            String challenge = String.valueOf(push.getStringExtra("challenge"));
            String device = push.getStringExtra("device_name");
            Intent approve = new Intent(NotificationActionReceiver.APPROVE).setClass(context, NotificationActionReceiver.class)
                    .putExtra("challenge", challenge).putExtra("device_name", device);
            // The request code comes from the challenge, so separate requests keep separate
            // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of a repeated one.
            show(context, challenge, notification(context, "Approve " + device + "?", "A new device asks to use your FNF account. Approve it only if it is yours.")
                    .addAction(0, "Approve & show code", PendingIntent.getBroadcast(context, challenge.hashCode(), approve,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        } else if (type.equals("message")) {
            // Tagged by conversation, so a new message replaces that chat's last notification and
            // the reply actions it carried.
            String chat = String.valueOf(push.getStringExtra("conversation_id"));
            String owner = context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("account", "");
            NotificationCompat.Builder message = notification(context, push.getStringExtra("sender"), push.getStringExtra("text"));
            // Each action gets its own token, and so its own request code in reply().
            for (String emoji : new String[]{"👍", "😊"}) message.addAction(0, emoji, reply(context, NotificationReply.create(context, chat, emoji, owner), false));
            message.addAction(new NotificationCompat.Action.Builder(0, "Reply", reply(context, NotificationReply.create(context, chat, "", owner), true))
                    .addRemoteInput(new RemoteInput.Builder(TYPED).setLabel("Reply").build()).build());
            show(context, chat, message);
        }
    }

    /** A quick reply carrying its token; a typed one lets the system add the text. */
    private static PendingIntent reply(Context context, String token, boolean typed) {
        Intent intent = new Intent(NotificationActionReceiver.REPLY).setClass(context, NotificationActionReceiver.class)
                .putExtra(NotificationReply.EXTRA, token);
        // Only the typed reply is mutable, because the system must add the RemoteInput text to it.
        return PendingIntent.getBroadcast(context, token.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (typed ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE));
    }

    /** A notification on FNF's channel for messages and requests; a tap opens FNF. */
    static NotificationCompat.Builder notification(Context context, String title, String text) {
        // Creating a channel that already exists does not reset its importance, so this runs
        // before every notification.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("fnf-messages", "Messages and requests", NotificationManager.IMPORTANCE_HIGH));
        return new NotificationCompat.Builder(context, "fnf-messages").setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(text).setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
    }

    /** Shows it under its tag, in place of the one shown before for the same request or chat. */
    static void show(Context context, String tag, NotificationCompat.Builder notification) {
        // Id 2 keeps these apart from call notifications (id 1), even under an equal tag.
        context.getSystemService(NotificationManager.class).notify(tag, 2, notification.build());
    }

    /** The incoming-call notification: full screen, with Decline and Answer (Join for a room). */
    private static void ring(Context context, String id, String name, String text, Intent open, boolean group) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("fnf-incoming-call", "Incoming FNF calls", NotificationManager.IMPORTANCE_HIGH));
        // The request code comes from the call id, so rings for different calls keep their own
        // extras.
        PendingIntent answer = PendingIntent.getActivity(context, id.hashCode(), open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decline = CallNotifications.action(context, id, "com.quarelio.chat.DECLINE_CALL", group);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "fnf-incoming-call")
                .setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle(name).setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(answer).setFullScreenIntent(answer, true).setOngoing(true);
        // A room gets plain Decline and Join actions. A 1:1 call uses CallStyle, which needs a
        // Person with a name.
        if (group) builder.addAction(0, "Decline", decline).addAction(0, "Join", answer);
        else builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(
                new Person.Builder().setName(name).setImportant(true).build(), decline, answer));
        manager.notify(id, 1, builder.build());
    }
}
