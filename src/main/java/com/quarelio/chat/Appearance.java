/*
 * Supplies colors and drawables for the light and dark looks. Dark follows the "mode" preference
 * in "fnf_appearance": "dark", or "system" while the device's night mode is on. prepare sets the
 * activity theme and writes fixed palette values into FNFUi's static fields. wallpaper builds the
 * chat background from AppDesign settings over a tiled doodle pattern. tintChat, polish and dialog
 * restyle view trees that already exist.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

final class Appearance {
    private Appearance() {}

    static String mode(Context context) {
        return context.getSharedPreferences("fnf_appearance", Context.MODE_PRIVATE)
                .getString("mode", "system");
    }

    static boolean dark(Context context) {
        String value = mode(context);
        // && binds tighter than ||, so "dark" is always dark and "system" follows the night bit.
        // Any other value, such as "light", is light.
        return value.equals("dark") || value.equals("system")
                && (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Writes the same colors in both modes. The fields are static, so they apply process-wide.
     */
    static void prepare(Activity activity) {
        activity.setTheme(R.style.Theme_FNFMeet);
        FNFUi.INK = 0xFF182B3B;
        FNFUi.MUTED = 0xFF576F82;
        FNFUi.PALE = 0xFFF0F6FB;
        FNFUi.BLUE = 0xFF0877DF;
        FNFUi.GREEN = 0xFF0A985D;
    }

    static int surface(Context context) {
        return Color.WHITE;
    }

    static int popup(Context context) {
        return dark(context) ? 0xFF253E50 : 0xFFDCEBF6;
    }

    static Drawable securityCard(Context context) {
        GradientDrawable card = FNFUi.bg(dark(context) ? 0xFF152E40 : 0xFFF0F6FB, FNFUi.dp(context, 14));
        card.setStroke(FNFUi.dp(context, 1), dark(context) ? 0xFF4C7189 : 0xFFC9DCE9);
        return card;
    }

    static int incoming(Context context) {
        return dark(context) ? 0xFF253E50 : Color.WHITE;
    }

    static int outgoing(Context context) {
        return dark(context) ? 0xFF164E48 : 0xFFDBF2E7;
    }

    static int selected(Context context) {
        return 0xFFE7F3FF;
    }

    /**
     * A 320 dp square tile of the doodle drawable repeats in both directions over a base that is
     * either a radial gradient or a flat color.
     */
    static Drawable wallpaper(Context context) {
        int size = FNFUi.dp(context, 320);
        Bitmap tile = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        Drawable art = context.getDrawable(R.drawable.fnf_sky_doodles);
        if (art != null) {
            art.setBounds(0, 0, size, size);
            art.draw(canvas);
        }
        BitmapDrawable pattern = new BitmapDrawable(context.getResources(), tile);
        pattern.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // Light mode uses #b2dafa -> #86bddd; dark mode with the default
        // background swaps in a darker gradient.
        GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                dark(context) && AppDesign.get(context).optString("chat_background", "#86bddd").equals("#86bddd")
                        ? new int[]{0xFF204C65, 0xFF102B3E}
                        : new int[]{AppDesign.color(context, "chat_gradient_color", "#b2dafa"),
                        AppDesign.color(context, "chat_background", "#86bddd")});
        // The dark gradient is also chosen when chat_background is unset, since the lookup
        // defaults to "#86bddd". The radial centre sits near the top-left at 18% and 12%, with a
        // 650 dp radius.
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setGradientCenter(0.18f, 0.12f);
        glow.setGradientRadius(FNFUi.dp(context, 650));
        // chat_gradient false gives a flat chat_background color, and chat_pattern false drops the
        // doodle layer. Both default to true.
        Drawable base = AppDesign.on(context, "chat_gradient", true) ? glow
                : FNFUi.bg(AppDesign.color(context, "chat_background", "#86bddd"), 0);
        return AppDesign.on(context, "chat_pattern", true)
                ? new LayerDrawable(new Drawable[]{base, pattern}) : base;
    }

    /**
     * Recursively recolors a view tree and does nothing outside dark mode. The checks run from
     * most to least specific because CompoundButton extends Button and both, like EditText, extend
     * TextView.
     */
    static void tintChat(View view, Context context) {
        if (!dark(context)) return;
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setTextColor(Color.WHITE);
            ((CompoundButton) view).setButtonTintList(
                    ColorStateList.valueOf(0xFF91D5FF));
        } else if (view instanceof Button) {
            FNFUi.control((Button) view, false);
        } else if (view instanceof EditText) {
            ((EditText) view).setTextColor(0xFFEAF3FA);
            ((EditText) view).setHintTextColor(0xFFADC2D2);
            view.setBackground(FNFUi.bg(0xFF1D3444, FNFUi.dp(context, 12)));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(0xFFEAF3FA);
        }
        // Checked apart from the chain above, so an Icon gets its paint recolored as well as any
        // text color.
        if (view instanceof FNFUi.Icon) {
            ((FNFUi.Icon) view).paint.setColor(0xFF79BDFF);
            view.invalidate();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintChat(group.getChildAt(i), context);
            }
        }
    }

    /**
     * Restyles plain buttons across the whole tree in either mode, skipping check boxes and
     * switches.
     */
    private static void polish(View view) {
        if (view instanceof Button && !(view instanceof CompoundButton)) {
            FNFUi.control((Button) view, false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) polish(group.getChildAt(i));
        }
    }

    /**
     * Does nothing when the dialog has no window. Otherwise it sets a 22 dp rounded popup
     * background with a 2 dp border, tints for dark mode, then restyles buttons.
     */
    static void dialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            GradientDrawable bg = FNFUi.bg(popup(dialog.getContext()), FNFUi.dp(dialog.getContext(), 22));
            bg.setStroke(FNFUi.dp(dialog.getContext(), 2), 0xFF20B7FF);
            dialog.getWindow().setBackgroundDrawable(bg);
            if (dark(dialog.getContext())) tintChat(dialog.getWindow().getDecorView(), dialog.getContext());
            polish(dialog.getWindow().getDecorView());
        }
    }
}
