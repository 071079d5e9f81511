/*
 * Two static setups for a text field: an empty field takes focus, and a filled field gets its
 * cursor after the text.
 */
package yo.lib.skyeraser.util;

import android.widget.EditText;

/**
 * Prepares an edit field for a value that is already filled in or still empty.
 */
public class EditFieldHelper {

    /**
     * The cursor goes after the text, ready to append.
     */
    public static void applyFilledState(EditText field) {
        field.setSelection(field.getText().length());
    }

    /**
     * The empty field takes focus so the user types the value first.
     */
    public static void applyEmptyState(EditText field) {
        field.requestFocus();
    }
}
