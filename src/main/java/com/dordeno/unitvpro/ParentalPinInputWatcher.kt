/*
 * Restricts a PIN field's text to at most four digits and copies each accepted value into the
 * separate PIN boxes via TvPlayerActivity.syncPinBoxes.
 */
package com.dordeno.unitvpro

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class ParentalPinInputWatcher(
    private val pinInput: EditText,
    private val pins: List<EditText>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Keep at most four digits; rewriting the text re-triggers this watcher
        val clean = s?.filter { it.isDigit() }?.take(4)?.toString().orEmpty()
        // For example, "12a345" becomes "1234": the field is rewritten with the cursor at the end,
        // and syncing waits for the callback that follows.
        if (clean != s?.toString()) {
            pinInput.setText(clean)
            pinInput.setSelection(clean.length)
            return
        }
        TvPlayerActivity.syncPinBoxes(pins, clean)
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
