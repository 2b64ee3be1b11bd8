/*
 * Extends the platform date picker dialog with OK, Clear and Cancel buttons, and registers the
 * dialog itself as the click listener for all three.
 */
package app.db;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ClearableDatePickerDialog extends DatePickerDialog {


    public ClearableDatePickerDialog(Context context, OnDateSetListener callBack,
                                     int year, int monthOfYear, int dayOfMonth) {
        // A theme id of 0 makes the dialog resolve its theme from the context.
        super(context, 0, callBack, year, monthOfYear, dayOfMonth);
        this.setButton(DialogInterface.BUTTON_POSITIVE, "OK", this);
        this.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", this);
    }
}
