/*
 * Reads the final date from the dialog's picker and reports it to an OnDateSetListener when OK is
 * clicked.
 */
package com.pelnobex.campusm.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * OK button of CalendarDates.FixedDatePickerDialog. It takes the date from the dialog's own
 * picker, after clearFocus commits any date still being typed, and hands it to listener. The
 * dialog dismisses itself after the click.
 */
class datePickButtonListener implements DialogInterface.OnClickListener {
    final DatePicker picker;
    final DatePickerDialog.OnDateSetListener listener;

    datePickButtonListener(CalendarDates.FixedDatePickerDialog dialog, DatePicker picker, DatePickerDialog.OnDateSetListener listener) {
        this.picker = picker;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        picker.clearFocus();
        // getMonth is zero-based, so a date in March is reported with month 2. The listener also
        // gets the same picker as its view argument.
        listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    }
}
