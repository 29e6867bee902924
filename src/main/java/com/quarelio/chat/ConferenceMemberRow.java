/*
 * Builds a styled checkbox row showing one label, with light or dark colors chosen from
 * Appearance.dark and sizes converted through FNFUi.dp.
 */
package com.quarelio.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.CheckBox;
import android.widget.LinearLayout;

final class ConferenceMemberRow extends CheckBox {
    ConferenceMemberRow(Context context, String label) {
        super(context);
        boolean night = Appearance.dark(context);
        setText(label);
        setTextColor(night ? 0xFFFFFFFF : 0xFF142B3D);
        setTextSize(17);
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setMinHeight(FNFUi.dp(context, 60));
        setPadding(FNFUi.dp(context, 12), FNFUi.dp(context, 10),
            FNFUi.dp(context, 12), FNFUi.dp(context, 10));
        setButtonTintList(ColorStateList.valueOf(night ? 0xFF91D5FF : 0xFF0864BB));
        GradientDrawable card = FNFUi.bg(night ? 0xFF152B3B : 0xFFFFFFFF,
            FNFUi.dp(context, 12));
        card.setStroke(FNFUi.dp(context, 1), night ? 0xFF6C92AC : 0xFFA5C3DA);
        // The rounded, stroked card is wrapped by FNFUi.ripple so taps show feedback over it.
        setBackground(FNFUi.ripple(card, context));
        // Full-width layout params with an 8 dp top margin assume a LinearLayout parent and put a
        // gap between rows stacked in one list.
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        margins.setMargins(0, FNFUi.dp(context, 8), 0, 0);
        setLayoutParams(margins);
        FNFUi.feedback(this);
    }
}
