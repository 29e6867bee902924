/*
 * Keeps an ongoing call alive as a foreground service with a call-style notification, and
 * publishes the call id it serves through static fields that other code reads. start records the
 * requested id and launches the service. onStartCommand checks the id, marks it active, and posts
 * the notification. stop ends the service only when the given id matches the active or the
 * requested id, and onDestroy clears both.
 */
package com.quarelio.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

public final class CallKeepAliveService extends Service {
    /**
     * Empty when no call is being kept alive. CallContextsUi reads it to block mode changes during
     * a call.
     */
    static volatile String activeId = "";
    /**
     * Set before the service actually starts, so stop can cancel a call whose start command has
     * not run yet.
     */
    private static volatile String requestedId = "";
    static void start(Context c, String id, String kind, String name, boolean recorded) {
        requestedId = id; ContextCompat.startForegroundService(c, new Intent(c, CallKeepAliveService.class).putExtra("fnf_call_id", id).putExtra("kind", kind).putExtra("name", name).putExtra("moderated", recorded));
    }
    static void stop(Context c, String id) {
        // An id that matches neither field is ignored, so a late stop for an older call does not
        // end a newer one.
        if (id.equals(activeId) || id.equals(requestedId)) c.stopService(new Intent(c, CallKeepAliveService.class));
    }
    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // A null intent or an invalid id stops the service without posting a notification.
        // START_NOT_STICKY means the system will not restart the service with a null intent after
        // killing it.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String id = intent.getStringExtra("fnf_call_id");
        if (!CallNotifications.validId(id)) { stopSelf(); return START_NOT_STICKY; }
        activeId = id; requestedId = id; NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("fnf-active-call", "Active FNF call", NotificationManager.IMPORTANCE_LOW));
        String name = intent.getStringExtra("name"); if (name == null || name.isEmpty()) name = "FNF call";
        Person caller = new Person.Builder().setName(name).setImportant(true).build();
        Intent open = new Intent(this, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("call_id", id).putExtra("kind", intent.getStringExtra("kind"));
        // Group kinds open MeshCallActivity with its current static room state instead of
        // CallActivity.
        if ("group_video".equals(intent.getStringExtra("kind")) || "group_voice".equals(intent.getStringExtra("kind")))
            open = new Intent(this, MeshCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("room", MeshCallActivity.activeState);
        // Using id.hashCode as the request code keeps the pending intents of different calls
        // apart, and FLAG_UPDATE_CURRENT refreshes the extras when the same call starts again.
        PendingIntent fullScreen = PendingIntent.getActivity(this, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, "fnf-active-call").setSmallIcon(android.R.drawable.sym_call_outgoing).setContentTitle(name)
            .setContentText(intent.getBooleanExtra("moderated", false) ? "Recorded for moderation — consented call" : "FNF call in progress")
            .setCategory(NotificationCompat.CATEGORY_CALL).setContentIntent(fullScreen).setOngoing(true)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, CallNotifications.action(this, id, "com.quarelio.chat.END_CALL")))
            .build();
        // The microphone type is always declared, and the camera type is added for "video" and
        // "group_video". The typed startForeground overload is used only from API 29. The fixed id
        // 2041 means a new start replaces the existing notification.
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        if ("video".equals(intent.getStringExtra("kind")) || "group_video".equals(intent.getStringExtra("kind"))) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        if (Build.VERSION.SDK_INT >= 29) startForeground(2041, n, type); else startForeground(2041, n);
        return START_NOT_STICKY;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Clears both ids so that stop and CallContextsUi see no call, and removes the notification
     * along with the foreground state.
     */
    @Override public void onDestroy() { activeId = ""; requestedId = ""; stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
}
