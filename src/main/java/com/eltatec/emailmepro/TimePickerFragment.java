package com.eltatec.emailmepro;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a TimePickerDialog set to the "hourOfDay", "minute" and "is24HourView" arguments and
 * passes the chosen time to the listener given to setCallBack.
 */
public class TimePickerFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener onTimeSet;

    public TimePickerFragment() {
    }

    public void setCallBack(TimePickerDialog.OnTimeSetListener onTime) {
        onTimeSet = onTime;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new TimePickerDialog(getActivity(), onTimeSet, args.getInt("hourOfDay"),
                args.getInt("minute"), args.getBoolean("is24HourView"));
    }
}
