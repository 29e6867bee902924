/*
 * Runs a mesh group call, in which this device holds one WebRTC peer connection for each other
 * joined participant and exchanges offers, answers and ICE candidates through a server API.
 * onCreate parses the room JSON, builds the screen and switches audio to communication mode. A
 * network thread then loads keys and ICE servers and hands off to the rtc thread, which starts
 * local media, applies the roster and schedules a heartbeat poll. Each poll checks the sender
 * identity and signature of every incoming signal before roster and receive act on it on the rtc
 * thread. leave is the single shutdown path: it releases WebRTC objects on the rtc thread, then
 * renderers and EGL on the UI thread.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RendererCommon;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Activity that owns one call for its whole life; the closed flag stops all further work once
 * leave or a failed start has set it.
 */
public final class MeshCallActivity extends Activity {
  /**
   * rtc serializes all PeerConnection, track and roster work, so peers and delayedSignals are
   * touched from one thread; outgoing serializes signal and diagnostic POSTs, so a retry delay in
   * one does not stall media work.
   */
  final ExecutorService rtc = Executors.newSingleThreadExecutor(), outgoing = Executors.newSingleThreadExecutor();
  /**
   * Runs the ICE and key setup from onCreate, then the repeating heartbeat poll.
   */
  final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
  final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Signals that arrive before a Peer exists for their sender, keyed by sender id; receive caps
   * each list at 100 and roster replays and removes the list once the peer is created.
   */
  final Map<String,List<JSONObject>> delayedSignals = new HashMap<>();
  /**
   * Current peer connections keyed by user id, read and changed on the rtc thread.
   */
  final Map<String,Peer> peers = new LinkedHashMap<>();
  /**
   * Concurrent because tiles are added on the UI thread, while roster reads them on the rtc thread
   * to decide whether a peer can be created.
   */
  final Map<String,Tile> tiles = new ConcurrentHashMap<>();
  /**
   * Sender id joined with nonce for each signal already dispatched, so a signal seen again in a
   * later heartbeat is not applied twice.
   */
  final Set<String> seen = new HashSet<>();
  /**
   * Volatile because every thread checks it before acting; it is set in leave, or in onCreate when
   * start-up throws.
   */
  volatile boolean closed = false;
  /**
   * after is the highest signal id handled, sent as the heartbeat cursor; samples counts poll
   * passes so that stats run on every eighth pass.
   */
  long after = 0; int samples = 0;

  /**
   * ice is filled on the network thread before prepareMedia is queued on rtc, so createPeer reads
   * a complete list.
   */
  JSONObject room; String id, self; boolean voiceOnly, business, onHold; List<PeerConnection.IceServer> ice = new ArrayList<>();
  final BroadcastReceiver endedReceiver = new BroadcastReceiver() {
    // A broadcast that ends this call id closes the activity without posting a leave, since the
    // call is already over.
    public void onReceive(Context context, Intent intent) { if(id != null && id.equals(intent.getStringExtra("fnf_call_id")) && "ended".equals(intent.getStringExtra("fnf_call_action"))) leave(false); }
  };
  EglBase egl; PeerConnectionFactory factory; JavaAudioDeviceModule adm; AudioSource audioSource; VideoSource videoSource; AudioTrack audio; VideoTrack video; VideoCapturer capturer; SurfaceTextureHelper texture;
  /**
   * mic and camera are the user's toggles; the local tracks are live only when the toggle is on
   * and the call is not on hold. priorMode and priorSpeaker hold the audio settings that leave
   * restores.
   */
  LinearLayout grid; TextView status; boolean mic=true, camera=true, priorSpeaker; int priorMode; RatchetStore ratchet; ApiClient api; String conversation; WaitingMusic waitingMusic; CallModerationCapture capture; String cameraFacing="front";
  /**
   * Process-wide markers of the live call, set in onCreate and cleared in leave; activeState holds
   * the room JSON as text.
   */
  public static volatile boolean running=false; static volatile String activeRoom="", activeState="";

  /**
   * Passes the room as a JSON string extra, which onCreate parses back.
   */
  static void launch(Activity a, JSONObject room){
    a.startActivity(new Intent(a, MeshCallActivity.class).putExtra("room", room.toString()));
  }
  /**
   * say posts to the UI thread and is ignored once closed, so background threads can report status
   * at any time.
   */
  int dp(int v){return FNFUi.dp(this,v);} void say(String text){ui.post(() -> {if(!closed) status.setText(text);});}
  @Override public void onCreate(Bundle b){super.onCreate(b);waitingMusic=new WaitingMusic(this);try{
    // The room must name public_id and conversation_id, use the mesh transport and list a
    // participant flagged is_self; otherwise the catch below closes the activity. onHold starts
    // from the self entry, and mic and camera start from the _local_ keys, which default to on.
    room=new JSONObject(getIntent().getStringExtra("room")); voiceOnly=room.optString("kind").equals("voice"); business=room.optString("security_mode").equals("business"); mic=room.optBoolean("_local_mic",true); camera=room.optBoolean("_local_camera",true); JSONArray initial=room.optJSONArray("participants"); if(initial!=null)for(int i=0;i<initial.length();i++)if(initial.optJSONObject(i).optBoolean("is_self"))onHold=initial.optJSONObject(i).optBoolean("on_hold"); if(room.optBoolean("recording_required") && !room.isNull("recording_call_id"))capture=new CallModerationCapture(this,room.optString("recording_call_id"),10); id=room.getString("public_id"); CallNotifications.markClosed(this,id); conversation=room.getString("conversation_id"); if(!room.optString("transport").equals("mesh")) throw new Exception("Unsupported media transport"); JSONArray rows=room.getJSONArray("participants"); for(int i=0;i<rows.length();i++) if(rows.getJSONObject(i).optBoolean("is_self")) self=rows.getJSONObject(i).getString("user_id"); if(self==null) throw new Exception("Participant missing"); api=ApiClient.get(this); CallNotifications.register(this,endedReceiver); running=true;activeRoom=id;activeState=room.toString();build();
      // The current audio mode and speaker state are saved before switching to communication mode
      // with the speaker on, so leave can put them back.
      AudioManager am=getSystemService(AudioManager.class); priorMode=am.getMode(); priorSpeaker=am.isSpeakerphoneOn(); am.setMode(AudioManager.MODE_IN_COMMUNICATION); am.setSpeakerphoneOn(true); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // For non-business rooms the ratchet store is made ready for calls and its approvals
      // refreshed, for the conference or for the conversation. Each ICE server's urls value may be
      // a single string or an array; both become a list. prepareMedia runs only after ice is
      // filled, so every peer sees the same servers.
      network.execute(()->{try{ if(!business){ ratchet=RatchetStore.get(this,api,self,notice->{}); if(!ratchet.readyForCalls()) ratchet.initialize(); if(room.optBoolean("is_conference")) ratchet.refreshConferenceApprovals(id); else ratchet.refreshConversationApprovals(conversation);} JSONArray servers=api.call("/calls/ice","GET",null).getJSONArray("ice_servers"); for(int i=0;i<servers.length();i++){JSONObject s=servers.getJSONObject(i); Object url=s.get("urls"); List<String> urls=new ArrayList<>(); if(url instanceof JSONArray)for(int j=0;j<((JSONArray)url).length();j++)urls.add(((JSONArray) url).getString(j)); else urls.add(url.toString()); ice.add(PeerConnection.IceServer.builder(urls).setUsername(s.optString("username")).setPassword(s.optString("credential")).createIceServer());} rtc.execute(this::prepareMedia);}catch(Exception e){fail(UiMessages.message(e));}});
    }catch(Exception e){Log.w("FNFMesh","activity_start_failed="+e.getClass().getSimpleName());closed=true;finish();}
  }
  Button button(String s, Runnable r){Button b=new Button(this);b.setText(s);FNFUi.control(b,false);b.setOnClickListener(v->r.run());return b;}
  /**
   * The End call control gets its own background color; every other control shares one color.
   */
  View callControl(String label,String desc,Runnable action){View v=FNFUi.icon(this,label,Color.WHITE,action);v.setContentDescription(desc);v.setBackground(FNFUi.ripple(FNFUi.bg(label.equals("End call")?0xffdf4557:0xff29495b,dp(24)),this));return v;}
  /**
   * Width 0 with column weight 1 makes every control cell share the row equally; each cell stacks
   * a 48dp icon over a caption in a 76dp height.
   */
  void addControl(GridLayout g,View v,String text){LinearLayout bubble=new LinearLayout(this);bubble.setOrientation(LinearLayout.VERTICAL);bubble.setGravity(Gravity.CENTER);bubble.addView(v,new LinearLayout.LayoutParams(dp(48),dp(48)));TextView caption=FNFUi.label(this,text,11,Color.WHITE);caption.setGravity(Gravity.CENTER);caption.setPadding(0,dp(3),0,0);bubble.addView(caption);GridLayout.LayoutParams x=new GridLayout.LayoutParams();x.width=0;x.height=dp(76);x.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);g.addView(bubble,x);}
  void build() throws Exception {
    LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xff102633);TextView title=FNFUi.label(this,room.optString("title","Conference call"),20,Color.WHITE);title.setPadding(dp(18),dp(16),dp(18),dp(4));root.addView(title);status=FNFUi.label(this,voiceOnly?"Preparing voice conference…":"Preparing video conference…",13,0xffd2e8f6);status.setPadding(dp(18),0,dp(18),dp(12));root.addView(status);
    // The column count matches the most controls the room can show: mute, speaker and leave, plus
    // camera for video, plus add and hold for conferences. Muting flips mic at once on the UI
    // thread, but changes the track on the rtc thread and keeps it off while on hold.
    grid=new LinearLayout(this);grid.setOrientation(LinearLayout.VERTICAL);root.addView(grid,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));GridLayout actions=new GridLayout(this);actions.setColumnCount(room.optBoolean("is_conference")?(voiceOnly?5:6):(voiceOnly?3:4));actions.setPadding(dp(12),dp(4),dp(12),dp(4));View mute=callControl("Voice",mic?"Mute microphone":"Unmute microphone",()->{});mute.setSelected(!mic);mute.setOnClickListener(x->{mic=!mic;rtc.execute(()->{if(audio!=null)audio.setEnabled(mic&&!onHold);});mute.setSelected(!mic);mute.setContentDescription(mic?"Mute microphone":"Unmute microphone");((FNFUi.Icon)mute).appearance("Voice",mic?Color.WHITE:0xffff8793);say(mic?"Microphone on":"Microphone muted");});addControl(actions,mute,"Mute");
    // The speaker state is read back from AudioManager after each toggle rather than tracked in a
    // field.
    View speaker=callControl("Speaker","Turn speaker off",()->{});speaker.setSelected(true);speaker.setOnClickListener(v->{AudioManager a=getSystemService(AudioManager.class);a.setSpeakerphoneOn(!a.isSpeakerphoneOn());speaker.setSelected(a.isSpeakerphoneOn());speaker.setContentDescription(a.isSpeakerphoneOn()?"Turn speaker off":"Turn speaker on");((FNFUi.Icon)speaker).appearance("Speaker",a.isSpeakerphoneOn()?Color.WHITE:0xff8fa7b8);say(a.isSpeakerphoneOn()?"Speaker on":"Speaker off");});addControl(actions,speaker,"Speaker");
    // The camera toggle follows the same pattern as mute: the track is enabled only when camera is
    // on and the call is not on hold.
    if(!voiceOnly){View c=callControl("Video","Toggle camera",()->{});c.setOnClickListener(v->{camera=!camera;rtc.execute(()->{if(video!=null)video.setEnabled(camera&&!onHold);});((FNFUi.Icon)c).appearance("Video",camera?Color.WHITE:0xffff8793);c.setContentDescription(camera?"Turn camera off":"Turn camera on");say(camera?"Camera on":"Camera off");});addControl(actions,c,"Camera");}
    // Hold is disabled while its request runs, so taps cannot send overlapping requests. onHold
    // flips only after the server accepts the request, then applyHold updates the tracks on rtc.
    // On error the button is re-enabled and the state is unchanged.
    if(room.optBoolean("is_conference")){if(room.optBoolean("can_invite",true))addControl(actions,callControl("Add","Add to call",()->ConferencePicker.show(this,id,true,u->{})),"+");View hold=callControl(onHold?"Resume":"Hold",onHold?"Resume call":"Hold call",()->{});hold.setOnClickListener(v->{hold.setEnabled(false);outgoing.execute(()->{try{boolean next=!onHold;api.call("/group-calls/"+id+"/hold","POST",ApiClient.object("on_hold",next));onHold=next;onRtc(this::applyHold);ui.post(()->{((FNFUi.Icon)hold).appearance(onHold?"Resume":"Hold",Color.WHITE);hold.setContentDescription(onHold?"Resume call":"Hold call");hold.setEnabled(true);});}catch(Exception e){ui.post(()->{hold.setEnabled(true);say(UiMessages.message(e));});}});});addControl(actions,hold,"Hold");}
    // Conferences show a security line below the controls: mode-dependent wording for business
    // rooms, the end-to-end encrypted text otherwise.
    addControl(actions,callControl("End call","Leave conference",()->leave(true)),"Leave");root.addView(actions);if(room.optBoolean("is_conference")){TextView lock=FNFUi.label(this,business?WorkCallWording.text(room,room.optBoolean("recording_required")?"conference_on":"conference_off","Business conference"):"End-to-end encrypted conference",12,0xffc8d9e3);lock.setGravity(Gravity.CENTER);lock.setPadding(dp(8),0,dp(8),dp(8));root.addView(lock);}
    setContentView(root);AndroidCompat.insets(this,root,false);
  }

  /**
   * Runs on the rtc thread and picks the camera before starting media; voice calls skip the camera
   * entirely.
   */
  void prepareMedia(){
    if(closed)return;
    if(voiceOnly){startMedia();return;}
    String facing=ConferenceCamera.preferred(this);
    if(facing.equals("front")){cameraFacing="front";startMedia();return;}
    // A rear-only camera needs the user's consent. Accepting starts media on rtc; declining or
    // cancelling the dialog leaves the call.
    if(facing.equals("back")){ui.post(()->{if(closed)return;new ProtectedDialogBuilder(this).setTitle("Use rear camera?").setMessage("Android is not making a front camera available to FNF on this device. Use the rear camera for this video conference?").setPositiveButton("Use rear camera",(d,w)->{cameraFacing="back";onRtc(this::startMedia);}).setNegativeButton("Cancel call",(d,w)->leave(true)).setOnCancelListener(d->leave(true)).show();});return;}
    // Any preference other than front or back means no camera, so the call ends with a message.
    fail("No camera is available. You can start a voice conference instead.");
  }

  /**
   * Media, then the first roster pass, then the poll. A fixed delay of 1200 ms runs after each
   * poll finishes, so polls never overlap.
   */
  void startMedia(){
    if(closed)return;
    try{media();roster(room);network.scheduleWithFixedDelay(this::poll,0,1200,TimeUnit.MILLISECONDS);}catch(Exception e){Log.w("FNFMesh","media_start_failed="+e.getClass().getSimpleName());fail(voiceOnly?"Could not start your voice conference. Please try again.":"Could not start your camera. Please try again.");}
  }

  void media()throws Exception{
    // The audio device module records and plays mono at 48 kHz. When a moderation capture exists,
    // recorded samples are passed with whether the microphone is live, and playback samples are
    // always passed as live.
    egl=EglBase.create();PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());adm=JavaAudioDeviceModule.builder(this).setSampleRate(48000).setUseStereoInput(false).setUseStereoOutput(false).setSamplesReadyCallback(p->{if(capture!=null)capture.audio(p,false,mic&&!onHold);}).setPlaybackSamplesReadyCallback(p->{if(capture!=null)capture.audio(p,true,true);}).createAudioDeviceModule();
    // The local audio track is created once and shared by every peer connection; it starts enabled
    // only when mic is on and the call is not on hold.
    factory=PeerConnectionFactory.builder().setAudioDeviceModule(adm).setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(),true,true)).setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();audioSource=factory.createAudioSource(new MediaConstraints());audio=factory.createAudioTrack("fnf-group-audio",audioSource);audio.setEnabled(mic&&!onHold);
    // Video is captured at 640x360 and 15 fps into one track, which createPeer adds to every peer.
    if(!voiceOnly){capturer=ConferenceCamera.open(this,cameraFacing);texture=SurfaceTextureHelper.create("FNFGroupCapture",egl.getEglBaseContext());videoSource=factory.createVideoSource(false);capturer.initialize(texture,getApplicationContext(),videoSource.getCapturerObserver());capturer.startCapture(640,360,15);video=factory.createVideoTrack("fnf-group-video",videoSource);video.setEnabled(camera&&!onHold);}
    // Starts the keep-alive service under this call id; leave stops it with the same id.
    CallKeepAliveService.start(this,id,voiceOnly?"group_voice":"group_video",room.optString("title","Group video call"),false);
  }

  /**
   * Builds the first grid on the UI thread, with self first and then the others. Voice shows one
   * tile per participant; video shows 4 tiles in 2 columns, or 6 in 3 columns when there are more
   * than 4 participants. For example, 5 video participants give two rows of 3, and the last tile
   * says Waiting for participants. An early return skips the build if tiles are already set.
   * Afterwards roster runs again on rtc, now that tiles exist.
   */
  void tileRoster(JSONObject current)throws Exception{final JSONArray list=current.getJSONArray("participants");ui.post(()->{if(closed)return;try{if(!tiles.isEmpty())return;List<JSONObject>slots=new ArrayList<>();for(int i=0;i<list.length();i++)if(list.getJSONObject(i).optBoolean("is_self"))slots.add(list.getJSONObject(i));for(int i=0;i<list.length();i++)if(!list.getJSONObject(i).optBoolean("is_self"))slots.add(list.getJSONObject(i));LinearLayout row=null;int shown=voiceOnly?slots.size():(slots.size()>4?6:4);int columns=shown>4?3:2;for(int i=0;i<shown;i++){if(i%columns==0){row=new LinearLayout(this);grid.addView(row,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));}Tile t=new Tile();t.box=new FrameLayout(this);t.box.setBackground(FNFUi.bg(0xff1c3a4c,dp(12)));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1);lp.setMargins(dp(3),dp(3),dp(3),dp(3));row.addView(t.box,lp);t.label=FNFUi.label(this,i<slots.size()?slots.get(i).optString("name")+(slots.get(i).optBoolean("is_self")?" · You":" · Invited"):"Waiting for participants",12,Color.WHITE);t.label.setBackgroundColor(0xb3102633);t.label.setPadding(dp(8),dp(7),dp(8),dp(7));if(i<slots.size()){if(voiceOnly){TextView avatar=FNFUi.label(this,(slots.get(i).optString("name")+"?").substring(0,1).toUpperCase(),38,Color.WHITE);avatar.setGravity(Gravity.CENTER);GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{FNFUi.BLUE,FNFUi.GREEN});g.setShape(GradientDrawable.OVAL);avatar.setBackground(g);t.box.addView(avatar,new FrameLayout.LayoutParams(dp(76),dp(76),Gravity.CENTER));tiles.put(slots.get(i).getString("user_id"),t);}else{t.renderer=new SurfaceViewRenderer(this);t.renderer.setSecure(true);t.renderer.init(egl.getEglBaseContext(),null);t.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);t.renderer.setEnableHardwareScaler(true);t.box.addView(t.renderer,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));String userId=slots.get(i).getString("user_id");tiles.put(userId,t);if(userId.equals(self)){t.renderer.setMirror(true);video.addSink(t.renderer);}}}t.box.addView(t.label,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));}rtc.execute(()->{try{roster(current);}catch(Exception e){fail("Could not arrange group video.");}});}catch(Exception e){fail("Could not arrange group video.");}});}
  /**
   * On the first call roster only builds tiles, and the follow-up call from tileRoster does the
   * rest. A participant without a tile gets one added and waits for a later pass. A participant
   * not yet joined only gets its label updated. A new joined peer is created, its queued signals
   * are replayed, and the side with the lower user id sends the offer; for ids "a" and "b", "a"
   * offers. Peers missing from the joined set are closed and disposed. The status counts self, so
   * 2 joined others with 1 connected reads 3 participants and 2 connected.
   */
  void roster(JSONObject j)throws Exception{if(closed)return;if(tiles.isEmpty()){tileRoster(j);return;}Set<String>joined=new HashSet<>();JSONArray users=j.getJSONArray("participants");for(int i=0;i<users.length();i++){JSONObject p=users.getJSONObject(i);String other=p.getString("user_id");if(other.equals(self))continue;Tile tile=tiles.get(other);if(tile==null){JSONObject item=p;ui.post(()->addTile(item));continue;}String raw=p.optString("status");if(!raw.equals("joined")){if(tile!=null)ui.post(()->tile.label.setText(p.optString("name")+" · "+(raw.equals("invited")?"Ringing…":raw)));continue;}joined.add(other);Peer peer=peers.get(other);if(peer==null){peer=new Peer();peer.id=other;peer.displayName=p.optString("name");peer.identity=p.getJSONObject("identity");peer.tile=tile;createPeer(peer);peers.put(other,peer);List<JSONObject>queued=delayedSignals.remove(other);if(queued!=null)for(JSONObject item:queued)receive(other,item.getString("type"),item.getJSONObject("data"));if(self.compareTo(other)<0){Peer n=peer;n.pc.createOffer(new Sdp(){public void onCreateSuccess(SessionDescription s){onRtc(()->n.pc.setLocalDescription(new Sdp(){public void onSetSuccess(){send(n,"offer",ApiClientSafe.sdp(s));}},s));}},new MediaConstraints());}};Peer active=peer;recoverPeer(active);active.onHold=p.optBoolean("on_hold");if(tile!=null)ui.post(()->{if(!active.departed&&!closed)tile.label.setText(peerLabel(active));});}for(String removed:new ArrayList<>(peers.keySet())){if(joined.contains(removed))continue;Peer p=peers.remove(removed);p.departed=true;p.connected=false;delayedSignals.remove(removed);p.pc.close();p.pc.dispose();}updateWaitingMusic();say(onHold?"On hold · Conference continues":j.optString("status").equals("ringing")?"Calling your group…":"Conference · "+(joined.size()+1)+" participants · "+((int)peers.values().stream().filter(p->p.connected).count()+1)+" connected");}
  /**
   * Only peers that are still present, connected and not on hold count toward the waiting-music
   * decision.
   */
  void updateWaitingMusic(){if(waitingMusic!=null)waitingMusic.waiting(WaitingMusicPolicy.play(closed,onHold,(int)peers.values().stream().filter(p->!p.departed&&p.connected&&!p.onHold).count()));}
  /**
   * Runs on rtc; hold silences local capture and mutes incoming audio and video for every peer.
   */
  void applyHold(){updateWaitingMusic();if(audio!=null)audio.setEnabled(mic&&!onHold);if(video!=null)video.setEnabled(camera&&!onHold);for(Peer peer:peers.values()){if(peer.remoteAudio!=null)peer.remoteAudio.setEnabled(!onHold);if(peer.remoteVideo!=null)peer.remoteVideo.setEnabled(!onHold);}}
  /**
   * Adds a full-width row for someone who joined after the grid was built; the label is raised
   * above the renderer so it stays visible.
   */
  void addTile(JSONObject p){if(closed||tiles.containsKey(p.optString("user_id")))return;Tile t=new Tile();t.box=new FrameLayout(this);t.box.setBackgroundColor(0xff1c3a4c);t.label=FNFUi.label(this,p.optString("name")+" · Ringing…",14,Color.WHITE);t.box.addView(t.label,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));if(!voiceOnly){t.renderer=new SurfaceViewRenderer(this);t.renderer.setSecure(true);t.renderer.init(egl.getEglBaseContext(),null);t.box.addView(t.renderer,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));t.label.bringToFront();}grid.addView(t.box,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));tiles.put(p.optString("user_id"),t);}
  /**
   * ConferenceIceRecovery.due decides whether an ICE restart is due. If it is, remoteReady is
   * cleared so incoming candidates are buffered until the new answer lands, and restartPending
   * stays set until the offer is sent or fails.
   */
  void recoverPeer(Peer p){long now=SystemClock.elapsedRealtime();if(closed||p.departed||!ConferenceIceRecovery.due(self,p.id,p.connected,p.disconnectedAt,p.lastRestart,p.restartAttempts,p.restartPending,p.pc.signalingState()==PeerConnection.SignalingState.STABLE,now))return;p.restartPending=true;p.lastRestart=now;p.restartAttempts++;p.remoteReady=false;Log.i("FNFMesh","ice_restart_attempt="+p.restartAttempts);MediaConstraints constraints=new MediaConstraints();constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart","true"));p.pc.createOffer(new Sdp(){public void onCreateSuccess(SessionDescription offer){onRtc(()->{if(closed)return;p.pc.setLocalDescription(new Sdp(){public void onSetSuccess(){onRtc(()->{p.restartPending=false;send(p,"offer",ApiClientSafe.sdp(offer));});}public void onSetFailure(String ignored){onRtc(()->{p.restartPending=false;say("Reconnecting conference…");});}},offer);});}public void onCreateFailure(String ignored){onRtc(()->{p.restartPending=false;say("Reconnecting conference…");});}},constraints);}
  /**
   * Hold status takes the place of the connection label.
   */
  String peerLabel(Peer p){return p.displayName+" · "+(p.onHold?"On hold":p.connection.label());}
  /**
   * Each peer gets its own connection with the shared ICE servers and Unified Plan semantics.
   */
  void createPeer(Peer p){PeerConnection.RTCConfiguration c=new PeerConnection.RTCConfiguration(ice);c.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN;p.pc=factory.createPeerConnection(c,new PeerConnection.Observer(){
    // Remote tracks are handled on rtc: audio follows the hold state, and video is drawn into the
    // peer's tile if that tile has a renderer.
    public void onAddStream(MediaStream s){}public void onAddTrack(RtpReceiver r,MediaStream[] s){onRtc(()->{if(r.track()instanceof AudioTrack){p.remoteAudio=(AudioTrack)r.track();p.remoteAudio.setEnabled(!onHold);}if(r.track()instanceof VideoTrack){p.remoteVideo=(VideoTrack)r.track();if(p.tile!=null&&p.tile.renderer!=null)p.remoteVideo.addSink(p.tile.renderer);}});}
    // Each local candidate goes out as an ice signal. A failure to build the JSON drops that
    // candidate silently.
    public void onDataChannel(DataChannel d){}public void onIceCandidate(IceCandidate c){try{send(p,"ice",ApiClient.object("candidate",c.sdp,"sdpMid",c.sdpMid,"sdpMLineIndex",c.sdpMLineIndex));}catch(Exception ignored){}}public void onIceCandidateError(IceCandidateErrorEvent e){Log.w("FNFMesh","ice_allocation_error="+e.errorCode);}public void onIceCandidatesRemoved(IceCandidate[] c){}
    // disconnectedAt records only the first DISCONNECTED or FAILED since the last connection, so
    // recovery measures from when the link first broke. A connection resets both that time and the
    // restart count. Each time the connection is reported as connected, the moderation capture is
    // notified. Outgoing video on each peer is capped at 350 kbps and 15 fps per encoding.
    public void onIceConnectionChange(PeerConnection.IceConnectionState s){onRtc(()->{if(p.departed)return;p.connection.update(s.name());p.connected=p.connection.connected();updateWaitingMusic();if(p.connected){p.disconnectedAt=0;p.restartAttempts=0;}else if((s==PeerConnection.IceConnectionState.DISCONNECTED||s==PeerConnection.IceConnectionState.FAILED)&&p.disconnectedAt==0)p.disconnectedAt=SystemClock.elapsedRealtime();Log.i("FNFMesh","ice_state="+s.name());if(p.connected&&capture!=null)capture.connected();if(p.tile!=null)ui.post(()->{if(!p.departed&&!closed)p.tile.label.setText(peerLabel(p));});});}public void onIceConnectionReceivingChange(boolean b){}public void onIceGatheringChange(PeerConnection.IceGatheringState s){}public void onRemoveStream(MediaStream s){}public void onRenegotiationNeeded(){}public void onSignalingChange(PeerConnection.SignalingState s){}});p.pc.addTrack(audio,Collections.singletonList("fnf-group"));if(video!=null){RtpSender sender=p.pc.addTrack(video,Collections.singletonList("fnf-group"));RtpParameters parameters=sender.getParameters();for(RtpParameters.Encoding e:parameters.encodings){e.maxBitrateBps=350_000;e.maxFramerate=15;}sender.setParameters(parameters);}}
  /**
   * closed is checked twice, before queuing and again before running, because leave may set it in
   * between. Work rejected after rtc has shut down is dropped.
   */
  void onRtc(Runnable work){if(!closed)try{rtc.execute(()->{if(!closed)work.run();});}catch(java.util.concurrent.RejectedExecutionException ignored){}}
  // Client errors other than 429 are not retried; everything else gets up to three attempts.
  void send(Peer p,String type,JSONObject data){if(closed||p.departed)return;try{outgoing.execute(()->{if(closed||p.departed)return;try{String nonce=UUID.randomUUID().toString();JSONObject signature;if(business){JSONObject own=null;JSONArray all=room.getJSONArray("participants");for(int i=0;i<all.length();i++)if(all.getJSONObject(i).optBoolean("is_self"))own=all.getJSONObject(i).getJSONObject("identity");signature=ApiClient.object("identity",own);}else signature=ratchet.signCall(signalText(p.id,p.identity.getString("device_id"),type,nonce,ratchet.prepareIdentityForCall(),data));signature.put("version",business?"fnf-business-mesh-v1":"fnf-mesh-v1");signature.put("nonce",nonce);signature.put("recipient_device",p.identity.getString("device_id"));signature.put("data",data);JSONObject body=ApiClient.object("type",type,"recipient",p.id,"payload",signature);for(int attempt=0;attempt<3&&!closed&&!p.departed;attempt++){try{api.call("/group-calls/"+id+"/signals","POST",body);return;}catch(Exception error){boolean retryable=!(error instanceof ApiClient.ApiException)||((ApiClient.ApiException)error).status>=500||((ApiClient.ApiException)error).status==429;if(attempt<2&&retryable){Thread.sleep(400L*(attempt+1));continue;}throw error;}}}catch(Exception e){Log.w("FNFMesh","signal_send_failed type="+type+" error="+e.getClass().getSimpleName()+(e instanceof ApiClient.ApiException?" HTTP "+((ApiClient.ApiException)e).status:""));say("Could not establish a group connection. Please check your internet connection.");}});}catch(java.util.concurrent.RejectedExecutionException ignored){}}
  // Canonical text that each mesh signal is signed over.
  String signalText(String recipient,String device,String type,String nonce,JSONObject identity,JSONObject data)throws Exception{return "FNF-MESH-SIGNAL-V1|https://calls.example|"+id+"|"+recipient+"|"+device+"|"+type+"|"+nonce+"|"+RatchetStore.identity(identity)+"|"+RatchetStore.hash(MeshSignalCanonical.encode(data));}
  /**
   * A response with status ended closes without posting a leave. A signal is acted on only when
   * its sender is joined; otherwise the cursor still moves past it. An identity differing from the
   * pinned one, a different recipient device, a version for the other security mode or a bad
   * signature ends the call. Because the cursor advances only after an item's checks pass, a
   * failing item is not skipped. Every poll reruns roster, and every eighth pass also gathers
   * stats. Exceptions are caught so the scheduled poll keeps running, except that 403, 409 and 410
   * leave the call.
   */
  void poll(){if(closed)return;try{JSONObject j=api.call("/group-calls/"+id+"/heartbeat","POST",ApiClient.object("after_id",after));if(j.optString("status").equals("ended")){leave(false);return;}room=j;if(!business&&j.optBoolean("is_conference"))ratchet.refreshConferenceApprovals(id);JSONArray state=j.getJSONArray("participants");for(int i=0;i<state.length();i++)if(state.getJSONObject(i).optBoolean("is_self"))onHold=state.getJSONObject(i).optBoolean("on_hold");onRtc(MeshCallActivity.this::applyHold);JSONArray s=j.getJSONArray("signals");for(int i=0;i<s.length();i++){JSONObject item=s.getJSONObject(i),p=item.getJSONObject("payload"),identity=p.getJSONObject("identity");String from=item.getString("sender"),nonce=p.getString("nonce"),type=item.getString("signal_type");JSONObject pinned=null;JSONArray all=j.getJSONArray("participants");for(int a=0;a<all.length();a++)if(all.getJSONObject(a).optString("user_id").equals(from)&&all.getJSONObject(a).optString("status").equals("joined"))pinned=all.getJSONObject(a).getJSONObject("identity");if(pinned==null){after=Math.max(after,item.getLong("id"));continue;}if(!RatchetStore.canonical(pinned).equals(RatchetStore.canonical(identity))||!p.getString("recipient_device").equals(api.device))throw new GeneralSecurityException("Group identity changed");if(!p.optString("version").equals(business?"fnf-business-mesh-v1":"fnf-mesh-v1"))throw new GeneralSecurityException("Conference security mode changed");if(!business)ratchet.verifyCall(identity,p.getString("signature"),signalText(self,api.device,type,nonce,identity,p.getJSONObject("data")));if(seen.add(from+nonce))onRtc(()->{try{roster(j);receive(from,type,p.getJSONObject("data"));}catch(Exception e){fail("Could not verify the group connection.");}});after=Math.max(after,item.getLong("id"));}onRtc(()->{try{roster(j);if(++samples%8==0)for(Peer p:peers.values())stats(p);}catch(Exception e){fail("Could not update group video.");}});}catch(ApiClient.ApiException e){if(e.status==403||e.status==409||e.status==410)leave(false);else say("Reconnecting to your group…");}catch(GeneralSecurityException e){fail("Conference identity could not be verified.");}catch(Exception e){Log.w("FNFMesh","poll_failed="+e.getClass().getSimpleName());say("Reconnecting to your group…");}}
  /**
   * ICE candidates wait in pending until a remote description is set. An incoming offer clears
   * remoteReady first, so candidates sent alongside it are buffered. Once the description is set,
   * the buffered candidates are applied, and an offer is answered by creating, setting and sending
   * an answer.
   */
  void receive(String from,String type,JSONObject data)throws Exception{Peer p=peers.get(from);if(p==null){List<JSONObject>queued=delayedSignals.computeIfAbsent(from,ignored->new ArrayList<>());if(queued.size()<100)queued.add(ApiClient.object("type",type,"data",data));return;}if(type.equals("ice")){IceCandidate c=new IceCandidate(data.optString("sdpMid"),data.getInt("sdpMLineIndex"),data.getString("candidate"));if(p.remoteReady)p.pc.addIceCandidate(c);else p.pending.add(c);return;}if(type.equals("offer"))p.remoteReady=false;SessionDescription s=new SessionDescription(type.equals("offer")?SessionDescription.Type.OFFER:SessionDescription.Type.ANSWER,data.getString("sdp"));p.pc.setRemoteDescription(new Sdp(){public void onSetSuccess(){onRtc(()->{p.remoteReady=true;for(IceCandidate c:p.pending)p.pc.addIceCandidate(c);p.pending.clear();if(type.equals("offer"))p.pc.createAnswer(new Sdp(){public void onCreateSuccess(SessionDescription answer){onRtc(()->p.pc.setLocalDescription(new Sdp(){public void onSetSuccess(){send(p,"answer",ApiClientSafe.sdp(answer));}},answer));}},new MediaConstraints());});}},s);}
  /**
   * Sums bytes across all outbound and inbound RTP entries and collects transport ids for
   * MeshRoute.selected. The sample is posted on outgoing, and any failure is ignored.
   */
  void stats(Peer p){p.pc.getStats(r->{long in=0,out=0;try{Map<String,Map<String,Object>>values=new HashMap<>();List<String>paths=new ArrayList<>();for(RTCStats x:r.getStatsMap().values()){Map<String,Object>m=x.getMembers();values.put(x.getId(),m);if(x.getType().equals("transport"))paths.add(x.getId());if(x.getType().equals("outbound-rtp")&&m.get("bytesSent")instanceof Number)out+=((Number)m.get("bytesSent")).longValue();if(x.getType().equals("inbound-rtp")&&m.get("bytesReceived")instanceof Number)in+=((Number)m.get("bytesReceived")).longValue();}String route=MeshRoute.selected(values,paths);JSONObject sample=ApiClient.object("peer",p.id,"route",route,"state",p.connected?"connected":"connecting","bytes_sent",out,"bytes_received",in);outgoing.execute(()->{try{if(!closed)api.call("/group-calls/"+id+"/diagnostics","POST",sample);}catch(Exception ignored){}});}catch(Exception ignored){}});}
  /**
   * Logs the message, shows it only if the call is still open, then leaves and posts the leave.
   */
  void fail(String message){Log.w("FNFMesh",message);ui.post(()->{if(!closed)Toast.makeText(this,message,Toast.LENGTH_LONG).show();leave(true);});}
  /**
   * Synchronized with the closed check, so only the first caller tears down. The self
   * participant's joined_at goes to CallLeaveOutbox when send is true. The poll and send threads
   * are stopped at once, and audio settings are restored. Peer connections, the capturer, tracks,
   * sources, the texture helper, the factory and the audio module are released on rtc. Renderers
   * and EGL are released last on the UI thread, after everything that used the EGL context. Tasks
   * still queued on rtc become no-ops because onRtc checks closed.
   */
  synchronized void leave(boolean send){if(closed)return;if(capture!=null)capture.finish();closed=true;if(waitingMusic!=null)waitingMusic.close();running=false;activeRoom="";activeState="";if(send){String joinedAt="";JSONArray list=room.optJSONArray("participants");if(list!=null)for(int i=0;i<list.length();i++)if(list.optJSONObject(i).optBoolean("is_self"))joinedAt=list.optJSONObject(i).optString("joined_at");CallLeaveOutbox.conference(this,id,joinedAt,self);}network.shutdownNow();outgoing.shutdownNow();CallKeepAliveService.stop(this,id);AudioManager a=getSystemService(AudioManager.class);a.setMode(priorMode);a.setSpeakerphoneOn(priorSpeaker);rtc.execute(()->{for(Peer p:peers.values()){p.pc.close();p.pc.dispose();}peers.clear();if(capturer!=null){try{capturer.stopCapture();}catch(Exception ignored){}capturer.dispose();}if(video!=null)video.dispose();if(audio!=null)audio.dispose();if(videoSource!=null)videoSource.dispose();if(audioSource!=null)audioSource.dispose();if(texture!=null)texture.dispose();if(factory!=null)factory.dispose();if(adm!=null)adm.release();ui.post(()->{for(Tile t:tiles.values()){if(t.renderer!=null)t.renderer.release();}if(egl!=null)egl.release();finish();});rtc.shutdown();});}
  /**
   * Back asks for confirmation instead of closing the call directly.
   */
  @Override public void onBackPressed(){new ProtectedDialogBuilder(this).setTitle("Leave group call?").setPositiveButton("Leave",(d,w)->leave(true)).setNegativeButton("Stay",null).show();}
  /**
   * If the activity is destroyed without leaving, a leave is posted. Unregistering is guarded
   * because start-up may have failed before the receiver was registered.
   */
  @Override protected void onDestroy(){if(!closed)leave(true);if(waitingMusic!=null)waitingMusic.close();try{unregisterReceiver(endedReceiver);}catch(Exception ignored){}super.onDestroy();}
  /**
   * renderer stays null for voice tiles, which show an initial instead.
   */
  static class Tile{FrameLayout box;SurfaceViewRenderer renderer;TextView label;}
  /**
   * remoteReady and pending work together so candidates are applied only after a remote
   * description is set. connected and departed are volatile because UI-thread lambdas read them.
   */
  static class Peer{String id;JSONObject identity;Tile tile;PeerConnection pc;AudioTrack remoteAudio;VideoTrack remoteVideo;long disconnectedAt,lastRestart;int restartAttempts;boolean remoteReady=false,restartPending,onHold;volatile boolean connected=false,departed=false;List<IceCandidate>pending=new ArrayList<>();final ConferenceConnectionStatus connection=new ConferenceConnectionStatus();String displayName="";}
  /**
   * Wraps the checked JSON exception so SDP observer callbacks can build the signal body.
   */
  static class ApiClientSafe{static JSONObject sdp(SessionDescription s){try{return ApiClient.object("sdp",s.description,"type",s.type.canonicalForm());}catch(Exception e){throw new IllegalStateException(e);}}}
  /**
   * Base observer with empty success handlers; any create or set failure ends the call.
   */
  class Sdp implements SdpObserver{public void onCreateSuccess(SessionDescription s){}public void onSetSuccess(){}public void onCreateFailure(String s){fail("Group video negotiation failed.");}public void onSetFailure(String s){fail("Group video negotiation failed.");}}
}
