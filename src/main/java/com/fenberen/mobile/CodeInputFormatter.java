/*
 * Reformats an EditText as the user types: the text is cut to at most ten digits and replaced by
 * Json.groupedCode of them, with the cursor kept after the same number of digits. The changing
 * flag makes the nested afterTextChanged call caused by setText return at once.
 */
package com.fenberen.mobile;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class CodeInputFormatter implements TextWatcher {
    final EditText input;
    boolean changing;

    CodeInputFormatter(EditText input) {
        this.input = input;
        input.addTextChangedListener(this);
    }

    @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}

    @Override public void afterTextChanged(Editable value) {
        if (changing) return;
        String original = value.toString();
        int cursor = Math.max(0, input.getSelectionStart());
        String digits = digits(original);
        if (digits.length() > 10) digits = digits.substring(0, 10);
        String grouped = Json.groupedCode(digits);
        // Already-formatted text is left untouched, so the cursor is not moved needlessly.
        if (grouped.equals(original)) return;
        // The cursor is mapped by digit count. With three digits left of it, nextCursor stops just
        // after the third digit of the grouped text, whatever separators lie before it. The min
        // covers digits lost to the ten-digit cut.
        int digitsBeforeCursor = digits(original.substring(0, Math.min(cursor, original.length()))).length();
        digitsBeforeCursor = Math.min(digits.length(), digitsBeforeCursor);
        int nextCursor = 0;
        int seen = 0;
        while (nextCursor < grouped.length() && seen < digitsBeforeCursor) {
            if (Character.isDigit(grouped.charAt(nextCursor))) seen++;
            nextCursor++;
        }
        changing = true;
        input.setText(grouped);
        input.setSelection(nextCursor);
        changing = false;
    }

    static String digits(String value) { return value.replaceAll("[^0-9]", ""); }
}
