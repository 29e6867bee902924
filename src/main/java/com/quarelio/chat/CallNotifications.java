package com.quarelio.chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;

/** Call ids, the call-changed broadcast, and the notification actions that end or decline a call. */
final class CallNotifications {
    private CallNotifications() {}

    /** Call ids are ULIDs. */
    static boolean validId(String id) {
        // 26 uppercase characters from the ULID alphabet, which leaves out I, L, O and U;
        // lowercase fails.
        return id != null && id.matches("[0-9A-HJKMNP-TV-Z]{26}");
    }

    /** Removes the notifications shown for this call. */
    static void markClosed(Context context, String id) {
        // Matched by tag: the notifications for a call carry its id as their tag.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (id.equals(shown.getTag())) manager.cancel(shown.getTag(), shown.getId());
        }
    }

    static void register(Context context, BroadcastReceiver receiver) {
        // Not exported, so only broadcasts from this app reach the receiver.
        context.registerReceiver(receiver, new IntentFilter("com.quarelio.chat.CALL_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** An immutable broadcast to CallActionReceiver; a group call leaves instead of ending. */
    static PendingIntent action(Context context, String id, String action) {
        // A group call here is the mesh room that is active right now.
        return action(context, id, action, id.equals(MeshCallActivity.activeRoom));
    }

    /** The same for a room the person has not joined yet, which activeRoom does not name. */
    static PendingIntent action(Context context, String id, String action, boolean group) {
        Intent intent = new Intent(action).setClass(context, CallActionReceiver.class)
                .putExtra("fnf_call_id", id).putExtra("group_call", group);
        // The request code comes from id plus action, giving one PendingIntent per call and
        // action; FLAG_UPDATE_CURRENT refreshes extras such as group_call.
        return PendingIntent.getBroadcast(context, (id + action).hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
