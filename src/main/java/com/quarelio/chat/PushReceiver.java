package com.quarelio.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import org.json.JSONObject;

/**
 * FNF's own push receiver: Play services hands it each push from the service, the push's fields as
 * string extras. A call or a group call rings as a notification tagged with its id, so
 * CallNotifications.markClosed removes it: Answer or Join opens the call screen, Decline goes to
 * CallActionReceiver.
 */
public final class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent push) {
        String type = String.valueOf(push.getStringExtra("type"));
        if (type.equals("call")) {
            String id = push.getStringExtra("call_id");
            if (!CallNotifications.validId(id)) return;
            Intent answer = new Intent(context, CallActivity.class).putExtra("incoming", true);
            for (String extra : new String[]{"call_id", "kind", "peer_name", "ice", "moderation", "conversation_id"}) {
                answer.putExtra(extra, push.getStringExtra(extra));
            }
            ring(context, id, push.getStringExtra("peer_name"), "Incoming " + push.getStringExtra("kind") + " call", answer, false);
        } else if (type.equals("group_call")) {
            JSONObject room;
            try {
                room = new JSONObject(push.getStringExtra("room"));
            } catch (Exception unreadable) {
                return;
            }
            String id = room.optString("public_id");
            if (!CallNotifications.validId(id)) return;
            ring(context, id, room.optString("title"), "Group " + room.optString("kind") + " call",
                    new Intent(context, MeshCallActivity.class).putExtra("room", room.toString()), true);
        }
    }

    /** The incoming-call notification: full screen, with Decline and Answer (Join for a room). */
    private static void ring(Context context, String id, String name, String text, Intent open, boolean group) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("fnf-incoming-call", "Incoming FNF calls", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent answer = PendingIntent.getActivity(context, id.hashCode(), open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decline = CallNotifications.action(context, id, "com.quarelio.chat.DECLINE_CALL", group);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "fnf-incoming-call")
                .setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle(name).setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(answer).setFullScreenIntent(answer, true).setOngoing(true);
        if (group) builder.addAction(0, "Decline", decline).addAction(0, "Join", answer);
        else builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(
                new Person.Builder().setName(name).setImportant(true).build(), decline, answer));
        manager.notify(id, 1, builder.build());
    }
}
