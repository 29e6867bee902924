/*
 * Loads the bundled country list, sorts it by localized country name and shows it in a Spinner as
 * a country calling-code picker. The collapsed view shows the country code and dial code, and the
 * dropdown shows the full name. The instance normalize uses the selected row, while the static
 * normalize takes any row object and is also used by PhoneContacts. selectedByUser records whether
 * the user has touched the picker, as opposed to it being set in code.
 */
package com.quarelio.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneCountries {
    final Spinner spinner;
    final List<JSONObject> rows = new ArrayList<>();
    boolean selectedByUser = false;

    PhoneCountries(Context context, String initialCountry) throws Exception {
        JSONArray source;
        try (InputStream asset = context.getAssets().open("countries.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = asset.read(buffer)) != -1;) output.write(buffer, 0, count);
            source = new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
        for (int index = 0; index < source.length(); index++) rows.add(source.getJSONObject(index));
        // Sorted by the default locale's display name using plain String.compareTo. The order can
        // change with the device language, so positions are never stored, and select and country
        // look rows up by code.
        rows.sort((left, right) -> new Locale("", left.optString("country")).getDisplayCountry()
                .compareTo(new Locale("", right.optString("country")).getDisplayCountry()));

        spinner = new Spinner(context);
        spinner.setContentDescription("Country calling code");
        spinner.setBackground(FNFUi.bg(FNFUi.PALE, FNFUi.dp(context, 12)));
        spinner.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View recycled, ViewGroup parent) { return label(position, false); }
            @Override public View getDropDownView(int position, View recycled, ViewGroup parent) { return label(position, true); }
            // menuItem picks the long display name for dropdown entries and the short country code
            // for the collapsed spinner.
            TextView label(int position, boolean menuItem) {
                JSONObject row = rows.get(position);
                TextView item = FNFUi.label(context, (menuItem
                        ? new Locale("", row.optString("country")).getDisplayCountry()
                        : row.optString("country")) + "  +" + row.optString("dial"), menuItem ? 15 : 14, FNFUi.INK);
                item.setPadding(FNFUi.dp(context, 12), FNFUi.dp(context, 14), FNFUi.dp(context, 8), FNFUi.dp(context, 14));
                return item;
            }
        });
        // The touch listener is attached only after the initial select, so that programmatic
        // selection leaves selectedByUser false. The listener returns false so the spinner still
        // handles the touch.
        select(initialCountry);
        spinner.setOnTouchListener((view, event) -> { selectedByUser = true; return false; });
    }

    /**
     * An unknown code leaves the current selection unchanged, which is position 0 for a new
     * spinner.
     */
    void select(String country) {
        for (int index = 0; index < rows.size(); index++) {
            if (rows.get(index).optString("country").equals(country)) {
                spinner.setSelection(index); return;
            }
        }
    }

    String country() {
        return rows.get(spinner.getSelectedItemPosition()).optString("country");
    }

    String normalize(String rawNumber) {
        JSONObject country = rows.get(spinner.getSelectedItemPosition());
        return normalize(country, rawNumber);
    }

    // Converts a local or international number to E.164 form; returns "" when it is not valid.
    static String normalize(JSONObject country, String rawNumber) {
        // With dial "61" and national prefix "0", the input "0412 345 678" becomes "0412345678",
        // then "412345678", then "+61412345678". With dial "1", "1 555 010 0199" loses its leading
        // 1 and becomes "+15550100199". An input starting with "00" is treated as international.
        // The final check requires 8 to 15 digits with no leading zero.
        String value = rawNumber.trim().replaceAll("[\\s().-]", "");
        if (value.startsWith("00")) value = "+" + value.substring(2);
        if (value.startsWith("+")) return value.matches("\\+[1-9][0-9]{7,14}") ? value : "";
        if (!value.matches("[0-9]{5,15}")) return "";
        if (country.optString("national_prefix").equals("0") && value.startsWith("0")) value = value.substring(1);
        if (country.optString("dial").equals("1") && value.length() == 11 && value.startsWith("1")) value = value.substring(1);
        value = "+" + country.optString("dial") + value;
        return value.matches("\\+[1-9][0-9]{7,14}") ? value : "";
    }
}
