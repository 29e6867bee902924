/*
 * Shows a dialog listing a conversation's shared attachments, sorted into eight category tabs.
 * show() builds the dialog and then calls select() and load(). load() fetches one page of messages
 * on a background pool and decodes each through the Host. It then appends the pairs to items and
 * calls render(), which lays out only the pairs whose category() matches the selected tab. For
 * photo and video cells, preview() downloads and decrypts the media in the background and caches
 * the result in previews. Dismissing the dialog sets closed, which stops pending pool work from
 * touching the UI.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedMediaGallery {
    /**
     * Callbacks into the owning screen: builder() supplies the dialog builder, and decode() turns
     * a raw message into its content. A message whose decode() throws is left out of the gallery.
     * open() runs when a cell or its icon is tapped, and profile() runs from the top button.
     */
    interface Host {
        AlertDialog.Builder builder();
        JSONObject decode(JSONObject message) throws Exception;
        void open(JSONObject message, JSONObject content);
        void profile();
    }
    static final String[] CATEGORIES = {"Photos","Videos","Docs","PDF","Excel","PPT","Other","Voice"};
    final Activity a; final ApiClient api; final JSONObject chat; final Host host;
    /**
     * Two threads are shared by page loads and preview downloads, so a page request can wait
     * behind previews.
     */
    final ExecutorService work = Executors.newFixedThreadPool(2);
    /**
     * Each entry is {message, decoded content}, in the order the pages arrived.
     */
    final List<JSONObject[]> items = new ArrayList<>();
    final Map<String, Bitmap> previews = new HashMap<>();
    /**
     * Media ids that already had a preview queued, so each id is fetched at most once while the
     * gallery is open.
     */
    final Set<String> requested = new HashSet<>();
    final Map<String, LinearLayout> categories = new HashMap<>();
    String selected = "Photos";
    /**
     * before is the paging cursor: it is 0 for the first request and then takes the server's
     * before_id. closed is volatile because worker threads read it. loading blocks a second
     * concurrent page request.
     */
    long before = 0; volatile boolean closed = false; boolean loading = false;
    LinearLayout list, body; AlertDialog dialog; Button more; TextView info;

    SharedMediaGallery(Activity a, ApiClient api, JSONObject chat, Host host) {this.a=a;this.api=api;this.chat=chat;this.host=host;}
    LinearLayout column() {LinearLayout l=new LinearLayout(a);l.setOrientation(LinearLayout.VERTICAL);return l;}
    int dp(float v) {return FNFUi.dp(a,v);}
    TextView label(String s,int sp,int color) {return FNFUi.label(a,s,sp,color);}

    /**
     * Must run before select() or render(), since those use the tiles in categories and the list
     * view created here. The 2×4 loop maps row r and column c to CATEGORIES[r*4+c], so all eight
     * categories get a tile.
     */
    void show() {
        body=column();body.setPadding(dp(12),dp(8),dp(12),dp(10));
        Button profile=new Button(a);profile.setText("View profile photo");profile.setOnClickListener(v->host.profile());body.addView(profile);
        info=label("Shared attachments",12,FNFUi.MUTED);body.addView(info);
        for(int r=0;r<2;r++){LinearLayout row=new LinearLayout(a);for(int c=0;c<4;c++){String name=CATEGORIES[r*4+c];LinearLayout tile=column();tile.setGravity(Gravity.CENTER);tile.setPadding(dp(3),dp(9),dp(3),dp(9));
            tile.addView(FNFUi.icon(a,icon(name),color(name),()->select(name)));TextView t=label(name,11,FNFUi.INK);t.setGravity(Gravity.CENTER);tile.addView(t);tile.setContentDescription(name);tile.setOnClickListener(v->select(name));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);p.setMargins(dp(2),dp(3),dp(2),dp(3));row.addView(tile,p);categories.put(name,tile);}    
            body.addView(row);}
        list=column();body.addView(list);more=new Button(a);more.setText("Load earlier attachments");more.setOnClickListener(v->load());more.setVisibility(View.GONE);body.addView(more);
        ScrollView sc=new ScrollView(a);sc.addView(body);dialog=host.builder().setTitle(chat.optString("display_name","Shared attachments")).setView(sc).setNegativeButton("Close",null).create();
        // On dismiss the pool is shut down and the cache is cleared. Callbacks that are already
        // queued still check closed before touching views.
        dialog.setOnDismissListener(d->{closed=true;work.shutdownNow();previews.clear();});dialog.show();select(selected);load();
    }
    /**
     * Highlights only the chosen tile, then rebuilds the grid for it.
     */
    void select(String value){selected=value;for(String c:CATEGORIES){categories.get(c).setBackground(FNFUi.ripple(FNFUi.bg(c.equals(value)?0xffd7ebfc:0xfff1f5f8,dp(12)),a));}render();}
    static String icon(String c){return c.equals("Photos")?"Photo":c.equals("Videos")?"Video":c.equals("Voice")?"Voice":"Document";}    
    static int color(String c){return c.equals("PDF")?0xffd64d58:c.equals("Excel")?FNFUi.GREEN:c.equals("PPT")?0xffdb7a32:FNFUi.BLUE;}    

    /**
     * Rebuilds the grid from scratch each time, filtering items by category().
     */
    void render(){list.removeAllViews();List<JSONObject[]> visible=new ArrayList<>();for(JSONObject[] p:items)if(category(p[0],p[1]).equals(selected))visible.add(p);
        if(visible.isEmpty()){list.addView(label("No "+selected.toLowerCase(Locale.ROOT)+" in these attachments.",12,FNFUi.MUTED));return;}
        // Photos and videos use three thumbnail columns; the other categories use two icon
        // columns.
        boolean media=selected.equals("Photos")||selected.equals("Videos");int columns=media?3:2;LinearLayout row=null;
        for(int i=0;i<visible.size();i++){JSONObject[] pair=visible.get(i);JSONObject m=pair[0],content=pair[1];JSONObject file=content.optJSONObject("file");String name=file==null?m.optString("body_text","Attachment"):file.optString("name","Attachment");
            if(i%columns==0){row=new LinearLayout(a);list.addView(row);}LinearLayout cell=column();cell.setGravity(Gravity.CENTER);cell.setPadding(dp(4),dp(5),dp(4),dp(5));cell.setBackground(FNFUi.ripple(FNFUi.bg(0xffeef4f9,dp(10)),a));cell.setOnClickListener(v->host.open(m,content));cell.setContentDescription("Open "+name);
            if(media){FrameLayout preview=new FrameLayout(a);ImageView image=new ImageView(a);image.setScaleType(ImageView.ScaleType.CENTER_CROP);preview.addView(image,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));String id=m.optString("media_public_id");if(previews.containsKey(id))image.setImageBitmap(previews.get(id));else preview(m,content,image);View play=FNFUi.icon(a,selected.equals("Videos")?"Play":"Photo",FNFUi.BLUE,()->host.open(m,content));play.setBackground(FNFUi.bg(0xccffffff,dp(20)));preview.addView(play,new FrameLayout.LayoutParams(dp(32),dp(32),Gravity.CENTER));cell.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(92)));}
            else{cell.addView(FNFUi.icon(a,icon(selected),color(selected),()->host.open(m,content)));TextView kind=label(selected.toUpperCase(Locale.ROOT),11,color(selected));kind.setGravity(Gravity.CENTER);cell.addView(kind);}
            // A blank file name, which is typical for voice notes, is shown as "Voice message".
            TextView title=label(name.isEmpty()?"Voice message":name,11,FNFUi.INK);title.setGravity(Gravity.CENTER);title.setMaxLines(media?1:2);title.setEllipsize(TextUtils.TruncateAt.END);cell.addView(title);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);p.setMargins(dp(3),dp(4),dp(3),dp(4));row.addView(cell,p);}
        // Pad the last row with empty cells so its items keep the grid width.
        int filled=visible.size()%columns;for(int i=filled;i>0&&i<columns;i++)row.addView(new View(a),new LinearLayout.LayoutParams(0,1,1));
    }
    /**
     * Skips ids already requested. It also skips media over 16 MiB for videos or 8 MiB for photos;
     * a missing byte_size counts as Long.MAX_VALUE, so those are skipped too. Photos are decoded
     * twice: first for bounds only, then with inSampleSize doubled until the longest side fits
     * within 360. For a 4000px photo the steps are 1, 2, 4, 8 and 16, giving 250px. Videos are
     * written to a temp file because MediaMetadataRetriever reads from a path here, and the file
     * is deleted afterwards. Any failure leaves bitmap null.
     */
    void preview(JSONObject m,JSONObject content,ImageView target){String id=m.optString("media_public_id");String type=category(m,content);long size=m.optLong("byte_size",Long.MAX_VALUE);if(size>(type.equals("Videos")?16:8)*1024L*1024L||!requested.add(id))return;work.execute(()->{Bitmap bitmap=null;try{if(closed)return;byte[] data=api.download(id);JSONObject file=content.optJSONObject("file");if(file!=null)data=ChatCrypto.decryptFile(data,file);
        // Photos are decoded at a reduced sample size; videos get a scaled first frame.
        if(type.equals("Photos")){BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,bounds);BitmapFactory.Options opt=new BitmapFactory.Options();opt.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/opt.inSampleSize>360)opt.inSampleSize*=2;bitmap=BitmapFactory.decodeByteArray(data,0,data.length,opt);}
        else{File temp=File.createTempFile("fnf-preview-",".media",a.getCacheDir());try{try(FileOutputStream out=new FileOutputStream(temp)){out.write(data);}MediaMetadataRetriever retriever=new MediaMetadataRetriever();try{retriever.setDataSource(temp.getAbsolutePath());if(Build.VERSION.SDK_INT>=27)bitmap=retriever.getScaledFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,240,240);else{Bitmap frame=retriever.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);bitmap=frame==null?null:Bitmap.createScaledBitmap(frame,240,240,true);if(frame!=bitmap)frame.recycle();}}finally{retriever.release();}}finally{temp.delete();}}
        }catch(Exception ignored){}Bitmap result=bitmap;
        // The result is only cached and shown if the dialog is still open and the activity still
        // lives. A re-render runs only if the user is still on the same tab.
        a.runOnUiThread(()->{if(!closed&&!a.isDestroyed()&&result!=null){previews.put(id,result);target.setImageBitmap(result);if(selected.equals(type))render();}});});}

    /**
     * Fetches the page older than before. A message whose decode throws is dropped, but the rest
     * of the page still loads.
     */
    void load(){if(loading||closed)return;loading=true;more.setEnabled(false);info.setText("Loading attachments…");work.execute(()->{try{JSONObject data=api.call("/conversations/"+chat.getString("public_id")+"/shared?before_id="+before,"GET",null);List<JSONObject[]> result=new ArrayList<>();JSONArray array=data.getJSONArray("messages");for(int i=0;i<array.length();i++){JSONObject m=array.getJSONObject(i);try{result.add(new JSONObject[]{m,host.decode(m)});}catch(Exception ignored){}}
        // If has_more is false the button is hidden. On failure the button stays visible, so the
        // user can retry from the same cursor.
        a.runOnUiThread(()->{if(closed)return;items.addAll(result);before=data.optLong("before_id");info.setText(items.size()+" shared attachments");more.setVisibility(data.optBoolean("has_more")?View.VISIBLE:View.GONE);more.setEnabled(true);loading=false;render();});}catch(Exception e){a.runOnUiThread(()->{if(!closed){info.setText("Attachments could not load. Please try again.");more.setVisibility(View.VISIBLE);more.setEnabled(true);loading=false;}});}});}
    /**
     * Voice is checked first, by message_type. The other tests run in a fixed order: Photos,
     * Videos, PDF, Excel, PPT, Docs, then Other. For example, "data.csv" with mime text/csv
     * becomes Excel, because the csv name test comes before the text/ test for Docs. Without a
     * file object, the name and mime come from body_text and mime_type on the message.
     */
    static String category(JSONObject m,JSONObject content){JSONObject file=content.optJSONObject("file");String n=(file==null?m.optString("body_text"):file.optString("name")).toLowerCase(Locale.ROOT);String mime=(file==null?m.optString("mime_type"):file.optString("mime")).toLowerCase(Locale.ROOT);if(m.optString("message_type").equals("voice"))return "Voice";
        if(mime.startsWith("image/")||n.matches(".*\\.(jpg|jpeg|png|gif|webp|heic)$"))return "Photos";if(mime.startsWith("video/")||n.matches(".*\\.(mp4|mov|webm|mkv|3gp)$"))return "Videos";if(mime.equals("application/pdf")||n.endsWith(".pdf"))return "PDF";if(mime.contains("spreadsheet")||mime.contains("ms-excel")||n.matches(".*\\.(xls|xlsx|csv|ods)$"))return "Excel";if(mime.contains("presentation")||mime.contains("powerpoint")||n.matches(".*\\.(ppt|pptx|odp)$"))return "PPT";if(mime.contains("word")||mime.startsWith("text/")||n.matches(".*\\.(doc|docx|txt|rtf|odt)$"))return "Docs";return "Other";
    }
}
