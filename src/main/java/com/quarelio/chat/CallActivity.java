/*
 * Runs a one-to-one voice or video call screen over WebRTC, using REST signalling. onCreate builds
 * the whole view tree in code and then queues initialize() on the single rtc executor.
 * initialize() fetches optional call-identity keys, builds the peer connection and local tracks,
 * and starts a 500 ms poll of the server. The caller sends offers and the callee answers them. SDP
 * and ICE travel through signal()/sendPreparedSignal() out and poll()/receive() in, and are signed
 * or verified whenever a crypto context exists. A conference handoff found by poll() ends this
 * screen quietly, and onDestroy opens MeshCallActivity with the joined room once WebRTC is
 * released.
 */
package com.quarelio.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Threads are split by role. The main-thread Handler owns views, rtc serialises every
 * PeerConnection and track call, signalReader polls, signalWriter sends signals in order, and
 * worker runs stats ticks and the hold and consent REST calls. Most cross-thread work goes through
 * onRtc or ui.post rather than touching state directly.
 */
public final class CallActivity extends Activity {
    /**
     * kind starts as the intent value and is rewritten to "video" or "voice" by mode switches. The
     * state a track actually uses is its toggle AND not ownHold AND not peerHold, so muting during
     * hold still takes effect after resume. modeCaptureRunning guards startCapture/stopCapture so
     * the camera is never started or stopped twice.
     */
    private String id,kind; private boolean incoming,ringing,remoteReady=false,micEnabled=true,cameraEnabled=true,modeCaptureRunning=false;
    /**
     * Read from executor threads, so volatile. closing only ever goes from false to true, and
     * every queued task checks it before touching views or WebRTC objects. connectedAt stays 0
     * until the first CONNECTED state and is then kept through reconnects, so the timer and
     * duration count from the first connection.
     */
    private volatile boolean closing=false,connected=false; private volatile long connectedAt=0L;
    /**
     * cryptoContext switches signals to signed form. Once non-null, poll() requires every response
     * to carry a context for this call id. verifiedNonces drops a verified signal whose nonce was
     * already seen, so a replayed or re-fetched signal is applied once.
     */
    private boolean ownHold=false,peerHold=false; private AudioTrack remoteAudioTrack; private volatile JSONObject cryptoContext,conferenceTransfer; private RatchetStore ratchet; private final Set<String> verifiedNonces=new HashSet<>(); private SurfaceTextureHelper texture;
    /**
     * moderation defaults to an empty object when the intent extra is missing or malformed, so
     * every optBoolean on it reads false. modeOfferQueued records a pending renegotiation request,
     * and modeOfferBusy stays true from sending an offer until its answer is applied.
     */
    private JSONObject moderation=new JSONObject(); private LinearLayout securityIndicator; private boolean modeOfferQueued = false, modeOfferBusy = false; private CallModeController modes;
    /**
     * route is recomputed by collectStats every 5 s as "Relay" or "Direct". endReason is what
     * telemetry reports when this side ends the call, and fail() switches it to "failure".
     */
    private volatile String route=""; private ApiClient api; private String endReason="local_end"; private CallModerationCapture capture; private LinearLayout modeItem; private View muteIcon, speakerIcon, voicePortrait; private TextView status, callBrand; private Runnable cameraModeAction; private PeerConnectionFactory factory; private PeerConnection pc; private EglBase egl;
    /**
     * Native WebRTC objects owned by this screen; releaseRtc disposes them in dependency order on
     * the rtc thread.
     */
    private VideoCapturer capturer; private AudioTrack audio; private VideoTrack video; private AudioSource audioSource; private JavaAudioDeviceModule audioDevice; private VideoSource videoSource;
    private RtpTransceiver videoTransceiver; private AlertDialog modePrompt;
    private WaitingMusic ringback, waitingMusic; private SurfaceViewRenderer local, remote;
    /**
     * after is the highest signal id seen so far and is sent as after_id, so each poll fetches
     * only newer signals. All three scheduled executors are single-threaded and are shut down in
     * onDestroy.
     */
    private long after=0; private final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor(), signalWriter=Executors.newSingleThreadScheduledExecutor(), signalReader=Executors.newSingleThreadScheduledExecutor();
    /**
     * pendingIce is only touched on the rtc thread, in receive() and its remote-description
     * callback. callEvents ends the call without notifying the server when a broadcast names this
     * call id with the "ended" action.
     */
    private CallTelemetry telemetry; private final List<IceCandidate> pendingIce=new ArrayList<>(); private final ExecutorService rtc=Executors.newSingleThreadExecutor(); private final Handler ui=new Handler(Looper.getMainLooper()); private boolean keepAliveStarted=false; private final BroadcastReceiver callEvents=new BroadcastReceiver(){@Override public void onReceive(Context context, Intent intent){if(id.equals(intent.getStringExtra("fnf_call_id"))&&"ended".equals(intent.getStringExtra("fnf_call_action"))) end(false);}};
    /**
     * Reposts itself every second while connected. removeCallbacks first means repeated
     * ui.post(timer) from several CONNECTED events still leaves one running chain. Example: 125 s
     * elapsed gives "02:05"; 6000 s gives "100:00" because minutes are not capped.
     */
    private final Runnable timer=new Runnable(){@Override public void run(){if(closing||!connected) return; long sec=(SystemClock.elapsedRealtime()-connectedAt)/1000; status.setText(String.format(Locale.US,"%02d:%02d",sec/60,sec%60)); ui.removeCallbacks(this); ui.postDelayed(this,1000);}};

    /**
     * Safe to call from any thread; text posted after closing is dropped.
     */
    private void say(String text){runOnUiThread(()->{if(!closing) status.setText(text);});}
    private int dp(float value){return FNFUi.dp(this,value);}
    /**
     * On API 33+ the back gesture ends the call and notifies the server, matching onBackPressed. A
     * parse failure on the moderation extra keeps the empty default. Telemetry is fetched per call
     * id, so every event below is tied to this call.
     */
    @Override public void onCreate(Bundle state){super.onCreate(state);waitingMusic=new WaitingMusic(this);AndroidCompat.incoming(this,true); if(Build.VERSION.SDK_INT>=33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,()->end(true));api=ApiClient.get(this);try{moderation=new JSONObject(getIntent().getStringExtra("moderation"));}catch(Exception ignored){} id=getIntent().getStringExtra("call_id");CallNotifications.markClosed(this,id);kind=getIntent().getStringExtra("kind");incoming=getIntent().getBooleanExtra("incoming",false);telemetry=CallTelemetry.get(this,id);
        // First session event, sent before setup; initialize() sends a second one that adds
        // turn_configured.
        try{telemetry.event("session",ApiClient.object("client","android","version",BuildConfig.VERSION_NAME,"model",Build.MANUFACTURER+" "+Build.MODEL,"os","Android "+Build.VERSION.SDK_INT,"role",incoming?"callee":"caller","kind",kind));}catch(Exception ignored){}
        // The receiver must be registered before anything can end the call, because onDestroy
        // unregisters it unconditionally.
        CallNotifications.register(this,callEvents); getWindow().setStatusBarColor(0xFF142938);getWindow().setNavigationBarColor(0xFF142938); FrameLayout root=new FrameLayout(this);root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFF163F5B,0xFF102633}));
        // Both renderers are marked secure so their surfaces are excluded from screenshots and
        // screen recording. The remote renderer's events feed diagnostic(), which files them as
        // video_frame telemetry.
        egl=EglBase.create(); local=new SurfaceViewRenderer(this); local.setSecure(true); remote=new SurfaceViewRenderer(this); remote.setSecure(true); local.init(egl.getEglBaseContext(),null); remote.init(egl.getEglBaseContext(),new RendererCommon.RendererEvents(){@Override public void onFirstFrameRendered(){diagnostic("remote_video_first_frame");}@Override public void onFrameResolutionChanged(int w,int h,int r){diagnostic("remote_video_size="+w+"x"+h);}}); local.setMirror(true); remote.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); local.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); root.addView(remote,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // The local preview is a 108×148 dp overlay at the top end. setZOrderMediaOverlay puts it
        // above the full-screen remote surface. Voice calls show the avatar portrait instead and
        // hide both renderers.
        FrameLayout.LayoutParams self=new FrameLayout.LayoutParams(dp(108),dp(148),Gravity.TOP|Gravity.END);self.setMargins(dp(16),dp(145),dp(16),0);local.setZOrderMediaOverlay(true);root.addView(local,self); LinearLayout voiceView=new LinearLayout(this); voiceView.setOrientation(LinearLayout.VERTICAL); voiceView.setGravity(Gravity.CENTER); voiceView.addView(FNFUi.avatar(this,getIntent().getStringExtra("peer_name")==null?"F":getIntent().getStringExtra("peer_name"),112)); TextView avatarName=FNFUi.label(this,getIntent().getStringExtra("peer_name"),25,0xffffffff); avatarName.setGravity(Gravity.CENTER); avatarName.setPadding(0,dp(24),0,0); voiceView.addView(avatarName); root.addView(voiceView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); voicePortrait=voiceView; voiceView.setVisibility(kind.equals("video")?View.GONE:View.VISIBLE); remote.setVisibility(kind.equals("video")?View.VISIBLE:View.GONE); local.setVisibility(kind.equals("video")?View.VISIBLE:View.GONE);
        // The header stacks brand line, peer name, status and security indicator in that order;
        // authenticatedIndicator later swaps the indicator at its same index. When moderation is
        // required, a recording notice is added, using business wording or the snapshot interval
        // (default 10 s).
        LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.VERTICAL);top.setPadding(dp(24),dp(25),dp(24),dp(15));if(kind.equals("video")) top.setBackgroundColor(0xB3102535);TextView title=FNFUi.label(this,getIntent().getStringExtra("peer_name"),24,0xffffffff);title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); callBrand=FNFUi.label(this,"FNF · "+(kind.equals("video")?"Video call":"Voice call"),12,0xFFA9D4ED); callBrand.setPadding(0,0,0,dp(12)); top.addView(callBrand);top.addView(title);status=FNFUi.label(this,"Connecting…",13,0xFFC8D9E3);status.setPadding(0,dp(7),0,0);top.addView(status); securityIndicator=ModerationUi.security(this,moderation,true,false); top.addView(securityIndicator); if(moderation.optBoolean("required")) top.addView(FNFUi.label(this,moderation.optBoolean("business")?WorkCallWording.text(moderation,"recording_line","Audio recorded for authorized business review"):"Recording for moderation · front-camera snapshots every "+moderation.optInt("frame_interval_seconds",10)+"s",11,0xFFFFC7CC));root.addView(top,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP));
        // The audio mode is set to communication and the speaker starts on only for video. Mute
        // and camera toggles run on rtc so they never race track creation. Hold disables its
        // button during the POST and flips ownHold only after the server accepts. It then
        // re-derives every track state and plays waiting music while either side holds. The Add
        // button is hidden for business calls that forbid invites.
        LinearLayout controls=new LinearLayout(this);controls.setGravity(Gravity.CENTER);controls.setPadding(dp(4),dp(8),dp(4),dp(8));controls.setBackground(FNFUi.bg(0xAA102532,dp(28)));AudioManager audioManager=getSystemService(AudioManager.class);audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);audioManager.setSpeakerphoneOn(kind.equals("video"));Runnable mute=()->onRtc(()->{if(audio!=null){micEnabled=!micEnabled;audio.setEnabled(micEnabled&&!ownHold&&!peerHold);refreshCallControls();try{telemetry.event("control",ApiClient.object("stage","microphone","enabled",micEnabled));}catch(Exception ignored){} say(micEnabled?"Microphone on":"Microphone muted");}});muteIcon=FNFUi.icon(this,"Voice",0xffffffff,mute);muteIcon.setContentDescription("Mute or unmute microphone");controls.addView(control(muteIcon,"Mute"),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));speakerIcon=FNFUi.icon(this,"Speaker",0xffffffff,()->{audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());refreshCallControls();try{telemetry.event("control",ApiClient.object("stage","speaker","enabled",audioManager.isSpeakerphoneOn()));}catch(Exception ignored){}say(audioManager.isSpeakerphoneOn()?"Speaker on":"Speaker off");});speakerIcon.setContentDescription("Toggle speaker");controls.addView(control(speakerIcon,"Speaker"),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));if(kind.equals("video")){View camera=FNFUi.icon(this,"Video",0xffffffff,()->onRtc(()->{if(video!=null){cameraEnabled=!cameraEnabled;video.setEnabled(cameraEnabled&&!ownHold&&!peerHold);if(capture!=null)capture.cameraEnabled(cameraEnabled);try{telemetry.event("control",ApiClient.object("stage","camera","enabled",cameraEnabled));}catch(Exception ignored){} say(cameraEnabled?"Camera on":"Camera off");}}));camera.setContentDescription("Toggle camera");controls.addView(control(camera,"Camera"),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));View switchCamera=FNFUi.icon(this,"Switch camera",0xffffffff,()->onRtc(()->{if(moderation.optBoolean("required")){say("Moderated video calls use the front camera.");return;}if(capturer instanceof CameraVideoCapturer)((CameraVideoCapturer)capturer).switchCamera(null);}));switchCamera.setContentDescription("Switch camera");controls.addView(control(switchCamera,"Flip"),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));}View modeButton=FNFUi.icon(this,"Video",0xffffffff,()->{if(modes!=null)modes.request();});modeButton.setContentDescription("Switch between voice and video");modeItem=control(modeButton,kind.equals("video")?"Voice":"Video");controls.addView(modeItem,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));View end=FNFUi.icon(this,"End call",0xffffffff,()->end(true));end.setBackground(FNFUi.bg(0xFFED3948,dp(28)));controls.addView(control(end,"End"),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));FrameLayout.LayoutParams controlParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);controlParams.setMargins(dp(18),0,dp(18),dp(20));root.addView(controls,controlParams);LinearLayout extras=new LinearLayout(this);extras.setGravity(Gravity.CENTER);View add=FNFUi.icon(this,"Add",0xffffffff,()->ConferencePicker.show(this,id,false,this::conference));add.setContentDescription("Add to call");if(moderation.optBoolean("business")&&!moderation.optBoolean("can_invite",true))add.setVisibility(View.GONE);View hold=FNFUi.icon(this,"Hold",0xffffffff,()->{});hold.setContentDescription("Hold call");hold.setOnClickListener(v->{v.setEnabled(false);worker.execute(()->{try{api.call("/calls/"+id+"/hold","POST",ApiClient.object("on_hold",!ownHold));ownHold=!ownHold;onRtc(()->{if(audio!=null)audio.setEnabled(micEnabled&&!ownHold&&!peerHold);if(video!=null)video.setEnabled(cameraEnabled&&!ownHold&&!peerHold);if(remoteAudioTrack!=null)remoteAudioTrack.setEnabled(!ownHold&&!peerHold);if(waitingMusic!=null)waitingMusic.waiting(!closing&&(ownHold||peerHold));});ui.post(()->{((FNFUi.Icon)hold).appearance(ownHold?"Resume":"Hold",0xffffffff);hold.setContentDescription(ownHold?"Resume call":"Hold call");v.setEnabled(true);});}catch(Exception e){ui.post(()->{v.setEnabled(true);say(UiMessages.message(e));});}});});
        // Same invite condition as the hidden Add button: a business call with can_invite false
        // gets no "+" control, so only Hold remains in the extras row.
        if(!(moderation.optBoolean("business")&&!moderation.optBoolean("can_invite",true))) extras.addView(control(add,"+"),new LinearLayout.LayoutParams(dp(72),LinearLayout.LayoutParams.WRAP_CONTENT));extras.addView(control(hold,"Hold"),new LinearLayout.LayoutParams(dp(72),LinearLayout.LayoutParams.WRAP_CONTENT));FrameLayout.LayoutParams extraParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);extraParams.setMargins(dp(24),0,dp(24),dp(105));root.addView(extras,extraParams);setContentView(root);refreshCallControls();
        // Keeps the screen on for the call's lifetime; onDestroy clears the flag.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);AndroidCompat.insets(this,root,false);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Setup does network calls and native WebRTC work, so it runs on rtc rather than the UI
        // thread; any exception ends the call through fail().
        onRtc(()->{try{initialize();}catch(Exception e){fail("Could not start call",e);}});
    }

    /**
     * Speaker state is read back from AudioManager each time rather than cached, so it stays right
     * after modeVisual changes it.
     */
    private void refreshCallControls(){runOnUiThread(()->{if(closing)return;AudioManager a=getSystemService(AudioManager.class);boolean speaker=a.isSpeakerphoneOn();
        // A muted microphone gets the red background and the "Muted" glyph.
        if(muteIcon!=null){muteIcon.setSelected(!micEnabled);muteIcon.setContentDescription(micEnabled?"Mute microphone":"Unmute microphone");muteIcon.setBackground(FNFUi.ripple(FNFUi.bg(micEnabled?0xFF29495B:0xFFB92B40,dp(28)),this));if(muteIcon instanceof FNFUi.Icon)((FNFUi.Icon)muteIcon).appearance(micEnabled?"Voice":"Muted",0xffffffff);}
        if(speakerIcon!=null){speakerIcon.setSelected(speaker);speakerIcon.setContentDescription(speaker?"Turn speaker off":"Turn speaker on");speakerIcon.setBackground(FNFUi.ripple(FNFUi.bg(speaker?FNFUi.BLUE:0xFF29495B,dp(28)),this));}});}
    /**
     * Wraps an icon in a 48 dp button with a caption below it. The "End" caption skips the default
     * background so the red one set by the caller survives. modeVisual relies on the caption being
     * child 1.
     */
    private LinearLayout control(View icon,String text){LinearLayout item=new LinearLayout(this);item.setOrientation(LinearLayout.VERTICAL);item.setGravity(Gravity.CENTER);if(!text.equals("End"))icon.setBackground(FNFUi.ripple(FNFUi.bg(0xFF29495B,dp(28)),this));item.addView(icon,new LinearLayout.LayoutParams(dp(48),dp(48)));TextView label=FNFUi.label(this,text,11,0xffffffff);label.setGravity(Gravity.CENTER);label.setPadding(0,dp(3),0,0);item.addView(label);return item;}
    /**
     * Ringback plays only for an outgoing call that has never connected, is not closing and is not
     * on hold, whatever enabled says. The player is created lazily the first time ringing becomes
     * true.
     */
    private void setRinging(boolean enabled){ui.post(()->{ringing=enabled&&!closing&&!incoming&&connectedAt==0&&!ownHold&&!peerHold;if(ringing&&ringback==null)ringback=new WaitingMusic(this,R.raw.call_ringback);if(ringback!=null)ringback.waiting(ringing);});}
    /**
     * Starts the keep-alive service once on the first resume. If it cannot start, the call ends,
     * because it could not continue in the background.
     */
    @Override protected void onResume(){super.onResume();if(telemetry!=null)try{telemetry.event("visibility",ApiClient.object("foreground",true));}catch(Exception ignored){}if(!keepAliveStarted&&!closing){try{CallKeepAliveService.start(this,id,kind,getIntent().getStringExtra("peer_name"),moderation.optBoolean("required"));keepAliveStarted=true;}catch(RuntimeException e){fail("Could not keep the call active",e);}}}
    @Override protected void onPause(){super.onPause();if(telemetry!=null)try{telemetry.event("visibility",ApiClient.object("foreground",false));}catch(Exception ignored){}}
    /**
     * closing is checked both before queueing and again when the task runs. After rtc is shut down
     * the RejectedExecutionException is swallowed. Any exception inside the action ends the call
     * through fail().
     */
    private void onRtc(Runnable action){if(closing)return;try{rtc.execute(()->{if(!closing)try{action.run();}catch(Exception e){fail("Call setup failed",e);}});}catch(RejectedExecutionException ignored){}}
    /**
     * Everything is logged, but the media= and path= lines written every 5 s by collectStats are
     * kept out of telemetry. The text before the first "=" becomes the stage. Example:
     * "poll_error=signals HTTP 0 X" gives type error, stage poll_error, state "signals HTTP 0 X".
     * A message with no "=", such as "released", uses itself for both stage and state under type
     * state.
     */
    private void diagnostic(String message){Log.i("FNFCall",message);if(telemetry==null)return;try{if(message.startsWith("media=")||message.startsWith("path="))return;String type=message.startsWith("poll_error=")||message.startsWith("release_error=")?"error":message.startsWith("remote_video")?"video_frame":message.startsWith("sent=")||message.startsWith("received=")?"signal":"state";String[]parts=message.split("=",2);telemetry.event(type,ApiClient.object("stage",parts[0],"state",parts.length>1?parts[1]:message));}catch(Exception ignored){}}
    /**
     * Maps WebRTC stats member names to snake_case telemetry keys in insertion order.
     * roundTripTime and currentRoundTripTime both land on round_trip_time. The map is rebuilt on
     * every call.
     */
    private static Map<String,String>metricFields(){Map<String,String>f=new LinkedHashMap<>();String[][]p={{"bytesSent","bytes_sent"},{"bytesReceived","bytes_received"},{"packetsSent","packets_sent"},{"packetsReceived","packets_received"},{"packetsLost","packets_lost"},{"jitter","jitter"},{"roundTripTime","round_trip_time"},{"currentRoundTripTime","round_trip_time"},{"availableOutgoingBitrate","available_outgoing_bitrate"},{"availableIncomingBitrate","available_incoming_bitrate"},{"framesEncoded","frames_encoded"},{"framesDecoded","frames_decoded"},{"framesDropped","frames_dropped"},{"framesPerSecond","frames_per_second"},{"frameWidth","frame_width"},{"frameHeight","frame_height"},{"freezeCount","freeze_count"},{"totalFreezesDuration","total_freezes_duration"},{"audioLevel","audio_level"},{"concealedSamples","concealed_samples"},{"totalSamplesReceived","total_samples_received"},{"nackCount","nack_count"},{"pliCount","pli_count"},{"firCount","fir_count"},{"qualityLimitationReason","quality_limitation"},{"candidateType","candidate_type"},{"protocol","protocol"},{"relayProtocol","relay_protocol"},{"networkType","network_type"},{"port","port"},{"state","state"},{"nominated","nominated"},{"requestsSent","requests_sent"},{"responsesReceived","responses_received"},{"totalRoundTripTime","total_round_trip_time"},{"retransmittedPacketsSent","retransmitted_packets_sent"},{"retransmittedBytesSent","retransmitted_bytes_sent"},{"mimeType","mime_type"},{"clockRate","clock_rate"},{"channels","channels"}};for(String[]x:p)f.put(x[0],x[1]);return f;}
    /**
     * The active path comes from the transport stats' selectedCandidatePairId, with the last
     * transport found winning. Its local and remote candidates are then looked up by id. route is
     * written only when both candidate types are known, and is "Relay" if either side is relay.
     * Each inbound, outbound and remote-inbound RTP entry is added with its codec mime type. Any
     * exception drops the whole sample.
     */
    private void reportStats(RTCStatsReport report){try{Map<String,RTCStats> s=report.getStatsMap();RTCStats pair=null;for(RTCStats x:s.values())if(x.getType().equals("transport")){Object sel=x.getMembers().get("selectedCandidatePairId");if(sel!=null)pair=s.get(sel.toString());}JSONObject out=ApiClient.object("connected",connected,"sample_ms",telemetry.elapsed());if(pair!=null){RTCStats lc=s.get(String.valueOf(pair.getMembers().get("localCandidateId"))),rc=s.get(String.valueOf(pair.getMembers().get("remoteCandidateId")));out.put("pair",CallTelemetry.sample(pair.getMembers(),metricFields()));if(lc!=null)out.put("local_candidate",CallTelemetry.sample(lc.getMembers(),metricFields()));if(rc!=null)out.put("remote_candidate",CallTelemetry.sample(rc.getMembers(),metricFields()));String a=lc==null?"unknown":String.valueOf(lc.getMembers().get("candidateType")),b=rc==null?"unknown":String.valueOf(rc.getMembers().get("candidateType"));if(!a.equals("unknown")&&!b.equals("unknown"))out.put("route",a.equals("relay")||b.equals("relay")?"Relay":"Direct");}JSONArray media=new JSONArray();for(RTCStats x:s.values())if(x.getType().equals("inbound-rtp")||x.getType().equals("outbound-rtp")||x.getType().equals("remote-inbound-rtp")){JSONObject m=CallTelemetry.sample(x.getMembers(),metricFields());m.put("direction",x.getType());m.put("kind",x.getMembers().get("kind"));RTCStats codec=s.get(String.valueOf(x.getMembers().get("codecId")));if(codec!=null){m.put("codec",codec.getMembers().get("mimeType"));m.put("mime_type",codec.getMembers().get("mimeType"));}media.put(m);}out.put("media",media);telemetry.event("stats",out);}catch(Exception ignored){}}
    /**
     * While a conference handoff is pending, transport failures are expected as this call is torn
     * down. They are only logged and the user sees "Joining conference…"; identity failures still
     * end the call. Otherwise the failure is recorded, a toast is shown and the call ends with the
     * server notified.
     */
    private void fail(String text,Exception error){if(!pendingConference.isEmpty()&&!(error instanceof GeneralSecurityException)){diagnostic("handoff_transport_wait="+(error==null?"RTCFailure":error.getClass().getSimpleName()));say("Joining conference…");return;}endReason="failure";if(telemetry!=null)try{telemetry.event("error",ApiClient.object("stage",text,"error_class",error==null?"RTCFailure":error.getClass().getSimpleName()));}catch(Exception ignored){}diagnostic(text+(error==null?"":" "+error.getClass().getSimpleName()));ui.post(()->{if(!closing){Toast.makeText(this,text,Toast.LENGTH_LONG).show();end(true);}});}
    /**
     * Order matters here. The platform flag decides whether a call crypto context is fetched. A
     * context for a different call id aborts with GeneralSecurityException. The ratchet store is
     * initialised if not ready and conversation approvals are refreshed before any signal is
     * signed. The audio device runs at 48 kHz mono. Microphone samples reach the moderation
     * capture tagged with micEnabled and playback samples always flagged as audible.
     */
    private void initialize() throws Exception { diagnostic("setup_stage=platform"); if(api.call("/platform","GET",null).optBoolean("ratchet_e2ee_enabled")){diagnostic("setup_stage=call_identity");cryptoContext=api.call("/calls/"+id+"/security","GET",null).optJSONObject("crypto");if(cryptoContext!=null){if(!id.equals(cryptoContext.optString("call_id")))throw new GeneralSecurityException("Call identity context mismatch.");diagnostic("setup_stage=account");String self=api.call("/me","GET",null).getJSONObject("user").getString("public_id");ratchet=RatchetStore.get(this,api,self,s->runOnUiThread(()->Toast.makeText(this,s,Toast.LENGTH_LONG).show()));if(!ratchet.readyForCalls()){diagnostic("setup_stage=encryption_initialization");ratchet.initialize();}String conversation=getIntent().getStringExtra("conversation_id");if(conversation!=null&&!conversation.isEmpty()){diagnostic("setup_stage=contact_devices");ratchet.refreshConversationApprovals(conversation);}}}PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions()); if(moderation.optBoolean("required")) capture=new CallModerationCapture(this,id,moderation.optInt("frame_interval_seconds",10)); audioDevice=JavaAudioDeviceModule.builder(getApplicationContext()).setSampleRate(48000).setUseStereoInput(false).setUseStereoOutput(false).setSamplesReadyCallback(s->{if(capture!=null) capture.audio(s,false,micEnabled);}).setPlaybackSamplesReadyCallback(s->{if(capture!=null) capture.audio(s,true,true);}).createAudioDeviceModule(); factory=PeerConnectionFactory.builder().setAudioDeviceModule(audioDevice).setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(),true,true)).setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
        // Each server's "urls" may be a string or an array. A missing username or credential
        // becomes an empty string. Example: one entry with urls ["stun:x","turns:y"] yields one
        // IceServer with two URLs and sets relaySystem.
        List<PeerConnection.IceServer> ice=new ArrayList<>(); JSONArray servers=new JSONArray(getIntent().getStringExtra("ice")); boolean relaySystem=false; for(int i=0;i<servers.length();i++){JSONObject s=servers.getJSONObject(i);List<String> urls=new ArrayList<>();Object raw=s.get("urls");if(raw instanceof JSONArray){JSONArray a=(JSONArray)raw;for(int j=0;j<a.length();j++) urls.add(a.getString(j));}else urls.add(raw.toString());for(String url:urls) if(url.startsWith("turn:")||url.startsWith("turns:")) relaySystem=true;ice.add(PeerConnection.IceServer.builder(urls).setUsername(s.optString("username")).setPassword(s.optString("credential")).createIceServer());}
        telemetry.event("session",ApiClient.object("client","android","version",BuildConfig.VERSION_NAME,"model",Build.MANUFACTURER+" "+Build.MODEL,"os","Android "+Build.VERSION.SDK_INT,"role",incoming?"callee":"caller","kind",kind,"turn_configured",relaySystem)); diagnostic((incoming?"initialize role=callee":"initialize role=caller")+" kind="+kind+" turn_configured="+relaySystem);
        // ICE FAILED ends the call. DISCONNECTED shows "Reconnecting…" and allows 15 s; the
        // timeout ends the call only if no CONNECTED state has reset connected by then.
        PeerConnection.RTCConfiguration rtc=new PeerConnection.RTCConfiguration(ice);rtc.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN; pc=factory.createPeerConnection(rtc,new PeerConnection.Observer(){@Override public void onSignalingChange(PeerConnection.SignalingState s){diagnostic("signaling="+s);}@Override public void onIceConnectionChange(PeerConnection.IceConnectionState s){onRtc(()->{diagnostic("ice="+s);if(s==PeerConnection.IceConnectionState.FAILED)fail("Could not connect this call. Please try again.",null);else if(s==PeerConnection.IceConnectionState.DISCONNECTED){connected=false;say("Reconnecting…");ui.postDelayed(()->{if(!closing&&!connected)fail("Call connection lost",null);},15000);}});}
            // On CONNECTED the moderation capture is told, ringback stops, the first connect time
            // is kept, and the timer starts.
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState s){onRtc(()->{diagnostic("connection="+s);if(s==PeerConnection.PeerConnectionState.CONNECTED){connected=true;if(capture!=null)capture.connected();setRinging(false);if(connectedAt==0)connectedAt=SystemClock.elapsedRealtime();ui.post(timer);}else if(s==PeerConnection.PeerConnectionState.FAILED)fail("Could not connect this call",null);});}
            @Override public void onIceConnectionReceivingChange(boolean receiving){}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state){diagnostic("gathering="+state);}
            // Local candidates are trickled to the peer as soon as they are gathered.
            @Override public void onIceCandidate(IceCandidate c){onRtc(()->signal("ice",jsonCandidate(c)));}
            // Reports "tls" only for turns: URLs; every other server is grouped as udp_tcp.
            @Override public void onIceCandidateError(IceCandidateErrorEvent event){diagnostic("ice_allocation_error="+event.errorCode+" protocol="+((event.url!=null&&event.url.startsWith("turns:"))?"tls":"udp_tcp"));}
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates){}@Override public void onAddStream(MediaStream stream){}@Override public void onRemoveStream(MediaStream stream){}
            // The callee receives the caller's mode channel here; the caller binds its own channel
            // in initialize().
            @Override public void onDataChannel(DataChannel channel){onRtc(()->{if(modes!=null)modes.bind(channel);});}
            @Override public void onRenegotiationNeeded(){}
            // Remote audio starts muted if either side is on hold; remote video is drawn into the
            // full-screen renderer.
            @Override public void onTrack(RtpTransceiver t){onRtc(()->{MediaStreamTrack track=t.getReceiver().track();if(track instanceof AudioTrack){remoteAudioTrack=(AudioTrack)track;remoteAudioTrack.setEnabled(!ownHold&&!peerHold);}diagnostic("remote_track="+track.kind());if(track instanceof VideoTrack)((VideoTrack)track).addSink(remote);});}});if(pc==null)throw new IllegalStateException("Peer connection unavailable");
        // Video calls prefer a front camera, fall back to the first device, and capture at
        // 640×480, 24 fps. A voice caller adds an inactive video transceiver, so upgrading later
        // only means attaching a track and changing direction. A voice callee finds the
        // transceiver in enableModeVideo after negotiation. The caller then starts ringing and
        // sends the first offer. Polling starts immediately every 500 ms and stats every 5 s. The
        // call ends if it has not connected within 60 s.
        audioSource=factory.createAudioSource(new MediaConstraints());audio=factory.createAudioTrack("audio",audioSource);pc.addTrack(audio,Collections.singletonList("stream"));if(kind.equals("video")){Camera2Enumerator camera=new Camera2Enumerator(this);for(String name:camera.getDeviceNames())if(camera.isFrontFacing(name)){capturer=camera.createCapturer(name,null);break;}if(capturer==null&&camera.getDeviceNames().length>0)capturer=camera.createCapturer(camera.getDeviceNames()[0],null);if(capturer==null)throw new IllegalStateException("Camera unavailable");texture=SurfaceTextureHelper.create("FNFCapture",egl.getEglBaseContext());videoSource=factory.createVideoSource(false);capturer.initialize(texture,getApplicationContext(),videoSource.getCapturerObserver());capturer.startCapture(640,480,24);video=factory.createVideoTrack("video",videoSource);video.addSink(local);if(capture!=null)video.addSink(capture);pc.addTrack(video,Collections.singletonList("stream"));} if(kind.equals("video")){modeCaptureRunning=true;for(RtpTransceiver t:pc.getTransceivers())if(t.getReceiver().track()!=null&&t.getReceiver().track().kind().equals("video")){videoTransceiver=t;break;}}else if(!incoming) videoTransceiver=pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.INACTIVE)); setupModes(); if(!incoming) modes.bind(pc.createDataChannel("fnf-mode-v1",new DataChannel.Init())); if(!incoming){setRinging(true);createSdp(false);}signalReader.scheduleWithFixedDelay(this::poll,0,500,TimeUnit.MILLISECONDS);worker.scheduleWithFixedDelay(()->onRtc(this::collectStats),5,5,TimeUnit.SECONDS);ui.postDelayed(()->{if(!closing&&connectedAt==0)fail("Call could not connect. Please try again.",null);},60000); }
    /**
     * Adapts CallModeController to this screen. Work it asks for runs on rtc. A camera permission
     * request parks the granted action under request code 62 until the result arrives. Consent is
     * a POST on worker whose failure goes back to the controller. The accept dialog mentions
     * moderation when required. Timeouts fire after 30 s. An offer request is queued and sent by
     * drainModeOffer.
     */
    private void setupModes(){modes=new CallModeController(new CallModeController.Host(){public boolean alive(){return !closing;}public boolean caller(){return !incoming;}public boolean video(){return kind.equals("video");}public boolean connected(){return connected;}public void execute(Runnable action){onRtc(action);}public void cameraPermission(Runnable granted){ui.post(()->{if(closing)return;if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)onRtc(granted);else{cameraModeAction=granted;requestPermissions(new String[]{Manifest.permission.CAMERA},62);}});}public void consent(Runnable granted){worker.execute(()->{try{api.call("/calls/"+id+"/video-consent","POST",new JSONObject());onRtc(granted);}catch(Exception e){onRtc(()->{if(modes!=null)modes.failure(e);});}});}public void prompt(Runnable accepted,Runnable rejected){ui.post(()->{if(closing)return;modePrompt=new AlertDialog.Builder(CallActivity.this).setTitle("Switch to video?").setMessage((moderation.optBoolean("required")?"This call is recorded for moderation, including front-camera snapshots. ":"")+"Your camera turns on only if you accept.").setPositiveButton("Accept",(d,w)->onRtc(accepted)).setNegativeButton("Keep voice",(d,w)->rejected.run()).setOnCancelListener(d->rejected.run()).create();modePrompt.show();});}public void timeout(Runnable action){ui.postDelayed(()->onRtc(action),30000);}public void disable()throws Exception{disableModeVideo();}public void enable()throws Exception{enableModeVideo();}public void offer(){modeOfferQueued=true;drainModeOffer();}public void status(String text){say(text);}});}
    /**
     * Only request code 62 is handled. The parked action runs on a grant; otherwise the pending
     * mode change is rejected and the call stays voice.
     */
    @Override public void onRequestPermissionsResult(int code,String[]permissions,int[]results){super.onRequestPermissionsResult(code,permissions,results);if(code!=62)return;Runnable action=cameraModeAction;cameraModeAction=null;if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED){if(action!=null)onRtc(action);}else{if(modes!=null)modes.reject(modes.pending);say("Camera access was not allowed. Your voice call continues.");}}
    /**
     * Prefers a video transceiver that already has a negotiated mid. A camera track is created
     * once, front camera only, and reused on later upgrades. The missing-transceiver check comes
     * after capture starts, so a failure there reaches fail() with the camera running. The sender
     * is then switched to SEND_RECV and the screen shows video.
     */
    private void enableModeVideo()throws Exception{for(RtpTransceiver t:pc.getTransceivers())if(t.getMid()!=null&&t.getReceiver().track()!=null&&t.getReceiver().track().kind().equals("video")){videoTransceiver=t;break;}if(video==null){Camera2Enumerator camera=new Camera2Enumerator(this);for(String name:camera.getDeviceNames())if(camera.isFrontFacing(name)){capturer=camera.createCapturer(name,null);break;}if(capturer==null)throw new IllegalStateException("Front camera unavailable");texture=SurfaceTextureHelper.create("FNFCapture",egl.getEglBaseContext());videoSource=factory.createVideoSource(false);capturer.initialize(texture,getApplicationContext(),videoSource.getCapturerObserver());video=factory.createVideoTrack("video",videoSource);video.addSink(local);if(capture!=null)video.addSink(capture);}if(!modeCaptureRunning){capturer.startCapture(640,480,24);modeCaptureRunning=true;}video.setEnabled(true);cameraEnabled=true;if(capture!=null)capture.cameraEnabled(true);if(videoTransceiver==null)throw new IllegalStateException("Video negotiation unavailable");videoTransceiver.getSender().setTrack(video,false);videoTransceiver.getSender().setStreams(Collections.singletonList("stream"));videoTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);kind="video";modeVisual(true);diagnostic("mode=video");}
    /**
     * Keeps the track and capturer for reuse but stops capture and detaches the track from the
     * sender, making the transceiver inactive.
     */
    private void disableModeVideo()throws Exception{if(video!=null)video.setEnabled(false);cameraEnabled=false;if(capture!=null)capture.cameraEnabled(false);if(capturer!=null&&modeCaptureRunning){capturer.stopCapture();modeCaptureRunning=false;}if(videoTransceiver!=null){videoTransceiver.getSender().setTrack(null,false);videoTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);}kind="voice";modeVisual(false);diagnostic("mode=voice");}
    // Only the caller renegotiates, one offer at a time and only from a stable signaling state.
    private void drainModeOffer(){if(!closing&&!incoming&&modeOfferQueued&&!modeOfferBusy&&pc.signalingState()==PeerConnection.SignalingState.STABLE){modeOfferQueued=false;modeOfferBusy=true;createSdp(false);}}
    /**
     * Returning to voice dismisses an unanswered switch prompt. The speaker follows the mode, and
     * child 1 of the mode button is its caption.
     */
    private void modeVisual(boolean video){ui.post(()->{if(closing)return;voicePortrait.setVisibility(video?View.GONE:View.VISIBLE);local.setVisibility(video?View.VISIBLE:View.GONE);remote.setVisibility(video?View.VISIBLE:View.GONE);callBrand.setText("FNF · "+(video?"Video call":"Voice call"));((TextView)modeItem.getChildAt(1)).setText(video?"Voice":"Video");getSystemService(AudioManager.class).setSpeakerphoneOn(video);if(!video&&modePrompt!=null)modePrompt.dismiss();});}
    /**
     * Chain: create description, then set it as local, then signal it. Each callback hops back
     * onto rtc, so the chain never runs on a WebRTC internal thread. Failures at either step end
     * the call through the adapter.
     */
    private void createSdp(boolean answer){diagnostic(answer?"create_answer":"create_offer");SdpObserver observer=new SdpObserverAdapter(){@Override public void onCreateSuccess(final SessionDescription d){onRtc(()->pc.setLocalDescription(new SdpObserverAdapter(){@Override public void onSetSuccess(){onRtc(()->{diagnostic("local_sdp="+d.type);signal(answer?"answer":"offer",jsonSdp(d));});}},d));}};if(answer)pc.createAnswer(observer,new MediaConstraints());else pc.createOffer(observer,new MediaConstraints());}
    /**
     * Key names match what receive() parses: type and sdp for descriptions; candidate, sdpMid and
     * sdpMLineIndex for ICE.
     */
    private JSONObject jsonSdp(SessionDescription d){try{return ApiClient.object("type",d.type.canonicalForm(),"sdp",d.description);}catch(Exception e){throw new IllegalStateException(e);}}private JSONObject jsonCandidate(IceCandidate c){try{return ApiClient.object("candidate",c.sdp,"sdpMid",c.sdpMid,"sdpMLineIndex",c.sdpMLineIndex);}catch(Exception e){throw new IllegalStateException(e);}}
    /**
     * Signals stop once a conference handoff is pending. Signing happens on signalWriter so it
     * keeps send order. A signing identity failure ends the call, and other preparation errors
     * drop only this signal.
     */
    private void signal(String type,JSONObject payload){if(closing||!pendingConference.isEmpty())return;try{signalWriter.execute(()->{if(closing||!pendingConference.isEmpty())return;try{JSONObject wire=cryptoContext==null?payload:ratchet.signSignal(cryptoContext,type,payload);sendPreparedSignal(type,wire,cryptoContext!=null,0);}catch(GeneralSecurityException e){fail("Call identity could not be verified",e);}catch(Exception e){diagnostic("signal_prepare_error="+e.getClass().getSimpleName());}});}catch(RejectedExecutionException ignored){}}
    /**
     * On failure, CallSignalPolicy decides whether to retry after its delay for this attempt.
     * Retries reuse the same signed payload and pass true for the delivery flag. A TLS failure
     * ends the call. A temporary status leaves the signal unsent with a status message. Any other
     * error shows a toast and ends the call without notifying the server.
     */
    private void sendPreparedSignal(String type,JSONObject wire,boolean deliveryVerified,int attempt){if(closing||!pendingConference.isEmpty())return;int status=0;try{api.call("/calls/"+id+"/signals","POST",ApiClient.object("type",type,"payload",wire));diagnostic("sent="+type);}catch(Exception e){status=e instanceof ApiClient.ApiException?((ApiClient.ApiException)e).status:0;diagnostic("signal_send_error="+type+" HTTP "+status+" "+e.getClass().getSimpleName());if(e instanceof SSLException){fail("Secure call connection failed",e);return;}if(CallSignalPolicy.retry(status,deliveryVerified,attempt)){try{signalWriter.schedule(()->sendPreparedSignal(type,wire,true,attempt+1),CallSignalPolicy.delay(attempt),TimeUnit.MILLISECONDS);}catch(RejectedExecutionException ignored){}if(connectedAt==0)say("Reconnecting call setup…");return;}if(CallSignalPolicy.temporary(status)){if(connectedAt==0)say("Call setup interrupted. Reconnecting…");return;}final Exception signalError=e;ui.post(()->{if(!closing){Toast.makeText(this,UiMessages.message(signalError),Toast.LENGTH_LONG).show();end(false);}});}}
    /**
     * pollRetryAt is a backoff deadline in elapsedRealtime milliseconds, and polls before it
     * return at once. A non-empty pendingConference makes every poll retry the join instead of
     * reading signals.
     */
    private volatile long pollRetryAt=0; private int pollFailures=0; private volatile String pendingConference="";
    /**
     * Capabilities are posted once, before the first signal fetch. A conference handoff in the
     * response takes priority over everything else in it. A successful fetch clears backoff. Hold
     * flags from the server replace local ones and are applied to all tracks on rtc.
     */
    private void poll(){if(closing||SystemClock.elapsedRealtime()<pollRetryAt)return;String pollStage="capabilities";try{if(!pendingConference.isEmpty()){pollStage="conference_join";joinConference();return;}if(!conferenceCapable){api.call("/calls/"+id+"/capabilities","POST",new JSONObject());conferenceCapable=true;}pollStage="signals";JSONObject r=api.call("/calls/"+id+"/signals?after_id="+after,"GET",null);JSONObject handoff=r.optJSONObject("conference");if(handoff!=null&&!handoff.optString("public_id").isEmpty()){pendingConference=handoff.getString("public_id");pollStage="conference_join";say("Joining conference…");joinConference();return;}pollFailures=0;pollRetryAt=0;JSONObject hold=r.optJSONObject("hold");if(hold!=null){ownHold=hold.optBoolean("self");peerHold=hold.optBoolean("peer");onRtc(()->{if(audio!=null)audio.setEnabled(micEnabled&&!ownHold&&!peerHold);if(video!=null)video.setEnabled(cameraEnabled&&!ownHold&&!peerHold);if(remoteAudioTrack!=null)remoteAudioTrack.setEnabled(!ownHold&&!peerHold);if(waitingMusic!=null)waitingMusic.waiting(!closing&&(ownHold||peerHold));});if(ownHold||peerHold)say(ownHold?"On hold":"The other person put this call on hold");}
// Terminal statuses end the call without notifying the server, since it already knows. While an
// outgoing call has never connected, ringback and status text follow the server status.
String st=r.getString("status");if(Arrays.asList("ended","declined","missed").contains(st)){ui.post(()->{Toast.makeText(this,st.equals("declined")?"Call declined":st.equals("missed")?"No answer":"Call ended",Toast.LENGTH_SHORT).show();end(false);});return;}setRinging(!incoming&&connectedAt==0);if(!incoming&&connectedAt==0)say(st.equals("ringing")?"Ringing…":"Connecting…");
// Once the call is authenticated, the server must keep sending a context for this call.
JSONObject freshContext=r.optJSONObject("crypto");if(cryptoContext!=null){if(freshContext==null||!id.equals(freshContext.optString("call_id")))throw new GeneralSecurityException("Authenticated call context disappeared.");cryptoContext=freshContext;}
// after is advanced for every signal, even skipped ones, so none is fetched twice. Verification
// runs before the nonce check, so a forged payload fails the poll rather than being skipped. Each
// accepted signal is queued on rtc in server order, and a verified offer or answer marks the call
// as authenticated.
JSONArray a=r.getJSONArray("signals");for(int i=0;i<a.length();i++){JSONObject s=a.getJSONObject(i);after=Math.max(after,s.getLong("id"));if(cryptoContext!=null){JSONObject wire=s.getJSONObject("payload");JSONObject plain=ratchet.verifySignal(cryptoContext,s.getString("signal_type"),wire);if(!verifiedNonces.add(wire.getString("nonce")))continue;s.put("payload",plain);if(!s.getString("signal_type").equals("ice"))authenticatedIndicator();}onRtc(()->receive(s));}
}catch(Exception e){
// Every failure is reported with its stage and flushed. Identity failures end the call. Statuses
// that CallPollPolicy treats as final end it locally. Other errors raise pollFailures and push
// pollRetryAt out by the policy delay for that status and count.
int status=e instanceof ApiClient.ApiException?((ApiClient.ApiException)e).status:0;diagnostic("poll_error="+pollStage+" HTTP "+status+" "+e.getClass().getSimpleName());if(telemetry!=null)try{telemetry.event("error",ApiClient.object("stage",pollStage,"http_status",status,"error_class",e.getClass().getSimpleName(),"reason",e instanceof ApiClient.ApiException?((ApiClient.ApiException)e).code:"transport"));CallTelemetry.flush();}catch(Exception ignored){}if(e instanceof GeneralSecurityException){fail("Call identity could not be verified",e);return;}if(CallPollPolicy.closeLocal(status)){ui.post(()->{if(!closing){Toast.makeText(this,UiMessages.message(e),Toast.LENGTH_LONG).show();end(false);}});return;}pollFailures++;pollRetryAt=SystemClock.elapsedRealtime()+CallPollPolicy.retryDelay(status,pollFailures);
say((pendingConference.isEmpty()?"Reconnecting call · ":"Joining conference · ")+UiMessages.message(e));}}
/**
 * A successful join resets backoff and hands the room to conference() on the UI thread, which ends
 * this screen.
 */
private void joinConference()throws Exception{JSONObject conference=api.call("/group-calls/"+pendingConference+"/join","POST",new JSONObject());pollFailures=0;pollRetryAt=0;ui.post(()->conference(conference));}
/**
 * Set after the one-time capabilities POST succeeds; stays false and is retried on each poll until
 * then.
 */
private boolean conferenceCapable=false;
/**
 * ICE arriving before any remote description is buffered, then flushed in order once one is
 * applied. An offer is answered. An answer frees the offer slot and sends any queued mode offer.
 * Other signal types are ignored, and a malformed payload ends the call.
 */
private void receive(JSONObject s){try{JSONObject p=s.getJSONObject("payload");String type=s.getString("signal_type");diagnostic("received="+type);if(type.equals("ice")){IceCandidate c=new IceCandidate(p.optString("sdpMid"),p.getInt("sdpMLineIndex"),p.getString("candidate"));if(remoteReady)pc.addIceCandidate(c);else pendingIce.add(c);return;}if(!type.equals("offer")&&!type.equals("answer"))return;SessionDescription d=new SessionDescription(SessionDescription.Type.fromCanonicalForm(p.getString("type")),p.getString("sdp"));pc.setRemoteDescription(new SdpObserverAdapter(){@Override public void onSetSuccess(){onRtc(()->{remoteReady=true;diagnostic("remote_sdp="+d.type);for(IceCandidate c:pendingIce)pc.addIceCandidate(c);pendingIce.clear();if(type.equals("offer"))createSdp(true);else{modeOfferBusy=false;drainModeOffer();}});}},d);}catch(Exception e){fail("Invalid call setup",e);}}
/**
 * Runs every 5 s on rtc and first forwards the full report to telemetry. It then logs the selected
 * path and per-RTP byte counters; those lines are log-only because diagnostic() keeps them out of
 * telemetry. route becomes "Relay" if either candidate type is relay.
 */
private void collectStats(){if(pc==null||closing)return;pc.getStats(report->{reportStats(report);Map<String,RTCStats>s=report.getStatsMap();String selected=null;for(RTCStats x:s.values())if(x.getType().equals("transport")){Object sel=x.getMembers().get("selectedCandidatePairId");if(sel!=null)selected=sel.toString();}RTCStats pair=selected==null?null:s.get(selected);if(pair!=null){RTCStats lc=s.get(String.valueOf(pair.getMembers().get("localCandidateId"))),rc=s.get(String.valueOf(pair.getMembers().get("remoteCandidateId")));String lt=lc==null?"unknown":String.valueOf(lc.getMembers().get("candidateType")),rt=rc==null?"unknown":String.valueOf(rc.getMembers().get("candidateType"));route=lt.equals("relay")||rt.equals("relay")?"Relay":"Direct";diagnostic("path="+route+" local_type="+lt+" remote_type="+rt);}for(RTCStats x:s.values()){if(!x.getType().equals("inbound-rtp")&&!x.getType().equals("outbound-rtp"))continue;Map<String,Object> m=x.getMembers();diagnostic("media="+m.get("kind")+" direction="+x.getType()+" bytes="+(m.containsKey("bytesReceived")?m.get("bytesReceived"):m.get("bytesSent")));}});}
    /**
     * Back on older platforms ends the call and notifies the server, like the back-invoked
     * callback.
     */
    @Override public void onBackPressed(){end(true);}
    private void stopRingback(){ringing=false;if(ringback!=null){ringback.close();ringback=null;}}
    /**
     * Only the first transfer is accepted. Current mic and camera toggles are stored under _local_
     * keys for the next screen. The call ends without notifying the server so the peer stays in
     * the conference flow.
     */
    private void conference(JSONObject conference){if(closing||conferenceTransfer!=null)return;try{conference.put("_local_mic",micEnabled);conference.put("_local_camera",cameraEnabled);}catch(Exception ignored){}conferenceTransfer=conference;end(false);}
    /**
     * Telemetry reports conference_transition, this side's endReason, or remote_end, and is
     * flushed before shutdown. closing is set before media and timers stop so queued tasks bail
     * out. The server notification runs on its own thread because end is called from the UI
     * thread. finish() leads to onDestroy, which releases everything else.
     */
    private void end(boolean notifyRemote){if(closing)return;if(telemetry!=null)try{telemetry.event("ended",ApiClient.object("reason",conferenceTransfer!=null?"conference_transition":(notifyRemote?endReason:"remote_end"),"connected",connected,"duration_ms",connectedAt==0?0L:SystemClock.elapsedRealtime()-connectedAt));CallTelemetry.flush();}catch(Exception ignored){}if(capture!=null)capture.finish();closing=true;if(waitingMusic!=null)waitingMusic.close();stopRingback();ui.removeCallbacksAndMessages(null);if(notifyRemote) new Thread(()->{try{api.call("/calls/"+id,"POST",ApiClient.object("status","ended"));}catch(Exception ignored){}},"FNFEndCall").start();finish();}
    /**
     * releaseRtc is queued directly on rtc, bypassing onRtc, which would refuse it now that
     * closing is set. shutdown() still lets that queued task run. The conference screen is
     * launched only after native media is released. It uses the application context with a
     * new-task flag because this activity is finishing.
     */
    @Override protected void onDestroy(){if(waitingMusic!=null)waitingMusic.close();if(capture!=null)capture.finish();closing=true; unregisterReceiver(callEvents); CallKeepAliveService.stop(this,id); CallNotifications.markClosed(this,id); stopRingback(); ui.removeCallbacksAndMessages(null); worker.shutdownNow();signalWriter.shutdownNow();signalReader.shutdownNow(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);getSystemService(AudioManager.class).setMode(AudioManager.MODE_NORMAL); rtc.execute(()->{releaseRtc(); JSONObject transfer=conferenceTransfer; if(transfer!=null) ui.post(()->{Intent next=new Intent(getApplicationContext(),MeshCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("room",transfer.toString());getApplicationContext().startActivity(next);});}); rtc.shutdown(); super.onDestroy();}
    /**
     * Capture stops before the peer connection is disposed. Tracks and sources go before the
     * factory, and the EGL context goes last because the renderers and texture helper use it. Any
     * error is only logged.
     */
    private void releaseRtc(){try{if(modes!=null)modes.close();if(capturer!=null){try{capturer.stopCapture();}catch(InterruptedException e){Thread.currentThread().interrupt();}capturer.dispose();}if(pc!=null){pc.dispose();pc=null;}if(local!=null)local.release();if(remote!=null)remote.release();if(video!=null)video.dispose();if(audio!=null)audio.dispose();if(videoSource!=null)videoSource.dispose();if(audioSource!=null)audioSource.dispose();if(texture!=null)texture.dispose();if(factory!=null)factory.dispose();if(audioDevice!=null)audioDevice.release();if(egl!=null)egl.release();diagnostic("released");}catch(Exception e){diagnostic("release_error="+e.getClass().getSimpleName());}}
    /**
     * Marks the moderation state as authenticated and rebuilds the indicator at the same position
     * in the header.
     */
    private void authenticatedIndicator(){runOnUiThread(()->{if(closing||securityIndicator==null)return;try{moderation.put("authenticated_call",true);ViewGroup parent=(ViewGroup)securityIndicator.getParent();int index=parent.indexOfChild(securityIndicator);parent.removeView(securityIndicator);securityIndicator=ModerationUi.security(this,moderation,true,false);parent.addView(securityIndicator,index);}catch(Exception ignored){}});}
    /**
     * Base observer for SDP calls. Success callbacks are overridden where needed, and any create
     * or set failure ends the call through fail().
     */
    private class SdpObserverAdapter implements SdpObserver{public void onCreateSuccess(SessionDescription s){}public void onSetSuccess(){}public void onCreateFailure(String e){fail("Could not negotiate call media",null);}public void onSetFailure(String e){fail("Could not apply call setup",null);} }
}
