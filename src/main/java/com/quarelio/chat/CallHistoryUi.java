/*
 * Builds views for call records given as JSON objects: a tappable list row and a compact, centred
 * timeline label. It also provides helpers that format call duration and convert UTC "yyyy-MM-dd
 * HH:mm:ss" timestamps. Both views work out the direction label from direction, status and whether
 * answered_at is null, so an incoming call that ended without an answer counts as missed. The
 * helpers return "" or 0 for unparsable input, which lets the views simply leave out the date or
 * duration.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class CallHistoryUi {
    static View row(Activity a, JSONObject c, Runnable open) {
        boolean in = c.optString("direction").equals("incoming");
        // Only incoming calls can be missed: either status is "missed", or status is "ended" and
        // answered_at is null. Because && binds tighter than ||, the null check applies only to
        // "ended".
        boolean missed = in && (c.optString("status").equals("missed") || c.optString("status").equals("ended") && c.isNull("answered_at"));
        boolean video = c.optString("kind").equals("video");
        String status = c.optString("status"); String direction = missed ? "Missed" : in ? "Incoming" : "Outgoing";
        // Adds a suffix to the direction. Declined calls get "Declined", outgoing missed calls
        // "Not answered", ringing calls "Ringing", and outgoing calls that ended unanswered
        // "Cancelled". For example, outgoing + ended + null answered_at gives "Outgoing ·
        // Cancelled".
        if (status.equals("declined")) direction += " · Declined"; else if (!in && status.equals("missed")) direction += " · Not answered"; else if (status.equals("ringing")) direction += " · Ringing"; else if (!in && status.equals("ended") && c.isNull("answered_at")) direction += " · Cancelled";
        String media = video ? "Video call" : "Voice call";
        String announce = (missed ? "Call missed" : in ? "Call incoming" : "Call outgoing");
        // The arrow and meta text are red for missed or declined calls, green for other incoming
        // calls, and brand blue for outgoing calls.
        int arrowColor = missed || status.equals("declined") ? 0xffc73143 : in ? 0xff087e50 : FNFUi.BLUE;
        LinearLayout item = new LinearLayout(a); item.setOrientation(LinearLayout.HORIZONTAL); item.setGravity(Gravity.CENTER_VERTICAL); item.setMinimumHeight(FNFUi.dp(a, 84));
        item.setPadding(FNFUi.dp(a, 6), FNFUi.dp(a, 12), FNFUi.dp(a, 6), FNFUi.dp(a, 12));
        item.setBackground(FNFUi.ripple(FNFUi.bg(0, FNFUi.dp(a, 12)), a));
        item.addView(FNFUi.avatar(a, c.optString("display_name"), 44));
        // A zero width with weight 1 makes the text column fill the space between the avatar and
        // the trailing icon, so a long name is ellipsized instead of pushing the icon out of view.
        LinearLayout text = new LinearLayout(a); text.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); tp.setMargins(FNFUi.dp(a,12),0,FNFUi.dp(a,8),0); item.addView(text,tp);
        TextView name = FNFUi.label(a, c.optString("display_name"), AppDesign.number(a,"name_size",14), AppDesign.color(a,"text_color","#182b3b")); name.setTypeface(null, Typeface.BOLD); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); text.addView(name);
        LinearLayout meta = new LinearLayout(a); meta.setGravity(Gravity.CENTER_VERTICAL); meta.setPadding(0,FNFUi.dp(a,5),0,FNFUi.dp(a,4));
        // The arrow and the trailing icon are hidden from accessibility because the row's content
        // description already states the direction and the media type.
        FNFUi.Icon arrow=new FNFUi.Icon(a,announce,arrowColor); arrow.symbolSize(17); arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); meta.addView(arrow,new LinearLayout.LayoutParams(FNFUi.dp(a,20),FNFUi.dp(a,20)));
        TextView metaText = FNFUi.label(a, direction + " · " + media, 12, arrowColor); metaText.setPadding(FNFUi.dp(a,4),0,0,0); meta.addView(metaText,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); text.addView(meta);
        // The duration is appended only when duration() returns text, which needs both
        // duration_seconds and answered_at.
        String date = date(c.optString("created_at")); String d = duration(c); if(!d.isEmpty()) date += " · Duration " + d;
        text.addView(FNFUi.label(a, date, 11, AppDesign.color(a,"secondary_text_color","#71808d")));
        // Unlike missed, this applies to both directions, so outgoing calls that were declined or
        // went unanswered also get the red "unavailable" icon.
        boolean callWasNotReached = status.equals("missed") || status.equals("declined") || status.equals("ended") && c.isNull("answered_at");
        String kind = callWasNotReached ? video ? "Video unavailable" : "Call unavailable" : video ? "Video" : "Call";
        FNFUi.Icon icon = new FNFUi.Icon(a, kind, callWasNotReached ? 0xffc73143 : in ? 0xff087e50 : FNFUi.BLUE); icon.symbolSize(25); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(icon, new LinearLayout.LayoutParams(FNFUi.dp(a,36), FNFUi.dp(a,44)));
        item.setContentDescription(c.optString("display_name") + ", " + direction + ", " + media + ", " + date); item.setFocusable(true); item.setOnClickListener(v -> open.run()); return item;
    }
    /**
     * duration returns "" if either duration_seconds or answered_at is null, and clamps negative
     * values to 0. For example, 3725 s gives h=1, m=2, x=5, which formats as "1:02:05", while 65 s
     * gives "1:05". date reads its input as UTC and reformats it in the device's locale and time
     * zone, returning "" if parsing fails.
     */
    static String duration(JSONObject c){ if(c.isNull("duration_seconds") || c.isNull("answered_at")) return ""; long s=Math.max(0,c.optLong("duration_seconds")); long h=s/3600,m=s%3600/60,x=s%60; return h>0?String.format(Locale.US,"%d:%02d:%02d",h,m,x):String.format(Locale.US,"%d:%02d",m,x);}    static String date(String utc){try{SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);f.setTimeZone(TimeZone.getTimeZone("UTC"));return new SimpleDateFormat("MMM d, h:mm a",Locale.getDefault()).format(f.parse(utc));}catch(Exception e){return "";}}
    /**
     * Uses the same UTC parse as date but returns milliseconds since the epoch, or 0 when the
     * string cannot be parsed.
     */
    static long epoch(String utc){try{SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);f.setTimeZone(TimeZone.getTimeZone("UTC"));return f.parse(utc).getTime();}catch(Exception e){return 0;}}
    static View timeline(Activity a, JSONObject c){
        boolean in=c.optString("direction").equals("incoming"),
            missed=in&&(c.optString("status").equals("missed")||c.optString("status").equals("ended")&&c.isNull("answered_at"));
        String kind=missed?"Missed":in?"Incoming":"Outgoing";
        // The timeline uses fewer suffixes than row: "Declined", or "Cancelled" for outgoing
        // unanswered calls that are "ended" or "missed". It has no "Not answered" or "Ringing".
        if(c.optString("status").equals("declined")) kind+=" · Declined"; else if(!in&&c.isNull("answered_at")&&Arrays.asList("ended","missed").contains(c.optString("status"))) kind+=" · Cancelled";
        String duration=duration(c), label=(missed?"↰":in?"↙":"↗")+" "+kind+" "+(c.optString("kind").equals("video")?"video":"voice")+" · "+date(c.optString("created_at"))+(duration.isEmpty()?"":" · "+duration);
        // The colours switch palettes with Appearance.dark. Here declined calls keep their
        // direction colour, unlike in row.
        TextView t=FNFUi.label(a,label,11,Appearance.dark(a)?(missed?0xffffb3bd:in?0xff8fe0b4:0xffcfe4f5):(missed?0xffc73143:in?0xff087e50:0xff49677c));
        t.setGravity(Gravity.CENTER); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); t.setPadding(FNFUi.dp(a,8),FNFUi.dp(a,5),FNFUi.dp(a,8),FNFUi.dp(a,5));
        // A tap passes the whole label to callEventDetails, and the cast requires a to be a
        // MainActivity at the moment of the tap.
        t.setBackground(FNFUi.ripple(FNFUi.bg(0,FNFUi.dp(a,12)),a)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0,FNFUi.dp(a,4),0,FNFUi.dp(a,8)); t.setLayoutParams(lp); t.setContentDescription(label); t.setOnClickListener(v->((MainActivity)a).callEventDetails(label)); return t;
    }    private CallHistoryUi(){}
}
