/*
 * Draws a text label centred in a bar, with an optional glowing shape that sweeps left to right
 * behind it. Size, colours, shape and timing come from AppDesign settings. The sweep redraws on
 * every animation frame while it is enabled.
 */
package com.quarelio.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import org.json.JSONObject;

final class SilverSecurity extends View {
    private final String value;
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letters = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The sweep's phase is measured from construction time, so each instance starts its cycle at
     * the left edge.
     */
    private final long start = SystemClock.uptimeMillis();

    SilverSecurity(Context context, String value) {super(context);this.value=value;setContentDescription(value);setWillNotDraw(false);}

    private float sp(float v){return v*getResources().getDisplayMetrics().scaledDensity;}
    private float dp(float v){return v*getResources().getDisplayMetrics().density;}

    /**
     * Prefers 180dp wide. Height is the larger of 28dp and the font spacing plus 10dp.
     */
    @Override protected void onMeasure(int width, int height) {
        JSONObject design=AppDesign.get(getContext());
        letters.setTextSize(sp(design.optInt("bar_font_size",11)));
        int preferred=(int)Math.ceil(Math.max(dp(28),letters.getFontSpacing()+dp(10)));
        setMeasuredDimension(resolveSize((int)dp(180),width),resolveSize(preferred,height));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Context context=getContext();JSONObject design=AppDesign.get(context);
        // Reserves 12dp of padding when fitting text; a zero-size view draws nothing.
        float width=getWidth()-dp(12);if(width<=0||getHeight()<=0)return;
        // The sweep is skipped when system animations are turned off, which also stops the redraw
        // loop.
        if(design.optBoolean("light_enabled",true)&&Settings.Global.getFloat(context.getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1f)>0){
            float beamWidth=Math.max(1,getWidth()*design.optInt("light_width",24)/100f);
            float beamHeight=getHeight()*design.optInt("light_height",100)/100f;
            long seconds=Math.max(1000,(long)(design.optDouble("light_seconds",3.4)*1000));
            // For example, a 200px view with width 24 has a 48px beam, and the default period is
            // 3400ms. At 1700ms progress is 0.5, so x = 0.5×248−48 = 76. x runs from −48, fully
            // off the left edge, to 200, fully off the right.
            float progress=((SystemClock.uptimeMillis()-start)%seconds)/(float)seconds;
            float x=progress*(getWidth()+beamWidth)-beamWidth;
            float y=(getHeight()-beamHeight)/2f;
            int color=AppDesign.color(context,"light_color","#0877df");
            int endColor=design.optBoolean("light_gradient",false)?AppDesign.color(context,"light_gradient_color","#0877df"):color;
            // The beam's edges are fully transparent and the middle two stops use alpha 0xc9,
            // which gives a soft glow.
            light.setShader(new LinearGradient(x,y,x+beamWidth,y,new int[]{color&0xffffff,(color&0xffffff)|0xc9000000,(endColor&0xffffff)|0xc9000000,endColor&0xffffff},null,Shader.TileMode.CLAMP));
            String shape=design.optString("light_shape","beam");
            if(shape.equals("circle"))canvas.drawOval(x,y,x+beamWidth,y+beamHeight,light);
            else if(shape.equals("arrow")){Path p=new Path();p.moveTo(x,y+beamHeight*.25f);p.lineTo(x+beamWidth*.6f,y+beamHeight*.25f);p.lineTo(x+beamWidth*.6f,y);p.lineTo(x+beamWidth,y+beamHeight/2f);p.lineTo(x+beamWidth*.6f,y+beamHeight);p.lineTo(x+beamWidth*.6f,y+beamHeight*.75f);p.lineTo(x,y+beamHeight*.75f);p.close();canvas.drawPath(p,light);}
            else canvas.drawRect(x,y,x+beamWidth,y+beamHeight,light);
            postInvalidateOnAnimation();
        }
        // reset() clears the state set in onMeasure and by the previous frame's gradient shader.
        letters.reset();letters.setAntiAlias(true);letters.setTextAlign(Paint.Align.CENTER);
        String style=design.optString("bar_text_style","outline");
        letters.setTypeface(Typeface.create(style.equals("solid")?"sans-serif-medium":"sans-serif-black",Typeface.NORMAL));
        int fontSize=Math.max(10,Math.min(18,design.optInt("bar_font_size",11)));
        letters.setTextSize(sp(fontSize));float measured=letters.measureText(value);
        // Text wider than the space is scaled down in proportion: 240px of text in 168px scales to
        // 0.7 of its size.
        if(measured>width)letters.setTextSize(letters.getTextSize()*width/measured);
        float baseline=(getHeight()-letters.ascent()-letters.descent())/2f;
        // The outline is stroked first, so the fill drawn next sits on top of it.
        if(style.equals("outline")){letters.setStyle(Paint.Style.STROKE);letters.setStrokeJoin(Paint.Join.ROUND);letters.setStrokeWidth(dp(1.15f));letters.setColor(AppDesign.color(context,"bar_outline_color","#ffffff"));canvas.drawText(value,getWidth()/2f,baseline,letters);}
        letters.setStyle(Paint.Style.FILL);letters.setColor(AppDesign.color(context,"bar_text_color","#0877df"));
        if(design.optBoolean("bar_text_gradient",false))letters.setShader(new LinearGradient(0,0,getWidth(),0,AppDesign.color(context,"bar_text_color","#0877df"),AppDesign.color(context,"bar_text_gradient_color","#0877df"),Shader.TileMode.CLAMP));
        canvas.drawText(value,getWidth()/2f,baseline,letters);
    }
}
