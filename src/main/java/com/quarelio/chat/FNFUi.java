/*
 * Builds every view from a few static colours and helpers that turn dp into pixels. Buttons and
 * icons get the same pressed dimming through feedback(). Icon draws one glyph centred in its box,
 * chosen from its name, and keeps the name as what a screen reader says.
 */
package com.quarelio.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The shared look: colours, rounded backgrounds, labels, avatars and symbol icons. */
final class FNFUi {
    /**
     * Static but not final: each read takes the current value, so views built after a change use
     * it and views already built keep theirs.
     */
    static int INK = 0xFF182B3B;
    static int MUTED = 0xFF576F82;
    static int PALE = 0xFFF0F6FB;
    static int BLUE = 0xFF0877DF;
    static int GREEN = 0xFF0A985D;

    private FNFUi() {}

    static int dp(Context context, float value) {
        // Rounded to whole pixels: 24 dp at density 2.75 gives 66.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable bg(int color, int radiusPx) {
        // A fresh drawable each time, so views never share one shape's state.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radiusPx);
        return shape;
    }

    static RippleDrawable ripple(Drawable content, Context context) {
        return new RippleDrawable(ColorStateList.valueOf(0x330877DF), content, null);
    }

    /** Dims a control while it is pressed. */
    static void feedback(View view) {
        // This replaces any touch listener the view had before.
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) v.setAlpha(0.72f);
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
            // Returning false lets the touch go on to the click listener; ACTION_CANCEL restores
            // full opacity when the gesture is taken away.
            return false;
        });
    }

    static void control(Button button, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : BLUE);
        // Primary is white on BLUE, secondary BLUE on PALE, both with the ripple over a 14 dp
        // rounded shape.
        button.setBackground(ripple(bg(primary ? BLUE : PALE, dp(context, 14)), context));
        feedback(button);
    }

    static TextView label(Context context, String text, int sp, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        // Sizes are in sp, so they follow the person's font scale.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        label.setTextColor(color);
        return label;
    }

    /** A circle with the name's first letter. */
    static View avatar(Context context, String name, int sizeDp) {
        String trimmed = name == null ? "" : name.trim();
        // offsetByCodePoints keeps a character outside the Basic Multilingual Plane whole. Text is
        // two fifths of the circle, at least 12 sp: 42 dp gives 16 sp, 20 dp gives 12.
        TextView avatar = label(context, trimmed.isEmpty() ? "?" : trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase(), Math.max(12, sizeDp * 2 / 5), Color.WHITE);
        avatar.setGravity(Gravity.CENTER);
        avatar.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(BLUE);
        avatar.setBackground(circle);
        // Hidden from screen readers as decoration.
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int size = dp(context, sizeDp);
        avatar.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return avatar;
    }

    static Icon icon(Context context, String name, int color, Runnable action) {
        Icon icon = new Icon(context, name, color);
        // The click runs action, and the press dims the icon.
        icon.setOnClickListener(v -> action.run());
        feedback(icon);
        return icon;
    }

    /** A symbol drawn with paint for its name; the name is what a screen reader says. */
    static final class Icon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String symbol;

        Icon(Context context, String name, int color) {
            super(context);
            paint.setTextAlign(Paint.Align.CENTER);
            // The size is set before appearance() so the first measure uses it.
            symbolSize(22);
            appearance(name, color);
            // Several names share a glyph, such as "Muted" and "Close", so the name is what tells
            // them apart.
            setContentDescription(name);
        }

        void symbolSize(int sp) {
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
            invalidate();
        }

        /** A new symbol and colour; what it says stays as its caller set it. */
        void appearance(String name, int color) {
            symbol = symbol(name);
            paint.setColor(color);
            invalidate();
        }

        static String symbol(String name) {
            // Unlisted names show their first character, and an empty name shows a dot.
            switch (name) {
                case "Voice": case "Call": return "✆";
                case "Muted": case "Call unavailable": case "Video unavailable": case "Close": return "✕";
                case "Speaker": return "♪";
                case "Video": case "Play": case "Resume": return "▶";
                case "Switch camera": return "⟲";
                case "End call": return "■";
                case "Add": return "+";
                case "Hold": return "Ⅱ";
                case "Photo": return "▣";
                case "Call missed": return "↰";
                case "Call incoming": return "↙";
                case "Call outgoing": return "↗";
                default: return name.isEmpty() ? "•" : name.substring(0, 1);
            }
        }

        @Override protected void onMeasure(int width, int height) {
            // The box is 1.6 times the text size: 22 sp at scaled density 2 is 44 px, giving 71
            // px.
            int preferred = (int) Math.ceil(paint.getTextSize() * 1.6f);
            setMeasuredDimension(resolveSize(preferred, width), resolveSize(preferred, height));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Ascent is negative, so this baseline puts the glyph's middle at the centre: height
            // 71, ascent −41 and descent 11 give (71 + 41 − 11) / 2 = 50.5.
            canvas.drawText(symbol, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
