/*
 * Picks one security sentence from the moderation flags, shows it in a SilverSecurity view on a
 * security-card background, and returns the row with padding and a top margin that shrink when
 * compact.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** The call's security line, on the security card. */
final class ModerationUi {
    private ModerationUi() {}

    static LinearLayout security(Activity activity, JSONObject moderation, boolean dark, boolean compact) {
        // Flags are tested in order, so a required business call gets the business-review wording
        // rather than "Business call", and authenticated_call counts only when neither is set;
        // missing keys read as false, giving "End-to-end encrypted".
        String text = moderation.optBoolean("required")
                ? (moderation.optBoolean("business") ? WorkCallWording.text(moderation, "security_line", "Recorded for authorized business review")
                        : "Recorded for moderation")
                : moderation.optBoolean("business") ? WorkCallWording.text(moderation, "security_line", "Business call")
                : moderation.optBoolean("authenticated_call") ? "Verified · end-to-end encrypted"
                : "End-to-end encrypted";
        LinearLayout line = new LinearLayout(activity);
        int pad = FNFUi.dp(activity, compact ? 4 : 8);
        // Vertical padding is half the side padding, e.g. compact gives 4dp sides and 2dp top and
        // bottom.
        line.setPadding(pad, pad / 2, pad, pad / 2);
        line.setBackground(Appearance.securityCard(activity));
        line.addView(new SilverSecurity(activity, text), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margins.setMargins(0, FNFUi.dp(activity, compact ? 4 : 10), 0, 0);
        line.setLayoutParams(margins);
        return line;
    }
}
